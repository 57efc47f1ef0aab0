package org.mivano.android.marsclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts InstallMarsAlarmsAtBootService once the device has booted, so the stored alarms are set
 * in AlarmManager again.
 */
public class InstallMarsAlarmsAtBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, InstallMarsAlarmsAtBootService.class));
    }
}
