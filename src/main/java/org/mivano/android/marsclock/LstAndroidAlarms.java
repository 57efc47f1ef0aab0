/*
 * Mirrors an LstAlarmList into system AlarmManager alarms. Each alarm gets a broadcast
 * PendingIntent keyed by its id. Whenever the list changes, each id scheduled before is canceled
 * and each current alarm is scheduled again at its next Earth time. oldAlarmIds holds the ids from
 * the last pass so the next pass can cancel them.
 */
package org.mivano.android.marsclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

import org.mivano.android.marsclock.lstx.Lst;
import org.mivano.android.marsclock.util.L;

/**
 * Manages Android Clock alarms that are based on an LstAlarmList.
 * 
 */
class LstAndroidAlarms {

	public static final String INTENT_ALARM = "org.example.android.marsclock.alarm";
	
	private final LstAlarmList alarms;
	private final List<Integer> oldAlarmIds;
	private final Context context;

	public LstAndroidAlarms(Context context, LstAlarmList alarms) {
		this.context = context;
		this.alarms = alarms;
		
		alarms.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				resetAlarmsNow();
			}

			@Override
			public void onInvalidated() {
				// NOP
			}
		});
		
		// Seeds the ids with alarms already in the list, so the first reset cancels their system
		// alarms.
		oldAlarmIds = new ArrayList<>();
		for (final LstAlarm alarm: alarms.getAlarms()) {
			oldAlarmIds.add(alarm.id);
			L.log("added alarm id=" + alarm.id);
		}
		L.log("done adding alarms to list");
	}
	
	public void resetAlarmsNow() {
		// Canceling everything and then rescheduling handles removed, edited and added alarms the
		// same way.
		for (int oldId : oldAlarmIds) {
			cancelAlarm(context, oldId);
		}
		oldAlarmIds.clear();

		for (final LstAlarm alarm : alarms.getAlarms()) {
			oldAlarmIds.add(alarm.id);
			L.log("oldAlarmIds=" + oldAlarmIds);
			final PendingIntent pi = getAlarmIntent(context, alarm);
			final long nextMillis = alarm.getNextEarthTime().getTimeInMillis();
			setAlarm(context, pi, nextMillis, alarm.everySol);
		}

	}
	
	/**
	 * FLAG_NO_CREATE keeps this lookup from making a new PendingIntent, and FLAG_CANCEL_CURRENT
	 * cancels a matching one with request code id; the returned value is only logged.
	 */
	public static void cancelAlarm(Context ctx, int id) {
		L.log("canceling " + id + " got " +
		        PendingIntent.getBroadcast(ctx, id, new IntentWithAlarm(ctx, null),
		                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)
		);
	}

	private static PendingIntent getAlarmIntent(Context ctx, LstAlarm alarm) {
        return getAlarmIntent(ctx,alarm,alarm.id);
	 }
	public static PendingIntent getAlarmIntent(Context ctx, LstAlarm alarm, int id) {
        final Intent broadcastIntent = new IntentWithAlarm(ctx, alarm);
        broadcastIntent.putExtra(Alarms.ALARM_ID, id);
        broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        L.log("put extra id="+ broadcastIntent.getIntExtra(Alarms.ALARM_ID, -8888));
        // The request code is the alarm id, so each alarm has its own PendingIntent and scheduling
        // one id again replaces only that id's pending broadcast.
        return PendingIntent.getBroadcast(ctx, id, broadcastIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	public static void setAlarm(Context ctx, PendingIntent pi, 
			long nextMillis, boolean everySol) {
        final AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Every-sol alarms repeat at the MARS_DAY_MILLIS interval; others fire once, at the exact
		// time.
		if (everySol) {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextMillis, 
			        Lst.MARS_DAY_MILLIS, pi);
		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextMillis, pi);
		}
	}

}
