package com.galritro.apac.common.ui

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.galritro.apac.common.notification.SERVICE_NOTIFICATION_CHANNEL
import com.galritro.apac.common.notification.createServiceNotificationChannel

fun showToast(context: Context, text: String, duration: Int) {
    Toast.makeText(context, text, duration).show()
}

/**
 * Tells the user that the service is disabled with a notification, which outlives the activity
 * that finishes; tapping it reopens the screen through [pendingIntent].
 */
fun showServiceDisabledDialog(activity: Activity, serviceCode: String, pendingIntent: PendingIntent) {
    createServiceNotificationChannel(activity)
    val notification = NotificationCompat.Builder(activity, SERVICE_NOTIFICATION_CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_error)
        .setContentTitle("$serviceCode is disabled")
        .setContentText("This service has been disabled for this device.")
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .build()
    (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(serviceCode.hashCode(), notification)
}
