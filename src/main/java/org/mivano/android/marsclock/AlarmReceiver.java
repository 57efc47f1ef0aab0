/*
 * Entry point for a scheduled alarm firing. onReceive decodes the alarm and its id, and fireAlarm
 * then wakes the CPU, starts AlarmAlertFullScreenService with the same extras and posts a
 * notification under that id. The notification's tap and delete both open AlarmAlertFullScreen
 * with the dismiss action. On R through TIRAMISU the service is started through a PendingIntent
 * stamped with a marker the service checks; other releases call startService directly.
 */
package org.mivano.android.marsclock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import org.mivano.android.marsclock.util.L;
import org.mivano.android.marsclock.util.Utils;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * This marker is shared with AlarmAlertFullScreenService. It serves both as the PendingIntent
     * request code and as the extra value the service compares.
     */
    public static final int PENDING_INTENT_REQUEST_CODE = 0xdeadbeef;
    public static final String PENDING_INTENT_REQUEST_CODE_NAME = "PENDING_INTENT_REQUEST_CODE_NAME";

    // Wake lock acquired when an alarm fires.
    private static PowerManager.WakeLock cpuWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm extra is a byte array made by IntentWithAlarm, and an ALARM_ID extra, when
        // present, wins over alarm.id.
        LstAlarm alarm = IntentWithAlarm.fromByteArray(intent.getExtras().getByteArray(LstAndroidAlarms.INTENT_ALARM));
        int alarmId = alarm.id;
        if (intent.hasExtra(Alarms.ALARM_ID)) {
            alarmId = intent.getIntExtra(Alarms.ALARM_ID, alarmId);
        }
        fireAlarm(context, alarm, alarmId, intent);

    }

    private void fireAlarm(Context context, LstAlarm alarm, int id, Intent intent) {
        // The lock is taken before the service starts so the device stays awake while the service
        // and activity come up.
        acquireCpuWakeLock(context);

        Intent serviceIntent = new Intent(context, AlarmAlertFullScreenService.class);
        // All incoming extras, including the alarm bytes and ALARM_ID, are copied so the service
        // decodes the same alarm and id.
        serviceIntent.putExtras(intent.getExtras());
        serviceIntent.putExtra(PENDING_INTENT_REQUEST_CODE_NAME, PENDING_INTENT_REQUEST_CODE);
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.R:
            case Build.VERSION_CODES.S:
            case Build.VERSION_CODES.S_V2:
            case Build.VERSION_CODES.TIRAMISU:
                PendingIntent pendingIntent = PendingIntent.getService(context, PENDING_INTENT_REQUEST_CODE,
                        serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                try {
                    L.log("Before pendingIntent.send()");
                    pendingIntent.send();
                    L.log("After pendingIntent.send()");
                } catch (PendingIntent.CanceledException e) {
                    L.log("Well, that didn't work: " + e);
                    // A cancelled PendingIntent is rethrown unchecked, so the notification below
                    // is never posted.
                    throw new RuntimeException(e);
                }
                break;
            default:
                context.startService(serviceIntent);
                break;
        }

        Intent dismissIntent = new Intent(context, AlarmAlertFullScreen.class);
        dismissIntent.setAction(Alarms.ALARM_DISMISS_ACTION);
        dismissIntent.putExtra(Alarms.ALARM_ID, id);
        dismissIntent.putExtra(LstAndroidAlarms.INTENT_ALARM, alarm);
        // The alarm id doubles as the request code and the notification id, so alarms with
        // different ids get separate PendingIntents and notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
        String title = "MarsClock Alarm at " + alarm.readable;
        String desc = "Select to cancel alarm";
        Notification notification = Notifications.newNotificationCompatBuilder(context, title, desc)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingIntent)
                .build();

        NotificationManager nm = Utils.getNotificationManager(context);
        L.log("xyzzy " + title + " id=" + id);
        nm.notify(id, notification);
    }

    private void acquireCpuWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is stored in a static field and replaced on each firing. The timed acquire
        // releases it after 60,000 ms, with no explicit release call.
        cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, ":alarm:");
        // Long enough for the alert screen, which keeps the screen on, to come up.
        cpuWakeLock.acquire(60 * 1000L);
    }
}
