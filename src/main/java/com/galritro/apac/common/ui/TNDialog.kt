/*
 * Small UI helpers: a toast shortcut, and a service-disabled notice that is shown as a
 * notification instead of a dialog. The notice first ensures the service notification channel,
 * then builds a one-shot, auto-cancelling notification on it.
 */
package com.galritro.apac.common.ui

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.widget.Toast

import com.galritro.apac.common.notification.createServiceNotificationChannel
import com.galritro.apac.common.notification.getServiceNotificationBuilder

fun showToast(context: Context, text: String, duration: Int) {
    Toast.makeText(context, text, duration).show()
}

/**
 * Tells the user that the service is disabled with a notification, which outlives the activity
 * that finishes; tapping it reopens the screen through [pendingIntent].
 */
fun showServiceDisabledDialog(activity: Activity, serviceCode: String, pendingIntent: PendingIntent) {
    // The channel is set up before the notification is posted, because on Android 8 and later a
    // notification without its channel is not shown.
    createServiceNotificationChannel(activity)
    val notification = getServiceNotificationBuilder(activity, android.R.drawable.stat_notify_error,
        "$serviceCode is disabled", "This service has been disabled for this device.", pendingIntent)
        .setOngoing(false)
        .setAutoCancel(true)
        .build()
    (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(serviceCode.hashCode(), notification)
}
