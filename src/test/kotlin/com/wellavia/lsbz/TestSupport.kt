/*
 * Shared helpers for the Robolectric tests: launching MainActivity against a served config,
 * draining the main looper until a condition holds, and reaching the page's WebView shadow and
 * JavaScript bridge. launch must run before any web or bridge access, since both read from the
 * activity it creates.
 */
package com.wellavia.lsbz

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.example.config.ConfigServer
import com.wellavia.lsbz.utils.JsInterface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * A getter, so each test reads its own new application.
 */
val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds (background threads post to it), at most [millis]. */
fun idleUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
    // Idles first and checks afterwards, so even idleUntil { true } drains the looper once. A
    // false result means the time ran out.
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(10)
    }
}

/** Serves [config] as the config file (none: not reachable) and starts the app as its launcher does. */
fun launch(config: String? = null, intent: Intent? = null): ActivityController<MainActivity> {
    ConfigServer.start()
    // FileProvider keeps each authority's roots in a static cache; every test has a new data dir
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // A null config removes the file, so the app cannot fetch one.
    if (config == null) ConfigServer.files.remove("/ym_bz.json") else ConfigServer.files["/ym_bz.json"] = config.toByteArray()
    val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

/**
 * The shadow of the platform WebView that sits behind mWebView.
 */
val MainActivity.web: ShadowWebView get() = shadowOf(mWebView.view as android.webkit.WebView)

/**
 * The bridge is the object that the activity registered with the WebView under the name
 * "gmaphost".
 */
val MainActivity.bridge get() = web.getJavascriptInterface("gmaphost") as JsInterface

/** The launched app with its first page loaded. */
fun launchLoaded(config: String? = null, intent: Intent? = null): MainActivity {
    val activity = launch(config, intent).get()
    // Throws IllegalStateException if no page loads within five seconds.
    check(idleUntil { activity.web.lastLoadedUrl != null }) { "no page loaded" }
    return activity
}
