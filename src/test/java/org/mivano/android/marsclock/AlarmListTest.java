/*
 * Tests of the main screen's alarm list: adding through the picker dialog, editing, removing after
 * a confirmation, rejected input, persistence across a restart, and rules of LstAlarmList,
 * LstAlarmDatabase and LstAlarm used directly. Each UI action is followed by
 * MarsClockActivityTest.tick(), so the clock thread's posted ticks run before the asserts. The
 * static scheduled and rows helpers, shared with AlarmFiringTest, read the shadow AlarmManager and
 * alarms.db directly rather than through the app.
 */
package org.mivano.android.marsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivano.android.marsclock.lstx.Lst;
import org.mivano.android.marsclock.lstx.LstC;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    private Context context;
    private MarsClockActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // What a user grants in the system settings.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private Dialog picker() {
        // The picker is the latest dialog; tests go on reading it after OK closes it.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The tick after each click lets the posted work, and a clock tick, run.
     */
    private void click(final Dialog dialog, final int id) {
        dialog.findViewById(id).performClick();
        MarsClockActivityTest.tick();
    }

    private void openAdd() {
        activity.findViewById(R.id.addAlarmButton).performClick();
        MarsClockActivityTest.tick();
    }

    /** Opens the picker from "Add alarm", moves it one sol on, and presses OK. */
    private void addAlarmOneSolOn() {
        openAdd();
        click(picker(), R.id.solPlus);
        click(picker(), R.id.okayButton);
    }

    /**
     * Android drops an alarm whose PendingIntent is cancelled; Robolectric keeps it listed, so
     * only the live ones count.
     */
    static List<ShadowAlarmManager.ScheduledAlarm> scheduled(final Context context) {
        // Keeps only alarms whose PendingIntent is not cancelled, in the order the shadow lists
        // them.
        final List<ShadowAlarmManager.ScheduledAlarm> live = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (!shadowOf(alarm.operation).isCanceled()) {
                live.add(alarm);
            }
        }
        return live;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return scheduled(context);
    }

    private List<String> rows() {
        return rows(context);
    }

    /**
     * Each row reads "id lst sol hh:mm everySol", as in "0 C 5000 12:30 0"; the numbers are not
     * padded, so 06:05 shows as 6:5.
     */
    static List<String> rows(final Context context) {
        final List<String> rows = new ArrayList<>();
        // Read-only, straight from the file, so it shows what was written rather than the app's
        // list.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("alarms.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        final Cursor cursor = db.rawQuery("SELECT id, lst, sol, hh, mm, everySol FROM alarms", null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getInt(2) + " "
                    + cursor.getInt(3) + ":" + cursor.getInt(4) + " " + cursor.getInt(5));
        }
        cursor.close();
        db.close();
        return rows;
    }

    private ListView list() {
        return activity.findViewById(R.id.alarmListView);
    }

    private int field(final int id) {
        // Blank text makes parseInt throw NumberFormatException.
        return Integer.parseInt(((TextView) picker().findViewById(id)).getText().toString());
    }

    @Test
    public void addAlarm() {
        activity = MarsClockActivityTest.start().get();
        ((ShadowActivityManager) shadowOf(context.getSystemService(ActivityManager.class))).setBackgroundRestricted(true);
        // The first clock instance; a new alarm is expected to use it and be stored as "A".
        final Lst spirit = Lst.getInstances()[0];
        openAdd();
        click(picker(), R.id.solPlus);
        final int sol = field(R.id.solText);
        final int hh = field(R.id.hhText);
        final int mm = field(R.id.mmText);
        // solPlus moves the picker from the current sol to the next.
        assertEquals(spirit.getSol(System.currentTimeMillis()) + 1, sol);
        click(picker(), R.id.okayButton);

        assertEquals("Created alarm", ShadowToast.getTextOfLatestToast());
        // The first alarm gets id 0 and is not every-sol.
        assertEquals(List.of("0 A " + sol + " " + hh + ":" + mm + " 0"), rows());
        assertEquals(1, list().getAdapter().getCount());
        final TextView row = (TextView) list().getAdapter().getView(0, null, list());
        assertTrue(row.getText().toString().startsWith(spirit.format(sol, hh, mm, false)));

        final ShadowAlarmManager.ScheduledAlarm alarm = scheduled().get(0);
        // The alarm fires at the Earth time of the picked sol and time.
        assertEquals(spirit.toCalendar(sol, hh, mm).getTimeInMillis(), alarm.triggerAtTime);
        final Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The PendingIntent carries the alarm for AlarmReceiver as a byte array.
        assertEquals(0, IntentWithAlarm.fromByteArray(fired.getByteArrayExtra(LstAndroidAlarms.INTENT_ALARM)).id);

        // The overlay and battery prompts, neither granted yet.
        int prompts = 0;
        // Counts the permission prompts by their title; two are expected.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Need Android Permission".equals(shadowOf((AlertDialog) dialog).getTitle())) {
                prompts++;
            }
        }
        assertEquals(2, prompts);
    }

    private void assertNoAlarms() {
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(rows().isEmpty());
        assertTrue(scheduled().isEmpty());
    }

    private void tapRow(final int position) {
        list().getChildAt(position).performClick();
        MarsClockActivityTest.tick();
    }

    @Test
    public void blankOrOutOfRangeTimeOrCancelCreatesNothing() {
        activity = MarsClockActivityTest.start().get();
        // With overlays allowed and no background restriction, only the picker dialog should show.
        ShadowSettings.setCanDrawOverlays(true);

        openAdd();
        ((EditText) picker().findViewById(R.id.hhText)).setText("");
        click(picker(), R.id.okayButton);
        assertFalse(picker().isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        openAdd();
        ((EditText) picker().findViewById(R.id.hhText)).setText("24");
        click(picker(), R.id.okayButton);
        openAdd();
        ((EditText) picker().findViewById(R.id.solText)).setText("");
        click(picker(), R.id.okayButton);
        // None of the three rejected tries showed a toast.
        assertEquals(0, ShadowToast.shownToastCount());

        openAdd();
        click(picker(), R.id.cancelButton);
        // Cancel shows a toast but stores nothing.
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
        assertNoAlarms();
    }

    @Test
    public void editAlarm() {
        activity = MarsClockActivityTest.start().get();
        addAlarmOneSolOn();
        final LstAlarm old = (LstAlarm) list().getAdapter().getItem(0);
        // Moves an unsaved picker one sol on and cancels, to show that editing reloads the alarm's
        // own values.
        openAdd();
        click(picker(), R.id.solPlus);
        click(picker(), R.id.cancelButton);
        tapRow(0);

        // The picker shows the alarm, not what was last typed.
        assertEquals(String.valueOf(old.sol), ((TextView) picker().findViewById(R.id.solText)).getText().toString());
        assertEquals("Editing Alarm For " + old.readable, ((TextView) picker().findViewById(R.id.editingTextView)).getText());
        assertEquals("Reset Time", ((Button) picker().findViewById(R.id.resetButton)).getText());
        // Remove is enabled only when editing; here it must be.
        assertTrue(picker().findViewById(R.id.removeButton).isEnabled());
        click(picker(), R.id.mmPlus);
        click(picker(), R.id.okayButton);

        assertEquals("Modified alarm", ShadowToast.getTextOfLatestToast());
        // Minutes wrap at 60, so 59 plus one gives 0.
        final int mm = (old.mm + 1) % 60;
        // The edited alarm is stored under id 1 and, below, set with request code 1.
        assertEquals(List.of("1 A " + old.sol + " " + old.hh + ":" + mm + " 0"), rows());
        assertEquals(1, scheduled().size());
        assertEquals(old.lst.toCalendar(old.sol, old.hh, mm).getTimeInMillis(), scheduled().get(0).triggerAtTime);
        assertEquals(1, shadowOf(scheduled().get(0).operation).getRequestCode());
    }

    @Test
    public void removeAlarmAfterConfirming() {
        activity = MarsClockActivityTest.start().get();
        addAlarmOneSolOn();

        tapRow(0);
        final Dialog picker = picker();
        click(picker, R.id.removeButton);
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Alarm", shadowOf(confirm).getTitle());
        // The negative button keeps the alarm.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MarsClockActivityTest.tick();
        assertEquals(1, rows().size());

        click(picker, R.id.removeButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MarsClockActivityTest.tick();
        assertEquals("Removed alarm", ShadowToast.getTextOfLatestToast());
        assertNoAlarms();
    }

    @Test
    public void alarmsPersistPastOnesExpireEverySolOnesRollOn() {
        activity = MarsClockActivityTest.start().get();
        addAlarmOneSolOn();
        // One sol back: a one-shot alarm in the past, swept at the next tick.
        openAdd();
        // The picker still shows the last sol chosen, one on, so two steps back is one sol before
        // the current one.
        click(picker(), R.id.solMinus);
        click(picker(), R.id.solMinus);
        click(picker(), R.id.okayButton);
        // The same time every sol stays, on its next Earth time.
        openAdd();
        // Same sol and time with every-sol checked.
        click(picker(), R.id.everySolCheckBox);
        click(picker(), R.id.okayButton);
        MarsClockActivityTest.tick();

        assertEquals(2, rows().size());
        // A new activity reads the alarms back from the database.
        activity = MarsClockActivityTest.start().get();
        assertEquals(2, list().getAdapter().getCount());
        final LstAlarm everySol = (LstAlarm) list().getAdapter().getItem(
                ((LstAlarm) list().getAdapter().getItem(0)).everySol ? 0 : 1);
        assertTrue(everySol.everySol);
        final long next = everySol.getNextEarthTime().getTimeInMillis();
        assertTrue(next > System.currentTimeMillis());
        assertTrue(next < System.currentTimeMillis() + Lst.MARS_DAY_MILLIS);
        // The one-shot alarm has interval 0 and the every-sol one repeats each sol, so the sum is
        // one Mars day.
        final long interval = scheduled().get(0).interval + scheduled().get(1).interval;
        assertEquals(Lst.MARS_DAY_MILLIS, interval);
    }

    @Test
    public void databaseHandsOutTheSmallestUnusedId() {
        final LstAlarmList alarms = new LstAlarmList();
        final LstAlarmDatabase db = new LstAlarmDatabase(context, alarms);
        final Lst curiosity = new LstC();
        final List<LstAlarm> added = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // getNextId is called before each add, so the ids come out 0, 1 and 2.
            added.add(new LstAlarm(db.getNextId(), curiosity, 5000, 12, i, false));
            alarms.add(added.get(i));
        }
        assertEquals(3, db.getNextId());
        alarms.remove(added.get(1));
        // Removing id 1 frees it, and it is smaller than 3.
        assertEquals(1, db.getNextId());
    }

    @Test
    public void alarmsAreStoredWithAsciiDigitsInAnyLocale() {
        final Locale locale = Locale.getDefault();
        // Persian formats digits with non-ASCII characters by default; the row must still hold
        // ASCII digits.
        Locale.setDefault(new Locale("fa"));
        try {
            final LstAlarmList alarms = new LstAlarmList();
            new LstAlarmDatabase(context, alarms);
            alarms.add(new LstAlarm(0, new LstC(), 5000, 12, 30, false));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(List.of("0 C 5000 12:30 0"), rows());
    }

    @Test
    public void sweepDropsOneShotAlarmsOneSecondPast() {
        final LstAlarmList alarms = new LstAlarmList();
        final Lst curiosity = new LstC();
        // Sol 100 is far in the past, so the one-shot's time has passed and the every-sol alarm
        // rolls forward.
        final LstAlarm once = new LstAlarm(0, curiosity, 100, 6, 30, false);
        final LstAlarm everySol = new LstAlarm(1, curiosity, 100, 6, 30, true);
        alarms.add(once);
        alarms.add(everySol);
        final long at = once.getNextEarthTime().getTimeInMillis();
        // 999 ms past its time the one-shot stays; at 1000 ms it is dropped.
        alarms.sweep(at + 999);
        assertEquals(2, alarms.getAlarms().size());
        alarms.sweep(at + 1000);
        assertEquals(List.of(everySol), alarms.getAlarms());
    }

    @Test
    public void everySolAlarmRollsOnByMarsDays() {
        final Lst curiosity = new LstC();
        final long first = curiosity.toCalendar(100, 6, 30).getTimeInMillis();
        final long next = new LstAlarm(0, curiosity, 100, 6, 30, true).getNextEarthTime().getTimeInMillis();
        final long now = System.currentTimeMillis();
        // The next time is within one sol from now and a whole number of sols after the first.
        assertTrue(next >= now && next < now + Lst.MARS_DAY_MILLIS);
        assertEquals(0, (next - first) % Lst.MARS_DAY_MILLIS);
        // A one-shot alarm keeps its original time, even in the past.
        assertEquals(first, new LstAlarm(0, curiosity, 100, 6, 30, false).getNextEarthTime().getTimeInMillis());
    }
}
