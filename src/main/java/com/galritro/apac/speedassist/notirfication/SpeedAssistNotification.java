/*
 * Keeps one app-wide speed assist notification in static fields. The first call to
 * createOrUpdateNotification builds the builder and notification through the common builder,
 * passing whatever notficationPendingIntent holds at that moment. Later calls rebuild with a new
 * icon and text only when isOngoing is true. getNotificationForService ensures the service channel
 * exists, then calls with isOngoing false, so after the first build it returns the cached
 * notification unchanged.
 */
package com.galritro.apac.speedassist.notirfication;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.galritro.apac.common.notification.CommonNotificationBuilderKt;
import com.galritro.apac.speedassist.R;

public class SpeedAssistNotification {

    public static final int NOTIFICATION_SA_NOTIFY = 1008;

    public static NotificationCompat.Builder notificationBuilder;
    public static Notification speedAssistNotification;
    /**
     * This is read only when the builder is first created, so setting it later does not change the
     * notification.
     */
    public static PendingIntent notficationPendingIntent;

    public static void createOrUpdateNotification(
            Context context,
            int icon,
            String title,
            String message, boolean isOngoing
    ) {
        if (notificationBuilder == null) {
            notificationBuilder = CommonNotificationBuilderKt.getServiceNotificationBuilder(
                    context,
                    icon,
                    title,
                    message,
                    notficationPendingIntent
            );
            speedAssistNotification = notificationBuilder.build();
        } else if (isOngoing){
            notificationBuilder.setSmallIcon(icon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            speedAssistNotification = notificationBuilder.build();
        }
    }

    public static Notification getNotificationForService(Context context) {

        CommonNotificationBuilderKt.createServiceNotificationChannel(context);
        createOrUpdateNotification(context,
                R.drawable.icon_notification,
                context.getString(R.string.teletrac_speed_assist),
                context.getString(R.string.speed_monitor_alert),
                false
        );
        return speedAssistNotification;
    }
}
