/*
 * Tests of the main screen: five Mars clocks that tick and fade the rover head by local hour, a
 * settings checkbox that hides one clock, and the About dialog. start() and tick() are shared with
 * AlarmListTest: the clock timer runs on a real thread, so tick() sleeps in real time before
 * running the main looper.
 */
package org.mivano.android.marsclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivano.android.marsclock.lstx.Lst;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MarsClockActivityTest {

    /**
     * setup() takes the activity to resumed; the tick fills the clock views.
     */
    static ActivityController<MarsClockActivity> start() {
        final ActivityController<MarsClockActivity> controller =
                Robolectric.buildActivity(MarsClockActivity.class).setup();
        tick();
        return controller;
    }

    /** Lets the clock timer, a real thread, post a tick, and runs it. */
    static void tick() {
        try {
            // Real time, so the timer thread can post.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Advances the looper clock 250 ms and runs the messages that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static String text(final MarsClockActivity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsFiveTickingMarsClocks() {
        final MarsClockActivity activity = start().get();
        assertEquals("Mars Clock", ((Toolbar) activity.findViewById(R.id.mars_clock_toolbar)).getTitle());
        assertTrue(text(activity, R.id.localView).length() > 0);
        final int[] views = {R.id.aView, R.id.bView, R.id.cView, R.id.iView, R.id.pView};
        final String letters = "ABCIP";
        final LinearLayout clocks = activity.findViewById(R.id.abcLayout);
        for (int i = 0; i < views.length; i++) {
            final String time = text(activity, views[i]);
            // Each clock reads "L<letter> <signed four-digit sol> T hh:mm:ss".
            assertTrue(time, time.matches("L" + letters.charAt(i) + " [+-]\\d{4} T \\d\\d:\\d\\d:\\d\\d"));
            assertSame(clocks, activity.findViewById(views[i]).getParent());
        }
        assertEquals(" Spirit Rover", text(activity, R.id.aLabel));
        // The head is brightest at local noon.
        final int hh = Lst.getInstances()[0].getHh(System.currentTimeMillis());
        // Alpha drops 14 per hour from noon: hour 12 gives 255, hour 18 gives 171, hour 0 gives
        // 87.
        assertEquals(255 - Math.abs(hh - 12) * 14, ((ImageView) activity.findViewById(R.id.aHead)).getDrawable().getAlpha());
    }

    @Test
    public void uncheckingAClockInSettingsHidesIt() {
        final ActivityController<MarsClockActivity> main = start();
        final TextView curiosity = main.get().findViewById(R.id.cView);
        shadowOf(main.get()).clickMenuItem(R.id.settings);
        final Intent settingsIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MarsClockPreferenceActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Paused while settings are open; resume and a tick pick up the changed preference.
        main.pause();

        final PreferenceActivity settings =
                Robolectric.buildActivity(MarsClockPreferenceActivity.class, settingsIntent).setup().get();
        // The third row is "Show Curiosity".
        settings.getListView().performItemClick(null, 2, 2);
        settings.finish();

        main.resume();
        tick();
        assertNull(curiosity.getParent());
        // With Curiosity's view removed, 8 children are left.
        assertEquals(8, ((LinearLayout) main.get().findViewById(R.id.abcLayout)).getChildCount());

        // Preferences keeps the last value it read: check the box again for the other tests.
        settings.getListView().performItemClick(null, 2, 2);
        // Reading the value updates the one Preferences keeps.
        Preferences.isShowLstC(settings);
    }

    @Test
    public void aboutOpensItsDialog() {
        final MarsClockActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.about);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("About Mars Time", shadowOf(dialog).getTitle());
    }
}
