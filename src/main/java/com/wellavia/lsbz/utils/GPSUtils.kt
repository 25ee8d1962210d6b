package com.wellavia.lsbz.utils

import android.app.Activity
import android.content.Context
import android.location.LocationManager

/** Holds the activity's location service for GPS work. */
class GPSUtils(val activity: Activity) {
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
