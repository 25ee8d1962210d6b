/*
 * Implements MessageDoer by logging each incoming push message at info level, then passing the
 * same message to com.wellavia.lsbz.push.PushMessageDoer.
 */
package com.wellavia.skgj.push

import android.util.Log
import com.wellavia.getui.push.MessageDoer
import com.wellavia.getui.push.PushMessage

object PushMessageDoer : MessageDoer {

    private const val TAG = "PushMessageDoer-skgj"

    override fun doIt(message: PushMessage) {
        Log.i(TAG, message.toString())
        // The full package name is needed because this object is also named PushMessageDoer; an
        // unqualified call would recurse into itself.
        com.wellavia.lsbz.push.PushMessageDoer.doIt(message)
    }
}
