/*
 * Keeps app state in the private "lsbz" preferences file: the WeChat login answers that
 * WXEntryActivity writes, a notification-check flag and the JWT. Setters use apply, so values are
 * readable at once and reach disk in the background.
 */
package com.wellavia.lsbz.utils

import android.content.Context
import android.content.SharedPreferences
import com.wellavia.lsbz.GApplication

object PreferenceHelper {
    private const val WX_LOGIN_RET_CODE = "wx_login_ret_code"
    private const val WX_LOGIN_STATE = "wx_login_state"
    private const val WX_LOGIN_CODE = "wx_login_code"
    private const val NEED_CHECK_NOTIFICATION = "need_check_and_open_notification"
    private const val JWT_TOKEN = "jwt_token"

    /**
     * Goes through GApplication, so it must not run before the application's onCreate. Android
     * caches the file per name, so repeated calls are cheap.
     */
    fun instance(): SharedPreferences =
        GApplication.getApp().getSharedPreferences("lsbz", Context.MODE_PRIVATE)

    fun getWxLoginRetCode(sp: SharedPreferences) = sp.getInt(WX_LOGIN_RET_CODE, -1)

    fun setWxLoginRetCode(sp: SharedPreferences, code: Int) = sp.edit().putInt(WX_LOGIN_RET_CODE, code).apply()

    fun getWxLoginState(sp: SharedPreferences): String? = sp.getString(WX_LOGIN_STATE, null)

    fun setWxLoginState(sp: SharedPreferences, state: String?) = sp.edit().putString(WX_LOGIN_STATE, state).apply()

    fun getWxLoginCode(sp: SharedPreferences): String? = sp.getString(WX_LOGIN_CODE, null)

    fun setWxLoginCode(sp: SharedPreferences, code: String?) = sp.edit().putString(WX_LOGIN_CODE, code).apply()

    /**
     * Defaults to true, so the check stays due until false is stored.
     */
    fun getNeedCheckAndOpenNotification(sp: SharedPreferences) = sp.getBoolean(NEED_CHECK_NOTIFICATION, true)

    fun setNeedCheckAndOpenNotification(sp: SharedPreferences, need: Boolean) =
        sp.edit().putBoolean(NEED_CHECK_NOTIFICATION, need).apply()

    /**
     * Assigning null removes the key.
     */
    var SharedPreferences.jwtToken: String?
        get() = getString(JWT_TOKEN, null)
        set(value) = edit().putString(JWT_TOKEN, value).apply()
}
