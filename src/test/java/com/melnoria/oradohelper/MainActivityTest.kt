/*
 * Checks that the launcher screen shows a saved configuration together with a clock calibration
 * against TimeServerStub. The configuration is saved before the activity is built, so onCreate
 * loads it. awaitScreen then waits until the sync line is gone before the text is read.
 */
package com.melnoria.oradohelper

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.TimeServerStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun screenShowsConfigurationRunsAndSync() {
        val cfg = AppConfig()
        cfg.accounts += Account("a1", "Utama", "budi", "x")
        cfg.schedules += Schedule("s1", "Malam", "a1", hour = 20, minute = 5, days = mutableListOf(1, 3))
        cfg.flows[0].steps += Step("tap", x = 0.5, y = 0.25)
        cfg.runs += RunEntry("r1", "Utama", 0, "gagal", "tombol tidak ada", emptyList(), listOf("1.png"))
        Store.save(RuntimeEnvironment.getApplication(), cfg)

        // An 8000 ms skew should appear as +8.0 dtk from the first NTP source and raise the
        // PERINGATAN line; use closes both sockets after the screen is read.
        val screen = TimeServerStub(skewMs = 8_000).use {
            awaitScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }
        // The full screen text is each assertion's message, so a failure shows what was actually
        // rendered.
        listOf(
            "Utama (budi), aktif",
            "Malam: 20:05:00, Sen, Rab, akun Utama, aktif",
            "1. klik (0.500, 0.250)",
            "01 Jan 07:00:00 Utama: gagal, tombol tidak ada (1 tangkapan layar)",
            "jam perangkat +8.0 dtk terhadap NTP time.google.com",
            "PERINGATAN",
        ).forEach { assertTrue(screen, screen.contains(it)) }
    }
}
