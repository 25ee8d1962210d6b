/*
 * Starts a payment in the browser, then posts EVENT_PAY_STARTED, which EventManager delivers later
 * on the main thread.
 */
package com.wellavia.lsbz.utils

import android.content.Context
import android.net.Uri
import com.wellavia.common.utils.PkgUtils
import com.wellavia.lsbz.event.EventManager
import com.wellavia.lsbz.net.Net
import com.wellavia.lsbz.utils.PreferenceHelper.jwtToken

object PayUtils {
    /** Event 0: a payment was started; MainActivity asks whether it went through. */
    const val EVENT_PAY_STARTED = 0

    /** Opens the API domain's pay page for [vipId] with the user's token in the browser. */
    fun pay(ctx: Context, vipId: Int) {
        val url = Uri.parse(Net.domain).buildUpon()
            .appendPath("pay")
            .appendQueryParameter("vipId", vipId.toString())
            .appendQueryParameter("token", PreferenceHelper.instance().jwtToken ?: "")
            .build()
        PkgUtils.openBrowser(ctx, url.toString())
        EventManager.post(EVENT_PAY_STARTED)
    }
}
