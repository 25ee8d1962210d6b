/*
 * Reports whether the active network is connected, using the deprecated NetworkInfo API. No active
 * network means false.
 */
package com.wellavia.lsbz.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    /** true when a connected network is active. */
    @Suppress("DEPRECATION")
    fun checkedNetWork(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
