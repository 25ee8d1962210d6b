/*
 * Reads build and device facts. The version code keeps the low 32 bits of longVersionCode, which
 * hold versionCode.
 */
package com.wellavia.lsbz.utils

import android.content.Context
import android.provider.Settings

object DeviceId {
    /** The app's versionCode. */
    fun getAppver(ctx: Context): Int =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()

    /**
     * Null when the settings provider holds no value.
     */
    fun getAndroidID(ctx: Context): String? =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)

    /** The screen size as "widthxheight" in pixels. */
    fun getWH(ctx: Context): String {
        val dm = ctx.resources.displayMetrics
        return "${dm.widthPixels}x${dm.heightPixels}"
    }
}
