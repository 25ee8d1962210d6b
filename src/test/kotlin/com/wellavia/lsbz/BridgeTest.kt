/*
 * Drives the page bridge of a launched MainActivity under Robolectric and checks its effects
 * through shadows. It covers the device-info JSON, splash and network-panel visibility after
 * onLoaded, token storage and cookie clearing, sensor listening tied to the page and the
 * lifecycle, and the app, launch and market helpers. Each test launches its own activity, and
 * assertions read started intents, toasts and the last loaded WebView URL.
 */
package com.wellavia.lsbz

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import com.wellavia.lsbz.utils.PreferenceHelper
import com.wellavia.lsbz.utils.PreferenceHelper.jwtToken
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Test
    fun getDeviceInfo() {
        // Set before launch so the reported androidid can be compared with a known value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val info = JSONObject(launchLoaded().bridge.getDeviceInfo())
        assertEquals("com.wellavia.lsbz", info.getString("pkg"))
        assertEquals(208, info.getInt("appver"))
        assertTrue(info.getString("screensize").matches(Regex("""\d+x\d+""")))
        assertEquals("a1b2c3", info.getString("androidid"))
        assertEquals("0", info.getString("x5"))
        // Only presence is checked, since these values vary with the emulated device.
        for (key in listOf("d_model", "d_brand", "statusbar_height")) assertTrue(key, info.has(key))
    }

    @Test
    fun onLoadedHidesSplashAndPanelForGood() {
        val loaded = launchLoaded()
        // This second activity never calls onLoaded, so its timer has something to show.
        val stalled = launchLoaded()
        loaded.bridge.onLoaded()
        idleUntil { true }
        fun shown(a: MainActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
        assertFalse(shown(loaded, R.id.splash) || shown(loaded, R.id.opts))
        // the 15 s timer shows the network panel only on a page that never reported loaded
        assertTrue(idleUntil(17000) { shown(stalled, R.id.opts) })
        // The loaded page's panel stays hidden even after the timer, which is the "for good" in
        // the test name.
        assertFalse(shown(loaded, R.id.opts))
    }

    @Test
    fun tokenCacheAndSupportFlags() {
        val bridge = launchLoaded().bridge
        bridge.updateToken("jwt-1")
        // Read through the same jwtToken property that PayUtils puts into the pay URL.
        assertEquals("jwt-1", PreferenceHelper.instance().jwtToken)
        CookieManager.getInstance().setCookie("https://bz.example/", "sid=1")
        bridge.clearCache()
        idleUntil { true }
        // clearCache must drop cookies too, so the cookie set above reads back null.
        assertNull(CookieManager.getInstance().getCookie("https://bz.example/"))
        assertTrue(bridge.isSupportGeyan() && bridge.isSupportPay())
    }

    @Test
    fun sensorOrientationReachesPage() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        // The shadow SensorManager offers only sensors added like this, so they go in before
        // launch.
        shadowOf(sm).addSensor(accel)
        shadowOf(sm).addSensor(magnet)
        val controller = launch()
        val activity = controller.get()
        idleUntil { activity.web.lastLoadedUrl != null }
        activity.bridge.openSensorEvent()
        assertTrue(shadowOf(sm).getListeners().isNotEmpty())
        val listener = shadowOf(sm).getListeners()[0]
        // openSensorEvent registers one listener for both sensors.
        assertTrue(shadowOf(sm).hasListener(listener, accel) && shadowOf(sm).hasListener(listener, magnet))
        fun tilt() {
            // tilted about 30 degrees forward, magnetic north off to one side
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(0f, 4.9f, 8.5f)).build())
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, floatArrayOf(20f, 0f, -40f)).build())
            idleUntil { true }
        }
        tilt()
        // getOrientation turns these readings into about -29.96° pitch, 0° roll and -45° azimuth,
        // and the expected call carries -29,0,-45.
        assertEquals("javascript:callbackFromNative(3,-1,'-29,0,-45')", activity.web.lastLoadedUrl)
        activity.mWebView.loadUrl("about:blank")
        tilt()
        // Once the WebView shows another page, new readings load nothing more.
        assertEquals("about:blank", activity.web.lastLoadedUrl)
        activity.bridge.stopSensorEvent()
        assertFalse(shadowOf(sm).hasListener(listener))
        controller.pause().resume()
        // Pause and resume must not bring back listening that the page stopped.
        assertFalse(shadowOf(sm).hasListener(listener))
        activity.bridge.openSensorEvent()
        controller.pause()
        assertFalse(shadowOf(sm).hasListener(listener))
        controller.resume()
        // While the page wants readings, pause drops the listener and resume restores the same
        // one.
        assertTrue(shadowOf(sm).hasListener(listener))
    }

    @Test
    fun appChecksOpenAndMarket() {
        val activity = launchLoaded()
        val bridge = activity.bridge
        val pm = shadowOf(app.packageManager)
        fun install(pkg: String) {
            // Fakes an installed package: one component with an ACTION_MAIN filter.
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN))
        }
        install("com.other.app")
        assertTrue(bridge.checkInstallApp("com.other.app"))
        assertFalse(bridge.checkInstallApp("com.absent.app"))
        val started = shadowOf(activity)

        bridge.openApp("com.other.app", "other://home", null)
        assertEquals(Uri.parse("other://home"), started.nextStartedActivity.data)
        // A blank URI falls back to the named class.
        bridge.openApp("com.other.app", " ", "com.other.app.Main")
        assertEquals(ComponentName("com.other.app", "com.other.app.Main"), started.nextStartedActivity.component)
        // With neither a usable URI nor a class, a toast shows and nothing is started.
        bridge.openApp("com.other.app", " ", null)
        assertEquals("打开失败", ShadowToast.getTextOfLatestToast())
        assertNull(started.nextStartedActivity)
        ShadowToast.reset()
        // checkActivities(true) makes starting an unresolvable intent throw, which openApp reports
        // with the same toast.
        shadowOf(app).checkActivities(true)
        bridge.openApp("com.absent.app", "absent://home", null)
        assertEquals("打开失败", ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        bridge.openMarket("com.other.app", "https://dl.example/app")
        // With no market app installed, the download URL opens instead.
        assertEquals("https://dl.example/app", shadowOf(app).nextStartedActivity.dataString)
        install("com.huawei.appmarket")
        install("com.xiaomi.market")
        bridge.openMarket("com.other.app", "https://dl.example/app")
        val market = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=com.other.app", market.dataString)
        // With both markets installed, the details link is expected to go to com.xiaomi.market.
        assertEquals("com.xiaomi.market", market.`package`)
        bridge.openMarket(null, "https://dl.example/app")
        // A null package starts nothing, even with a download URL.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
