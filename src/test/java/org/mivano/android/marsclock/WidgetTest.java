/*
 * Robolectric tests that drive MarsClockWidget the way the home screen does, by sending broadcasts
 * straight to the provider, placing widgets through the shadow AppWidgetManager and picking a
 * mission in MarsClockWidgetConfigureActivity. Every broadcast is followed by idling the main
 * looper, so receivers have run before a test asserts on the widget's text, its saved mission or
 * the shadow AlarmManager's queue. The tests cover configuring a widget, the repeating tick alarm,
 * screen off and on, disabling the provider, deleting a widget, and a configure intent with no
 * widget id.
 */
package org.mivano.android.marsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivano.android.marsclock.lstx.Lst;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application context;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Grants exact-alarm permission in the shadow so that the app's scheduling is not refused
        // before the alarm queue is checked.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The home screen enables the provider when its first widget is placed.
        toProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    }

    private void broadcast(final Intent intent) {
        context.sendBroadcast(intent);
        // Sending only queues the broadcast; idling the main looper runs the receivers before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the home screen sends them: to the provider itself. */
    private void toProvider(final Intent intent) {
        broadcast(intent.setComponent(new ComponentName(context, MarsClockWidget.class)));
    }

    private TextView widgetText(final int id) {
        return widgets.getViewFor(id).findViewById(R.id.mars_clock_widget_text);
    }

    private Activity configure(final int id, final String rover) {
        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        final Activity activity = Robolectric.buildActivity(MarsClockWidgetConfigureActivity.class, intent).setup().get();
        // The radio buttons are reached through the parent of one known button, and the test
        // requires exactly one button per Lst instance.
        final RadioGroup group = (RadioGroup) activity.findViewById(R.id.mars_clock_widget_rover_radio).getParent();
        assertEquals(Lst.getInstances().length, group.getChildCount());
        for (int i = 0; i < group.getChildCount(); i++) {
            final RadioButton radio = (RadioButton) group.getChildAt(i);
            // Buttons are matched by their visible label; if no label matches, nothing is clicked
            // and the mission the activity preselected stays.
            if (radio.getText().toString().equals(rover)) {
                radio.performClick();
            }
        }
        activity.findViewById(R.id.add_button).performClick();
        return activity;
    }

    @Test
    public void configureChoosesTheWidgetsMission() {
        final int id = widgets.createWidget(MarsClockWidget.class, R.layout.mars_clock_widget);
        final Activity activity = configure(id, "InSight Lander");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        assertTrue(widgetText(id).getText().toString().startsWith("LI "));
        // The text colour must equal the colour of the fourth Lst instance, which this test pairs
        // with the chosen label.
        assertEquals(Lst.getInstances()[3].getColor(), widgetText(id).getCurrentTextColor());
    }

    @Test
    public void widgetTicksOpensTheClockAndFollowsTheScreen() {
        final int id = widgets.createWidget(MarsClockWidget.class, R.layout.mars_clock_widget);
        // No saved setting: the first mission.
        assertTrue(widgetText(id).getText().toString().matches("LA [+-]\\d{4} T \\d\\d:\\d\\d:\\d\\d"));
        // Tapping the text must start MarsClockActivity.
        widgetText(id).performClick();
        assertEquals(MarsClockActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        final long before = System.currentTimeMillis();
        toProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        final ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, tick.type);
        // The tick must fall 5137 ms after some instant between just before the update was sent
        // and this check.
        assertTrue(tick.triggerAtTime >= before + 5137 && tick.triggerAtTime <= System.currentTimeMillis() + 5137);
        // Clearing the text first means that the assertion below can only pass if firing the alarm
        // redrew the widget.
        widgetText(id).setText("");
        alarms.fireAlarm(tick);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(widgetText(id).getText().toString().startsWith("LA "));
        // Exactly one pending alarm after the tick shows that the chain carries on without piling
        // up alarms.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The screen on and off broadcasts sent next are expected to change the alarms only after
        // this service has been created.
        Robolectric.buildService(MarsClockWidgetScreenService.class).create();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void disabledChainStaysStoppedAndDeletedWidgetForgetsItsMission() {
        final int id = widgets.createWidget(MarsClockWidget.class, R.layout.mars_clock_widget);
        configure(id, "Curiosity Rover");
        toProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Deleting the widget drops its saved mission, so loading it again gives the default
        // mission.
        assertEquals("Spirit Rover", MarsClockWidgetConfigureActivity.loadPrefs(context, id).rover);

        toProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // The update schedules a tick, and disabling the provider must remove it.
        toProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A later update must not restart the chain once the provider is disabled.
        toProvider(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void configureWithoutAWidgetIdCancels() {
        // Without EXTRA_APPWIDGET_ID the activity must finish and report cancelled as soon as it
        // is set up.
        final Activity activity = Robolectric.buildActivity(MarsClockWidgetConfigureActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
