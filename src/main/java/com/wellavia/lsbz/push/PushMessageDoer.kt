/*
 * Posts one notification per pushed message using the application context, so it works with no
 * activity open. Each call makes sure the channel exists and builds a VIEW intent for MainActivity
 * with the link as data. One fresh number serves as both the notification id and the PendingIntent
 * request code.
 */
package com.wellavia.lsbz.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.wellavia.getui.push.MessageDoer
import com.wellavia.getui.push.PushMessage
import com.wellavia.lsbz.GApplication
import com.wellavia.lsbz.MainActivity
import com.wellavia.lsbz.R

/** Shows a pushed message as a notification; tapping it opens MainActivity on the message's link. */
object PushMessageDoer : MessageDoer {
    private const val CHANNEL_ID = "push"
    private var notificationId = 0

    override fun doIt(message: PushMessage) {
        val ctx: Context = GApplication.getApp()
        val manager = NotificationManagerCompat.from(ctx)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android O. Creating an existing channel again with the same
            // values has no effect.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val intent = Intent(ctx, MainActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(message.link)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Ids start at 1. Distinct request codes keep each PendingIntent separate even when two
        // links match, so FLAG_UPDATE_CURRENT doesn't rewrite an earlier notification's intent.
        val id = ++notificationId
        val pending = PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(message.title)
            .setContentText(message.content)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        manager.notify(id, notification)
    }
}
