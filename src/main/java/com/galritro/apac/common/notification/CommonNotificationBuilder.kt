/*
 * Sets up the one low-importance channel that service notifications use and builds their ongoing
 * notifications. createServiceNotificationChannel must have run before a notification built here
 * is posted, because a notification posted to a channel that was never created isn't shown.
 */
package com.galritro.apac.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat

const val SERVICE_NOTIFICATION_CHANNEL = "services"

fun createServiceNotificationChannel(context: Context) {
    // Creating a channel that already exists only updates its name, so this can run at every
    // start.
    val channel = NotificationChannel(SERVICE_NOTIFICATION_CHANNEL, "Services", NotificationManager.IMPORTANCE_LOW)
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
}

/**
 * The builder is ongoing, so the user cannot swipe the notification away.
 */
fun getServiceNotificationBuilder(
    context: Context,
    icon: Int,
    title: String,
    message: String,
    pendingIntent: PendingIntent?
): NotificationCompat.Builder = NotificationCompat.Builder(context, SERVICE_NOTIFICATION_CHANNEL)
    .setSmallIcon(icon)
    .setContentTitle(title)
    .setContentText(message)
    .setContentIntent(pendingIntent)
    .setOngoing(true)
