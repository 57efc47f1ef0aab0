/*
 * Rebuilds the Android alarm registrations from the stored alarms. At creation the service goes
 * foreground with a short-lived notification under id 1 << 30 (1073741824, one below the alert
 * service's id). onStartCommand then passes a new LstAlarmList to LstAlarmDatabase and hands it to
 * LstAndroidAlarms, whose resetAlarmsNow runs before the service stops itself.
 */
package org.mivano.android.marsclock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.mivano.android.marsclock.util.L;

public class InstallMarsAlarmsAtBootService  extends Service {

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(1 << 30, Notifications.newNotificationCompatBuilder(this,
                "MarsClock Starting", "This notification will disappear in a moment")
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.log("onStartCommand() with flags=" + flags + " and startId=" + startId);

        LstAlarmList alarmList = new LstAlarmList();
        new LstAlarmDatabase(this, alarmList);
        LstAndroidAlarms androidAlarms = new LstAndroidAlarms(this, alarmList);
        androidAlarms.resetAlarmsNow();

        L.log("stopping myself");
        stopSelf();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
