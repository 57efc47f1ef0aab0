/*
 * Builds high-priority, ongoing, call-category notifications routed through a single channel.
 * newNotificationCompatBuilder first makes sure the channel exists on Android O and later. It then
 * returns a builder preset with icon, title, text, lights and priority, so callers can add further
 * settings before building.
 */
package org.mivano.android.marsclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import org.mivano.android.marsclock.util.Utils;

final class Notifications {
    private static final String NOTIFICATION_CHANNEL = "MarsClockNotificationChannel";
    /**
     * RGB colour for the notification light, which blinks 500 ms on and 250 ms off.
     */
    private static final int COLOR_BUTTERSCOTCH = 0xC67941;

    static NotificationCompat.Builder newNotificationCompatBuilder(Context context, String title, String text) {
        lazilyCreateNotificationChannel(context);
        final NotificationCompat.Builder builder;
        // Before O there are no channels, so the builder is made without one, and the priority set
        // below is what ranks the notification there.
        if (Utils.IS_O_OR_LATER) {
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setChannelId(NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_access_alarm_black_24dp)
                .setContentTitle(title)
                .setContentText(text)
                .setLights(COLOR_BUTTERSCOTCH, 500, 250)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true);
        return builder;
    }

  private static void lazilyCreateNotificationChannel(Context context) {
    if (!Utils.IS_O_OR_LATER) return;
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created only when missing, so repeated calls leave it alone; its id doubles
    // as its user-visible name.
    if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
      final NotificationChannel notificationChannel = ApiCompat.newNotificationChannel(NOTIFICATION_CHANNEL,
              NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_HIGH);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

}
