/*
 * Runs the app as a Robolectric JUnit test. It starts ConfigServer on ../stubs/config.example and
 * launches MainActivity with its /ym_bz.json content. It then prints the visible texts, the splash
 * and network-panel visibility and the WebView's last URL, and renders the window to a PNG.
 */
package com.wellavia.lsbz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.example.config.ConfigServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches the app through its launcher intent under Robolectric, with
 * the config stand-in from stubs/ served here, and prints what a person would see.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        ConfigServer.start(File("../stubs/config.example"))
        // !! fails the run at once when the server holds no /ym_bz.json entry.
        val config = String(ConfigServer.files["/ym_bz.json"]!!)
        val activity = launchLoaded(config)
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        println("appname:     " + text(R.id.appname))
        println("versionName: " + text(R.id.versionName))
        println("copyright:   " + text(R.id.copyright))
        println("splash shown: " + shown(R.id.splash) + ", network panel shown: " + shown(R.id.opts))
        println("WebView loaded: " + activity.web.lastLoadedUrl)
        val root = activity.window.decorView
        // NATIVE graphics mode lets this draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Resolved against the working directory. FileOutputStream needs the target directory to
        // exist already.
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: " + png.canonicalPath)
    }
}
