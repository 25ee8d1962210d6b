/*
 * Holds the WeChat app id used by the createWXAPI calls here.
 */
package com.wellavia.lsbz.utils

object Constants {
    /** The WeChat open platform app id (placeholder: set the registered id before release). */
    const val APP_ID = "YOUR_WECHAT_APP_ID"
}
