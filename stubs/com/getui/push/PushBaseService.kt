// Stand-in for the Getui push SDK's receiving service (Getui's servers push to devices; none is
// reachable here). A pushed payload arrives as the string extra "payload" of the intent that starts
// the service, and is handed to the app's own receiver.
package com.getui.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class PushBaseService : Service() {

    abstract fun onReceivePayload(context: Context, payload: String)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_PAYLOAD)?.let { onReceivePayload(applicationContext, it) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EXTRA_PAYLOAD = "payload"
    }
}
