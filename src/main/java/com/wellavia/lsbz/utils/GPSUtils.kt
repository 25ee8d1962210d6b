package com.wellavia.lsbz.utils

import android.app.Activity

/** Holds the activity for GPS work. */
class GPSUtils(val activity: Activity)
