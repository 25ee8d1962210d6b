/*
 * Stores itself for getApp, which throws if read before onCreate, and routes push messages to
 * PushMessageDoer when the process starts.
 */
package com.wellavia.lsbz

import android.app.Application
import com.wellavia.getui.push.PushReceiver
import com.wellavia.lsbz.push.PushMessageDoer

class GApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        PushReceiver.messageDoer = PushMessageDoer
    }

    companion object {
        private lateinit var app: GApplication

        fun getApp(): GApplication = app
    }
}
