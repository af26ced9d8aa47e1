/*
 * Posts a big-text notification through NotificationManager, as a Context extension or as a plain
 * function taking the Context.
 */
@file:JvmName("Notifications")

package com.bralatro.mcc.api

import android.app.NotificationManager
import android.content.Context

import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat

import kotlin.jvm.JvmOverloads

const val DEBUG_NOTIFICATION_CHANNEL_ID = "debug"

@JvmOverloads
fun Context.createNotification(title: String?,
                               text: String?,
                               @DrawableRes icon: Int,
                               defaultChannelId: String = "defaultChannelId") {
    // The channel ID defaults to a fixed string; on Android 8 and later that channel must already
    // exist for the notification to appear.
    val mBuilder = NotificationCompat.Builder(this, defaultChannelId)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle()
            .bigText(text))

    // Get an instance of the NotificationManager service
    val notificationManager: NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Fixed ID 111 means each new notification replaces the last one rather than stacking.
    notificationManager.notify(111, mBuilder.build())
}

/**
 * Plain function form for callers that cannot use the extension; it always uses the default
 * channel ID.
 */
fun create(context: Context, title: String?, text: String?, @DrawableRes icon: Int) {
    context.createNotification(title, text, icon)
}
