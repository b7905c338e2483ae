package com.melnoria.oradohelper;

/**
 * Resource IDs for the app's strings, colors, launcher icons and
 * accessibility service configuration.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040001;
        public static int accessibility_description = 0x7f040000;
        public static int service_label = 0x7f040002;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010001;
        public static int brand_accent = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f020000;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f050000;
    }
}
