// Stand-in for Baidu's device-location SDK (com.baidu.location, not served by the registries here):
// LocationClient takes fixes from android.location.LocationManager (GPS; network too in
// Hight_Accuracy) and hands each on as a BDLocation, locType 61 for GPS and 161 for network.
// A plain stand-in: coordinates are passed on unchanged (no datum shift).
package com.baidu.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class BDLocation(
    val locType: Int,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val locationDescribe: String? = null
)

abstract class BDAbstractLocationListener {
    abstract fun onReceiveLocation(location: BDLocation)
}

class LocationClientOption {
    enum class LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    var mode = LocationMode.Hight_Accuracy
    var span = 0

    fun setLocationMode(mode: LocationMode) { this.mode = mode }
    fun setScanSpan(millis: Int) { span = millis }

    // Options that shape what the real SDK adds to a fix (datum, address, POIs, altitude, direction)
    // or how its service lives; this stand-in reports plain GPS/network coordinates, so they change nothing.
    fun setCoorType(type: String) {}
    fun setOpenGps(open: Boolean) {}
    fun setIsNeedAddress(need: Boolean) {}
    fun setIsNeedLocationDescribe(need: Boolean) {}
    fun setIsNeedLocationPoiList(need: Boolean) {}
    fun setIsNeedAltitude(need: Boolean) {}
    fun setNeedDeviceDirect(need: Boolean) {}
    fun setLocationNotify(notify: Boolean) {}
    fun setIgnoreKillProcess(ignore: Boolean) {}
    fun SetIgnoreCacheException(ignore: Boolean) {}
    fun setOpenAutoNotifyMode() {}
    fun setOpenAutoNotifyMode(minTimeInterval: Int, minDistance: Int, sensitivity: Int) {}
}

class LocationClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableListOf<BDAbstractLocationListener>()
    private var option = LocationClientOption()
    private val providerListener = LocationListener { fix: Location ->
        val type = if (fix.provider == LocationManager.GPS_PROVIDER) 61 else 161
        val location = BDLocation(type, fix.latitude, fix.longitude, fix.accuracy)
        listeners.forEach { it.onReceiveLocation(location) }
    }

    fun registerLocationListener(listener: BDAbstractLocationListener) {
        listeners.add(listener)
    }

    fun setLocOption(option: LocationClientOption) {
        this.option = option
    }

    @Suppress("MissingPermission")
    fun start() {
        val providers = mutableListOf(LocationManager.GPS_PROVIDER)
        // Battery_Saving asks for GPS alone here, while the Baidu SDK uses network location alone
        // in that mode.
        if (option.mode == LocationClientOption.LocationMode.Hight_Accuracy) {
            providers.add(LocationManager.NETWORK_PROVIDER)
        }
        for (provider in providers) {
            // The span is used as minTime in milliseconds, so the default 0 gives continuous
            // updates here; the Baidu SDK treats a span under 1000 as a request for a single fix.
            locationManager.requestLocationUpdates(provider, option.span.toLong(), 0f, providerListener, Looper.getMainLooper())
        }
    }

    fun stop() {
        locationManager.removeUpdates(providerListener)
    }
}
