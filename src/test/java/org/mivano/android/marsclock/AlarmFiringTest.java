/*
 * Robolectric tests that take one alarm from storage through an AlarmManager firing, the alert
 * service and the full-screen alert, then check snooze, dismiss, reinstall at boot, snooze-id
 * wrapping and the alarm's byte-array round trip. The helpers chain: store() saves an alarm,
 * fire() also sets and fires it and returns the service intent, startAlertService() runs that
 * service, and alert() opens the screen the service started. Each alert() call stores and fires a
 * fresh alarm and replaces the alarm field. setUp resets the snooze counter, so the first snooze
 * in each test gets id -1.
 */
package org.mivano.android.marsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivano.android.marsclock.lstx.Lst;
import org.mivano.android.marsclock.lstx.LstC;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmFiringTest {

    /**
     * The ringtone the preferences name; setUp registers it with ShadowMediaPlayer so it can be
     * prepared, and one test makes it throw instead.
     */
    private static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/7");
    /**
     * Snooze length in milliseconds that the snooze assertions expect; the same test pairs it with
     * the text "Snoozed for 5 Mars minutes".
     */
    private static final int SNOOZE_MILLIS = 308247;

    private Application context;
    /**
     * Set by each store() call; assertions compare its readable text with the notification and the
     * alert screen.
     */
    private LstAlarm alarm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // commit() writes synchronously, so both values are in place before any code reads them;
        // -1 is the first id that Preferences.getNextSnoozeId hands out.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("nextSnoozeIdPref", -1).putString("ringtonePref", RINGTONE.toString()).commit();
        // The host's media player plays only what it is told about.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RINGTONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Stores an alarm a sol from now, as the main screen does, without setting it in AlarmManager. */
    private LstAlarmList store() {
        final LstAlarmList alarms = new LstAlarmList();
        // Only built for its effect on the list: after alarms.add the tests find the alarm as a
        // row in alarms.db.
        new LstAlarmDatabase(context, alarms);
        final Lst curiosity = new LstC();
        // Id 0, at 06:30 on the sol after the current Curiosity sol and not repeating, so its
        // Earth time always lies in the future.
        alarm = new LstAlarm(0, curiosity, curiosity.getSol(System.currentTimeMillis()) + 1, 6, 30, false);
        alarms.add(alarm);
        return alarms;
    }

    /** Sets the alarm and lets AlarmManager fire it; returns the intent that starts the alert service. */
    private Intent fire() {
        final LstAlarmList alarms = store();
        new LstAndroidAlarms(context, alarms).resetAlarmsNow();
        // The stored alarm is the only live one, so index 0 picks it.
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(AlarmListTest.scheduled(context).get(0));
        // Runs the broadcast to the alarm receiver, which starts the alert service.
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the intent, so a later call returns the next service started.
        return shadowOf(context).getNextStartedService();
    }

    private ServiceController<AlarmAlertFullScreenService> startAlertService() {
        // Flags 0 and start id 1.
        return Robolectric.buildService(AlarmAlertFullScreenService.class, fire()).create().startCommand(0, 1);
    }

    private ActivityController<AlarmAlertFullScreen> alert() {
        startAlertService();
        // The service started the alert activity; its intent is popped and used to build the
        // screen.
        return Robolectric.buildActivity(AlarmAlertFullScreen.class, shadowOf(context).getNextStartedActivity()).setup();
    }

    private Notification notification(final int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Matches a live alarm by its PendingIntent request code; snoozes use their negative snooze
     * ids as request codes, and null means none is set.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduled(final int id) {
        for (ShadowAlarmManager.ScheduledAlarm scheduled : AlarmListTest.scheduled(context)) {
            if (shadowOf(scheduled.operation).getRequestCode() == id) {
                return scheduled;
            }
        }
        return null;
    }

    private void assertSnoozed(final int id, final long before, final long millis) {
        final long at = scheduled(id).triggerAtTime;
        // The trigger time must fall between when the snooze could first and last have been set,
        // plus the delay: with before 1000 and millis 5000 it lies in 6000 to now + 5000.
        assertTrue(at >= before + millis && at <= System.currentTimeMillis() + millis);
    }

    private static ShadowMediaPlayer player(final AlarmAlertFullScreen screen) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(screen, "mediaPlayer"));
    }

    @Test
    public void alarmBroadcastWakesNotifiesAndStartsTheAlert() {
        final ServiceController<AlarmAlertFullScreenService> service = startAlertService();

        // The service holds a wake lock while the alert starts.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("MarsClock Alarm at " + alarm.readable, notification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Select to cancel alarm", notification(0).extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification sends the dismiss action.
        final Intent tap = shadowOf(notification(0).contentIntent).getSavedIntent();
        assertEquals(Alarms.ALARM_DISMISS_ACTION, tap.getAction());
        assertEquals(AlarmAlertFullScreen.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // The service's foreground notification is separate from notification 0.
        final Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("MarsClock Alarm Fired", foreground.extras.getString(Notification.EXTRA_TITLE));
        // SystemClock.sleep advances Robolectric's clock; by 61 s later the lock must have been
        // released.
        SystemClock.sleep(61 * 1000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void alertScreenShowsTheAlarmAndRings() {
        final ActivityController<AlarmAlertFullScreen> controller = alert();
        final AlarmAlertFullScreen screen = controller.get();
        assertEquals("MarsClock Alarm", ((TextView) screen.findViewById(R.id.alertTitle)).getText());
        assertEquals(alarm.readable, ((TextView) screen.findViewById(R.id.alarmTime)).getText());
        assertNotNull(((ImageView) screen.findViewById(R.id.roverHead)).getDrawable());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(screen).getState());
        assertEquals(DataSource.toDataSource(context, RINGTONE), player(screen).getDataSource());

        // Back does not close the alert.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        controller.destroy();
        // Destroying the screen releases its player.
        assertEquals(ShadowMediaPlayer.State.END, player(screen).getState());
    }

    @Test
    public void ringtoneThatFailsFallsBackToTheDefaultAlarm() {
        // Preparing the chosen ringtone now throws; registering the default alarm sound lets the
        // fallback prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, RINGTONE), new IOException("gone"));
        final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, alarmSound), new ShadowMediaPlayer.MediaInfo(1000, 0));

        final AlarmAlertFullScreen screen = alert().get();
        assertEquals(DataSource.toDataSource(context, alarmSound), player(screen).getDataSource());
    }

    @Test
    public void snoozeSetsAnAlarmFiveMarsMinutesOn() {
        final AlarmAlertFullScreen screen = alert().get();
        final long before = System.currentTimeMillis();
        screen.findViewById(R.id.snooze).performClick();

        // First snooze of the test, so id -1 from setUp.
        assertSnoozed(-1, before, SNOOZE_MILLIS);
        assertEquals("Snoozed for 5 Mars minutes; select to cancel",
                notification(-1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Snoozed for 5 Mars minutes", ShadowToast.getTextOfLatestToast());
        // The snooze stops the alert service, checked by resolving the stopped intent to its
        // class.
        final Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(AlarmAlertFullScreenService.class.getName(),
                context.getPackageManager().resolveService(stopped, 0).serviceInfo.name);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void keysBroadcastsAndASecondAlarmSnoozeToo() {
        final ActivityController<AlarmAlertFullScreen> controller = alert();
        final AlarmAlertFullScreen screen = controller.get();
        long before = System.currentTimeMillis();
        // A second alarm while this one shows waits 5 s.
        controller.newIntent(new IntentWithAlarm(context, alarm).putExtra(Alarms.ALARM_ID, 3)
                .putExtra(LstAndroidAlarms.INTENT_ALARM, alarm));
        // The second alarm, id 3, is put off 5 s under snooze id -1 while the first screen stays
        // open.
        assertSnoozed(-1, before, 5000);
        assertFalse(screen.isFinishing());

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Key down alone sets nothing; the snooze waits for key up.
        assertNull(scheduled(-2));
        before = System.currentTimeMillis();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertSnoozed(-2, before, SNOOZE_MILLIS);
        assertTrue(screen.isFinishing());

        // A new alarm is stored and fired; the broadcast below snoozes it with the next id, -3.
        final AlarmAlertFullScreen next = alert().get();
        before = System.currentTimeMillis();
        context.sendBroadcast(new Intent(Alarms.ALARM_SNOOZE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertSnoozed(-3, before, SNOOZE_MILLIS);
        assertTrue(next.isFinishing());
    }

    @Test
    public void dismissForgetsTheAlarm() {
        final AlarmAlertFullScreen screen = alert().get();
        screen.findViewById(R.id.dismiss).performClick();

        // Dismiss deletes the row, cancels notification 0 and every live alarm, and stops the
        // service that was started with the alert action.
        assertTrue(AlarmListTest.rows(context).isEmpty());
        assertNull(notification(0));
        assertTrue(AlarmListTest.scheduled(context).isEmpty());
        assertEquals(Alarms.ALARM_ALERT_ACTION, shadowOf(context).getNextStoppedService().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dismissingASnoozedAlarmWhileAnotherShowsCancelsTheSnoozedOne() {
        final ActivityController<AlarmAlertFullScreen> controller = alert();
        controller.newIntent(new IntentWithAlarm(context, alarm).putExtra(Alarms.ALARM_ID, 3)
                .putExtra(LstAndroidAlarms.INTENT_ALARM, alarm));
        // Dismissing snooze id -1 cancels that snoozed alarm but keeps the stored alarm's row.
        controller.newIntent(new Intent(context, AlarmAlertFullScreen.class).setAction(Alarms.ALARM_DISMISS_ACTION)
                .putExtra(Alarms.ALARM_ID, -1).putExtra(LstAndroidAlarms.INTENT_ALARM, alarm));

        assertNull(scheduled(-1));
        assertEquals(1, AlarmListTest.rows(context).size());
    }

    @Test
    public void notificationTapAndDismissBroadcastDismissToo() {
        startAlertService();
        final Intent tap = shadowOf(notification(0).contentIntent).getSavedIntent();
        // The tapped intent finishes the screen at once and deletes the alarm.
        final AlarmAlertFullScreen tapped = Robolectric.buildActivity(AlarmAlertFullScreen.class, tap).setup().get();
        assertTrue(tapped.isFinishing());
        assertTrue(AlarmListTest.rows(context).isEmpty());

        final AlarmAlertFullScreen screen = alert().get();
        context.sendBroadcast(new Intent(Alarms.ALARM_DISMISS_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(AlarmListTest.rows(context).isEmpty());
    }

    @Test
    public void bootSetsTheStoredAlarmsAgain() {
        store();
        // store() does not touch AlarmManager, so nothing is set yet.
        assertTrue(AlarmListTest.scheduled(context).isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        final Intent start = shadowOf(context).getNextStartedService();
        assertEquals(InstallMarsAlarmsAtBootService.class.getName(), start.getComponent().getClassName());

        final ServiceController<InstallMarsAlarmsAtBootService> service =
                Robolectric.buildService(InstallMarsAlarmsAtBootService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(1, AlarmListTest.scheduled(context).size());
        assertEquals(alarm.getNextEarthTime().getTimeInMillis(), AlarmListTest.scheduled(context).get(0).triggerAtTime);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void snoozeIdsCountDownAndWrap() {
        assertEquals(-1, Preferences.getNextSnoozeId(context));
        assertEquals(-2, Preferences.getNextSnoozeId(context));
        // Ids count down from -1; after Integer.MIN_VALUE the next is -1 again, not an overflow to
        // Integer.MAX_VALUE.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("nextSnoozeIdPref", Integer.MIN_VALUE).commit();
        assertEquals(Integer.MIN_VALUE, Preferences.getNextSnoozeId(context));
        assertEquals(-1, Preferences.getNextSnoozeId(context));
    }

    @Test
    public void alarmSurvivesTheIntentsByteArray() {
        store();
        // The alarm travels as a byte-array extra; the copy must match field by field and give the
        // same next Earth time.
        final byte[] bytes = new IntentWithAlarm(context, alarm).getByteArrayExtra(LstAndroidAlarms.INTENT_ALARM);
        final LstAlarm copy = IntentWithAlarm.fromByteArray(bytes);
        assertEquals(List.of(alarm.id, alarm.sol, alarm.hh, alarm.mm, alarm.everySol, alarm.readable),
                List.of(copy.id, copy.sol, copy.hh, copy.mm, copy.everySol, copy.readable));
        assertEquals(alarm.getNextEarthTime(), copy.getNextEarthTime());
    }
}
