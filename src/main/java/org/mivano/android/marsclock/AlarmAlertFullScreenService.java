/*
 * Turns a started command into the full-screen alert. It decodes the LstAlarm from its byte-array
 * extra and picks the id, with ALARM_ID overriding alarm.id. It then starts AlarmAlertFullScreen
 * with both as extras and goes foreground with a notification that reopens that activity.
 */
package org.mivano.android.marsclock;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import org.mivano.android.marsclock.util.L;

public class AlarmAlertFullScreenService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.log("onStartCommand() with intent=" + intent + " and flags=" + flags +
                " and startId=" + startId);

        // On these four releases only intents sent through AlarmReceiver's PendingIntent are acted
        // on, because that path adds PENDING_INTENT_REQUEST_CODE under
        // PENDING_INTENT_REQUEST_CODE_NAME. A null intent or any other value returns with no
        // activity started, and other releases skip the check.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.R:
            case Build.VERSION_CODES.S:
            case Build.VERSION_CODES.S_V2:
            case Build.VERSION_CODES.TIRAMISU:
                int requestCode = 0;
                if (intent == null) {
                    return START_NOT_STICKY;
                }
                requestCode = intent.getIntExtra(AlarmReceiver.PENDING_INTENT_REQUEST_CODE_NAME, requestCode);
                if (requestCode != AlarmReceiver.PENDING_INTENT_REQUEST_CODE) {
                    return START_NOT_STICKY;
                }
                break;
            default:
                break;
        }
        Bundle extras = intent.getExtras();
        // The alarm arrives here as a byte array and is passed to the activity as a Serializable
        // object, the form its getAlarm reads.
        LstAlarm alarm = IntentWithAlarm.fromByteArray(extras.getByteArray(LstAndroidAlarms.INTENT_ALARM));
        int id = alarm.id;
        if (intent.hasExtra(Alarms.ALARM_ID)) {
            id = intent.getIntExtra(Alarms.ALARM_ID, id);
        }

        Intent alertIntent = new Intent(this, AlarmAlertFullScreen.class);
        alertIntent.putExtra(LstAndroidAlarms.INTENT_ALARM, alarm);
        alertIntent.putExtra(Alarms.ALARM_ID, id);

        // NEW_TASK is needed to start an activity from a service context, and NO_USER_ACTION marks
        // the launch as not user-initiated.
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        ActivityOptions activityOptions = ActivityOptions.makeBasic();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From UPSIDE_DOWN_CAKE on, the options explicitly allow a background activity start.
            activityOptions.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        }

        startActivity(alertIntent, activityOptions.toBundle());

        // With request code 0 and UPDATE_CURRENT, each firing replaces the extras of this one
        // PendingIntent, so the foreground notification opens the latest alarm.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, alertIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Not the alarm's id: that holds the alarm's own notification, and 0 would not make the
        // service foreground.
        startForeground((1 << 30) + 1, Notifications.newNotificationCompatBuilder(this, "Firing alarm", "")
                .setContentTitle("MarsClock Alarm Fired")
                .setContentIntent(pendingIntent)
                .build());
        // NOT_STICKY means that if the process is killed, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }
}
