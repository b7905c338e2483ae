/*
 * The README's start command, outside the default test set: runs the app under Robolectric, its
 * Android host here, with the stand-in time server, prints the launcher screen's text and writes a
 * PNG of the screen. mvn -B test -Dtest=StartApp [-Dstart.config=FILE] [-Dstart.skew=MS]
 * [-Dstart.png=FILE]; with no config the app starts from its defaults.
 */
package com.melnoria.oradohelper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.TimeServerStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val filesDir = RuntimeEnvironment.getApplication().filesDir
        System.getProperty("start.config")?.let { File(it).copyTo(File(filesDir, "config.json"), overwrite = true) }
        TimeServerStub(System.getProperty("start.skew", "8000").toLong()).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println(awaitScreen(activity))
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File(System.getProperty("start.png", "target/screen.png"))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PNG: ${png.absolutePath}")
        }
    }
}

/** Lets the main looper run until the calibration's result is shown, then gives the screen's text. */
fun awaitScreen(activity: Activity): String {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val text = content.getChildAt(0) as TextView
    val deadline = System.currentTimeMillis() + 30_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    } while (text.text.contains("Menyinkronkan jam") && System.currentTimeMillis() < deadline)
    return text.text.toString()
}
