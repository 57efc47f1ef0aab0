/*
 * Shows the ringing alarm full screen over the lock screen and lets the user snooze or dismiss it.
 * onCreate reads the LstAlarm from the launching intent into currentAlarm, builds the layout,
 * starts the looping ringtone on the shared mediaPlayer and registers a receiver for snooze and
 * dismiss broadcasts. Volume and camera keys, the two buttons and that receiver all lead to
 * snooze() or dismiss(). A dismiss-action intent dismisses at once, whether it starts the activity
 * or arrives later through onNewIntent. Snooze and dismiss stop the player, clear currentAlarm and
 * finish, and onDestroy then releases the player and unregisters the receiver.
 */
package org.mivano.android.marsclock;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mivano.android.marsclock.util.L;
import org.mivano.android.marsclock.util.Utils;

public class AlarmAlertFullScreen extends Activity {
	private static final int SNOOZE_FACTOR = 1;
    protected static final String SCREEN_OFF = "screen_off";

    /**
     * The alarm now on screen. It is null when the launching intent carried none, and it is set to
     * null after a snooze or dismiss; snooze(), setTitle and onNewIntent all branch on it.
     */
    private LstAlarm currentAlarm;
	private final BroadcastReceiver receiver = new AlarmBroadcastReceiver();
	/**
	 * One player serves the activity's whole life: playRingtone configures it, snooze and dismiss
	 * stop it, and onDestroy releases it.
	 */
	private final MediaPlayer mediaPlayer = new MediaPlayer();

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.log("AlarmAlertFullScreen.onDestroy()");
        mediaPlayer.release();
        unregisterReceiver(receiver);
     }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        int keyCode = event.getKeyCode();
        // Snooze alarm if a volume or camera key is released
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                if (up) {
                    snooze();
                }
                // True is returned for the down and up events alike, so these keys never reach the
                // system and the volume stays put, while snooze runs only on the up event, once
                // per press.
                return true;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        currentAlarm = getAlarm(intent);
        L.log("initially currentAlarm=" + currentAlarm + " icicle=" + icicle + " intent=" + intent + " id=" + intent.getIntExtra(Alarms.ALARM_ID, -9999));

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // These flags let the window turn the screen on, appear over the lock screen and keep the
        // screen lit while the alarm rings.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        updateLayout();

        IntentFilter filter = new IntentFilter(Alarms.ALARM_KILLED);
        filter.addAction(Alarms.ALARM_SNOOZE_ACTION);
        filter.addAction(Alarms.ALARM_DISMISS_ACTION);
        // On O and later the three-argument form with RECEIVER_EXPORTED is used, and older
        // platforms take the two-argument call. onReceive below handles only the snooze and
        // dismiss actions; any other action is just logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // This runs last, after the receiver is registered, so a dismiss-action launch still goes
        // through full setup and the unregisterReceiver in onDestroy has a registration to remove.
        possiblyCancelAlarm(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        L.log("AlarmAlertFullScreen.onNewIntent() with currentAlarm=" + currentAlarm);
        // possiblyCancelAlarm returns true when the new intent was a dismiss and has already been
        // handled.
        if (!possiblyCancelAlarm(intent)) {
            if (currentAlarm != null) {
            	LstAlarm newAlarm = getAlarm(intent);
                // A new alarm has fired while we are still dealing with the current alarm.
                // Snooze the new alarm briefly.
                L.log("already dealing with alarm; " +
                		"auto-snoozing new alarm briefly id=" + newAlarm.id);
                // A snoozeMinutes of -1 makes snooze() reschedule the newcomer 5000 ms (5 s) ahead
                // and cancel its notification. It then returns before finish(), so the current
                // alarm keeps ringing.
                snooze(newAlarm, intent, -1, 5000);
            } else {
                // currentAlarm is not taken from the new intent here, so while it is null the
                // title falls back to "Wake Up!".
                setTitle();
            }
        }
    }

    private void updateLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);
        setContentView(inflater.inflate(R.layout.alarm_alert_layout, null));

        Button snoozeButton = findViewById(R.id.snooze);
        snoozeButton.requestFocus();
        snoozeButton.setOnClickListener(button -> snooze());
        Button dismissButton = findViewById(R.id.dismiss);
        dismissButton.setOnClickListener(button -> dismiss(false));

        // The ringtone starts as part of building the layout, so it plays even on a dismiss-action
        // launch until dismiss() stops it later in onCreate.
        playRingtone();
        setTitle();
    }

    private void setTitle() {
        L.log("in setTitle(), currentAlarm=" + currentAlarm);
        TextView tv1 = findViewById(R.id.alertTitle);
        tv1.setText("MarsClock Alarm");

        TextView tv2 = findViewById(R.id.alarmTime);
        // Without an alarm the time line shows "Wake Up!" and the rover image keeps whatever the
        // layout gave it.
        tv2.setText(currentAlarm != null ? currentAlarm.readable : "Wake Up!");

        ImageView iv = findViewById(R.id.roverHead);
        if (currentAlarm != null) {
            iv.setImageBitmap(currentAlarm.lst.getBitmap());
        }
    }

    /** Play the alarm sound. */
    private void playRingtone() {
        // Candidates are tried in getAlerts order, stopping at the first that prepares and starts.
        // If every one fails, the alarm stays silent and there is no further fallback.
        for (Uri ringtoneUri : getAlerts()) {
            if (ringtoneUri == null) {
                continue;
            }

            try {
                mediaPlayer.setDataSource(this, ringtoneUri);

                // The alarm stream makes the alarm volume apply, and looping keeps it ringing
                // until stop() is called.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
                break;
            } catch (IOException e) {
                L.logi("IOException while playing alarm: " + e.getMessage());
                e.printStackTrace();
                // reset() returns the player to its idle state, which setDataSource requires
                // before the next candidate can be tried. Only IOException is caught here.
                mediaPlayer.reset();
                continue;
            }
        }
    }

    private List<Uri> getAlerts() {
        List<Uri> alerts = new ArrayList<Uri>();

        // The user's chosen ringtone comes first, then the system default alarm, notification and
        // ringtone sounds as fallbacks; playRingtone skips null entries.
        alerts.add(Uri.parse(Preferences.getRingtone(this)));
        alerts.add(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        alerts.add(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        alerts.add(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        return alerts;
    }

	/** Ignore the back button. */
	@Override
	public void onBackPressed() {
	}

	/**
     * Snooze for 5 Mars minutes.
     */
    private void snooze() {
        // The sound stops before the null check, so a snooze with no current alarm silences it but
        // leaves the screen up.
        mediaPlayer.stop();
        if (currentAlarm == null) {
        	L.log("currentAlarm is null in snooze()");
            return;
        }
        // minutes only feeds the notification and toast text; the delay itself comes from
        // milliseconds.
        int minutes = 5;
        // 5 Mars minutes in milliseconds.
        int milliseconds = (int) Math.round(308247.375);
        // 308247.375 rounds to 308247 ms, about 5 min 8 s, which is 61649.475 ms per Mars minute.
        snooze(currentAlarm, getIntent(), minutes, milliseconds);
    }

    /**
     * Re-set the alarm: either snooze or re-cancel. A re-snooze will be equal
     * to and look just like a first-time snooze.
     *
     * @param snoozeMinutes 0 or less means no snooze; the alarm is only re-set and
     *                      the originating notification cancelled.
     * @param futureMilliseconds how far in the future to snooze.
     */
    private void snooze(LstAlarm alarm, Intent incomingOrOriginallyOutgoingIntent, int snoozeMinutes, int futureMilliseconds) {
        // For example, a snooze at currentTimeMillis 1,000,000 with 308247 ms gives a trigger time
        // of 1,308,247.
        long newTriggerTimeMillis = System.currentTimeMillis() + futureMilliseconds;
        // Each snooze takes a fresh id from Preferences. That id serves as the alarm intent's id,
        // the dismiss PendingIntent's request code and the notification id, so successive snoozes
        // do not overwrite one another.
        int snoozedAlarmId = Preferences.getNextSnoozeId(this);

        L.log("snoozedAlarmId=" + snoozedAlarmId);

        // Replace the currently-firing, now-defunct alarm or re-snoozed one.
        LstAndroidAlarms.setAlarm(this, LstAndroidAlarms.getAlarmIntent(this, alarm, snoozedAlarmId), newTriggerTimeMillis, false);

        // Zero or less means no notification, no stopService and no finish: the early return
        // leaves the activity and currentAlarm as they were.
        if (snoozeMinutes <= 0) {
            L.log("resnooze cancel id=" + getIdFromIntent(incomingOrOriginallyOutgoingIntent));
            // Cancel whatever notification triggered this alarm.
            int nid = getIdFromIntent(incomingOrOriginallyOutgoingIntent);
            Utils.getNotificationManager(this).cancel(nid);
            return;
        } else {
            String alarmTitle = "Snoozed MarsClock Alarm at " + alarm.readable;

            // The dismiss intent carries the new id and the alarm. Because content and delete
            // share one PendingIntent, tapping or clearing the notification reopens this activity
            // with the dismiss action, and dismiss() then cancels snoozedAlarmId.
            Intent dismissIntent = new Intent(this, AlarmAlertFullScreen.class);
            dismissIntent.setAction(Alarms.ALARM_DISMISS_ACTION);
            dismissIntent.putExtra(Alarms.ALARM_ID, snoozedAlarmId);
            dismissIntent.putExtra(LstAndroidAlarms.INTENT_ALARM, alarm);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, snoozedAlarmId, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
            String shortText = "Snoozed for " + snoozeMinutes + " Mars minutes";
            String longText = shortText + "; select to cancel";
            NotificationManager nm = Utils.getNotificationManager(this);
            Notification notification = Notifications.newNotificationCompatBuilder(this, alarmTitle, longText)
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(pendingIntent)
                    .setWhen(0).build();

            // Cancel the notification that was for the original, now-dead alarm (or previous re-snoozed alarm).
            int cancelThis = getIdFromIntent(incomingOrOriginallyOutgoingIntent);
            nm.cancel(cancelThis);
            // The intent's ALARM_ID extra may override alarm.id (as AlarmAlertFullScreenService
            // does), so both ids are cancelled. This line requires currentAlarm to be non-null.
            nm.cancel(currentAlarm.id);

            // Create a new notification for the re-snoozed alarm.
            nm.notify(snoozedAlarmId, notification);
            L.log("cancel " + cancelThis + " and " + currentAlarm.id + " new notify=" + snoozedAlarmId);

            L.log(shortText);
            Toast.makeText(this, shortText, Toast.LENGTH_LONG).show();

        }

        // Stop the alarm alert service.
        stopService(newAlarmAlertIntent());

        // Consider this alarm dead.
        currentAlarm = null;
        // finish() leads to onDestroy, which releases the player and unregisters the receiver.
        finish();
    }

    private void dismiss(boolean killed) {
        L.logi(killed ? "Alarm killed" : "Alarm dismissed by user");

        mediaPlayer.stop();

        L.log("dismiss currentAlarm=" + currentAlarm);
        // The id comes from the current intent, which possiblyCancelAlarm replaces first for
        // dismiss-action intents; with no ALARM_ID extra it is Integer.MIN_VALUE.
        int id = getIdFromIntent(getIntent());
        L.log("dismissing id=" + id);
        if (!killed && currentAlarm != null) {
            // Remove the dismissed alarm from the alarm list.
            LstAlarmList alarmList = new LstAlarmList();
            new LstAlarmDatabase(this, alarmList);
            // Matches are gathered first and removed in a second loop, so alarmList is not changed
            // while getAlarms() is being iterated. Every alarm with the matching id is removed,
            // duplicates included.
            List<LstAlarm> goners = new ArrayList<LstAlarm>();
            for (LstAlarm alarm : alarmList.getAlarms()) {
                if (id == alarm.id) {
                    goners.add(alarm);
                }
            }
            L.log("dismiss goners=" + goners);
            for (LstAlarm alarm : goners) {
                alarmList.remove(alarm);
            }
        }

        // A killed dismissal only stops the sound and finishes; the notification, the scheduled
        // alarm and the service are left alone.
        if (!killed) {
            NotificationManager nm = Utils.getNotificationManager(this);
            if (currentAlarm == null) {
            	L.log("dismiss() but currentAlarm is null");
            } else {
                // The notification and the scheduled alarm are cancelled under the same id,
                // matching how snooze() uses one id for its notification and its alarm intent.
                nm.cancel(id);
                LstAndroidAlarms.cancelAlarm(this, id);
            }

            stopService(newAlarmAlertIntent());
            currentAlarm = null;
        }
        finish();
    }

    /**
     * Get the alarm ID attached to the passed in intent, or Integer.MIN_VALUE if none.
     */
    private static int getIdFromIntent(Intent intent) {
    	int id;
        // MIN_VALUE marks a missing id. Callers do not check for it and pass it straight on to
        // cancel calls.
        if (intent.hasExtra(Alarms.ALARM_ID)) {
            id = intent.getIntExtra(Alarms.ALARM_ID, Integer.MIN_VALUE);
        } else {
        	id = Integer.MIN_VALUE;
        }
        return id;
    }

    private boolean possiblyCancelAlarm(Intent intent) {
        // Any other action, or none at all, leaves the intent unhandled and returns false.
        if (Utils.streq(Alarms.ALARM_DISMISS_ACTION, intent.getAction())) {
            L.log("dismissing in possiblyCancelAlarm()");
            // dismiss() reads the id of the alarm to dismiss from this intent.
            setIntent(intent);
            dismiss(false);
            return true;
        }
        return false;
    }

    private LstAlarm getAlarm(Intent intent) {
        Bundle extras = intent.getExtras();
        L.log("extras=" + extras);
        // Every extra is logged here, and getSerializable is used only for that log output.
        if (extras != null) {
            for (String key : extras.keySet()) {
                L.log("\tkey=" + key + " value=" + extras.getSerializable(key));
            }
        }
        if (extras == null) {
        	return null;
        }

        // On activity intents the alarm is stored as a Serializable LstAlarm, unlike the byte
        // array that AlarmReceiver and the service read. A missing key yields null.
        return (LstAlarm) extras.getSerializable(LstAndroidAlarms.INTENT_ALARM);
    }

    private Intent newAlarmAlertIntent() {
        Intent intent = new Intent(Alarms.ALARM_ALERT_ACTION);
        // The intent names the alert action rather than a class, and setting the package keeps it
        // within this app.
        intent.setPackage(getPackageName());
        return intent;
    }

    /**
     * The class is non-static so broadcasts drive this activity's own snooze() and dismiss(). It
     * is registered in onCreate and unregistered in onDestroy.
     */
    private class AlarmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.log("AAFS got action=" + action);
            if (Utils.streq(action, Alarms.ALARM_SNOOZE_ACTION)) {
                snooze();
            } else if (Utils.streq(action, Alarms.ALARM_DISMISS_ACTION)) {
            	L.log("dismissing in abr");
                dismiss(false);
            }
        }
    }
}
