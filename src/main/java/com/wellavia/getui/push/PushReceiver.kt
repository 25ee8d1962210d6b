/*
 * Parses each pushed payload and hands it to the static messageDoer. While no doer is set, ?.
 * skips even the parsing. JSON that fails to parse is only logged.
 */
package com.wellavia.getui.push

import android.content.Context
import android.util.Log
import com.getui.push.PushBaseService
import org.json.JSONException

/** Receives pushed payloads and hands each, as a PushMessage, to the registered MessageDoer. */
class PushReceiver : PushBaseService() {

    override fun onReceivePayload(context: Context, payload: String) {
        try {
            messageDoer?.doIt(PushMessage.parse(payload))
        } catch (e: JSONException) {
            Log.w("PushReceiver", "bad payload: $payload", e)
        }
    }

    companion object {
        var messageDoer: MessageDoer? = null
    }
}
