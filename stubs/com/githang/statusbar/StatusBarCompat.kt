// Stand-in for com.githang:status-bar-compat (not served by the registries here): sets the window's
// status bar colour and flags with the platform API.
package com.githang.statusbar

import android.app.Activity
import android.view.View
import android.view.Window
import android.view.WindowManager

object StatusBarCompat {
    @JvmStatic
    fun setStatusBarColor(activity: Activity, color: Int, lightStatusBar: Boolean) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // This calls the API 21 and API 23 methods unconditionally, while the library also covers
        // older releases with a fallback.
        window.statusBarColor = color
        val decor = window.decorView
        decor.systemUiVisibility = if (lightStatusBar) {
            decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    @JvmStatic
    fun setTranslucent(window: Window, translucent: Boolean) {
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}
