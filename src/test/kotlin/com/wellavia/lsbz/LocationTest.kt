/*
 * Robolectric checks of the page's location request through the JavaScript bridge. A request
 * passes the permission checks and the location-service switch. When both allow it, a fix from the
 * shadow LocationManager is converted from GCJ-02 to WGS-84 and loaded into the page as a
 * callbackFromNative call. Denials lead to a toast or to dialogs whose positive button asks again
 * or opens the app's or the location settings. Permissions, rationale flags and provider switches
 * are set on shadows before each launch, because the activity reads them when a request arrives.
 */
package com.wellavia.lsbz

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.wellavia.lsbz.utils.SystemUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * Fine location comes first, then coarse; the permission request must list them in this order.
     */
    private val gps = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * A getter, so each use reads the current application's LocationManager shadow.
     */
    private val lm get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun fix(provider: String, lat: Double, lon: Double) = Location(provider).apply {
        latitude = lat
        longitude = lon
        // Stamps the fix with the current time instead of Location's default of 0.
        time = System.currentTimeMillis()
    }

    private fun providersOn(on: Boolean) {
        // Turns the location master switch and both providers on or off together.
        lm.setLocationEnabled(on)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    private fun clickLatestDialog(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Drains the main looper so that work posted by the click has run.
        idleUntil { true }
    }

    @Test
    fun locationReachesPageAsWgs84() {
        shadowOf(app).grantPermissions(*gps)
        providersOn(true)
        val controller = launch()
        val activity = controller.get()
        idleUntil { activity.web.lastLoadedUrl != null }
        // The request stores its arguments as (5, 1), and the answer swaps them: location(5, 1) is
        // answered as callbackFromNative(1, 5, 'lat,lon').
        activity.bridge.location(5, 1)
        assertEquals(5 to 1, activity.jsCallbackInfo)
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.908, 116.397))
        idleUntil { true }
        val (lat, lon) = SystemUtil.transformGCJ2WGS(39.908, 116.397)
        assertEquals("javascript:callbackFromNative(1,5,'$lat,$lon')", activity.web.lastLoadedUrl)

        // A network fix that arrives before the next request is what that request is answered
        // with. It is again converted, and the arguments are again swapped.
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.23, 121.47))
        activity.bridge.location(6, 2)
        idleUntil { true }
        val (lat2, lon2) = SystemUtil.transformGCJ2WGS(31.23, 121.47)
        assertEquals("javascript:callbackFromNative(2,6,'$lat2,$lon2')", activity.web.lastLoadedUrl)

        controller.pause().stop().destroy()
        // Destroying the activity must leave no location listener registered.
        assertTrue(lm.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun permissionAndServiceBranches() {
        providersOn(true)
        val pm = shadowOf(app.packageManager)
        // denied, rationale due afterwards: a toast
        var activity = launchLoaded()
        // The rationale is not yet due, so the first request asks the system directly. The
        // rationale flag is raised only before the denial arrives, which leads to a toast.
        activity.bridge.location(0, 1)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(gps.toList(), request.requestedPermissions.toList())
        gps.forEach { pm.setShouldShowRequestPermissionRationale(it, true) }
        activity.onRequestPermissionsResult(request.requestCode, gps, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals("暂无精确定位权限", ShadowToast.getTextOfLatestToast())

        // rationale due before asking: "再次申请" asks the system
        activity = launchLoaded()
        // With the rationale already due, a dialog comes first, and its positive button asks the
        // system again.
        activity.bridge.location(0, 1)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("未开启定位权限"))
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(gps.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // denied with "never ask again": "去开启" opens the app's settings
        gps.forEach { pm.setShouldShowRequestPermissionRationale(it, false) }
        activity = launchLoaded()
        activity.bridge.location(0, 1)
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, gps, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("您未开启定位权限"))
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        // The settings intent targets this app's details screen through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.wellavia.lsbz", settings.dataString)

        // granted, but the location service is off: no client starts, "去开启" opens its settings
        shadowOf(app).grantPermissions(*gps)
        providersOn(false)
        activity = launchLoaded()
        activity.bridge.location(0, 1)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("您的定位服务未开启"))
        // With the service off, the request stops at the dialog and registers no location
        // listener.
        assertTrue(lm.getLocationUpdateListeners().isEmpty())
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        // Calling initGpsUtil a second time keeps the first instance rather than creating another.
        activity.initGpsUtil()
        idleUntil { true }
        val gpsUtils = activity.mGpsUtils
        assertNotNull(gpsUtils)
        activity.initGpsUtil()
        idleUntil { true }
        assertSame(gpsUtils, activity.mGpsUtils)
    }
}
