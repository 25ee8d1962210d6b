/*
 * Turns a raw JSON payload into a PushMessage. Absent fields become empty strings, and malformed
 * JSON throws JSONException.
 */
package com.wellavia.getui.push

import org.json.JSONObject

/** A pushed message: the payload is JSON with title, content and link. */
data class PushMessage(val title: String, val content: String, val link: String) {
    companion object {
        fun parse(payload: String): PushMessage {
            val o = JSONObject(payload)
            return PushMessage(o.optString("title"), o.optString("content"), o.optString("link"))
        }
    }
}
