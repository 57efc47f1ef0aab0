/*
 * Runs the main clock screen. onCreate wires up five Lst clock rows (A, B, C, I, P), each with a
 * label, a time text and a head image. A java.util.Timer fires every 200 ms and posts
 * updateEverything to the UI thread, which refreshes each time, fades each head by its hour and
 * sweeps the alarm list. The timer runs only between onResume and onPause. One alarm list is
 * shared by the picker dialog, the list adapter and the alarm database, and the picker's listener
 * turns a chosen time into a new LstAlarm that replaces the alarm being edited.
 */
package org.mivano.android.marsclock;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.mivano.android.marsclock.lstx.Lst;
import org.mivano.android.marsclock.lstx.LstA;
import org.mivano.android.marsclock.lstx.LstB;
import org.mivano.android.marsclock.lstx.LstC;
import org.mivano.android.marsclock.lstx.LstI;
import org.mivano.android.marsclock.lstx.LstP;
import org.mivano.android.marsclock.util.L;

public class MarsClockActivity extends AppCompatActivity
{
	/**
	 * Scroll container that onResume pushes back to the top-left corner.
	 */
	private ScrollView upperLayout;
	/**
	 * Parent that relayout empties and then refills with the row layout and time view pairs.
	 */
	private LinearLayout abcLayout;
	private LinearLayout aLayout;
	private TextView aView;
	private LinearLayout bLayout;
	private TextView bView;
	private LinearLayout cLayout;
	private TextView cView;
	private LinearLayout iLayout;
	private TextView iView;
	private LinearLayout pLayout;
	private TextView pView;
	/**
	 * Non-null only while a timer is scheduled; startTimer and stopTimer keep it that way.
	 */
	private Timer timer;
	/**
	 * Posts the UI update to the main-thread handler. It is set in onCreate, so startTimer does
	 * nothing if called before then.
	 */
	private Runnable timerTaskRunnable;
	private ListView alarmListView;
	private LstAlarmAdapter alarmListAdapter;
	private LstAlarmDatabase alarmDb;
	/**
	 * One picker dialog serves both adding and editing; its editing alarm says which mode it is
	 * in.
	 */
	private LstPickerDialog lstPicker;
	private EarthTimeDialog earthCalculator;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		L.log("STARTED");
		setContentView(R.layout.activity_mars_clock);
		setSupportActionBar(findViewById(R.id.mars_clock_toolbar));
		setTitle("Mars Clock");

		// The alarm list must exist before the picker, adapter and database are built, because
		// each of them is handed this same instance.
		alarms = new LstAlarmList();
		lstPicker = createLstPickerDialog();
		earthCalculator = new EarthTimeDialog(this);

		final LinearLayout mainLayout = findViewById(R.id.mainLayout);
		upperLayout = findViewById(R.id.upperLayout);
		final LinearLayout layout = findViewById(R.id.layout);
		aLayout = findViewById(R.id.aLayout);
		bLayout = findViewById(R.id.bLayout);
		cLayout = findViewById(R.id.cLayout);
		iLayout = findViewById(R.id.iLayout);
		pLayout = findViewById(R.id.pLayout);

		// Each row's labels, time text and head image come from its own Lst. These instances are
		// captured by the update runnable below.
		final Lst aLst = new LstA();
		final Lst bLst = new LstB();
		final Lst cLst = new LstC();
		final Lst iLst = new LstI();
		final Lst pLst = new LstP();

		final TextView localView = findViewById(R.id.localView);

		final TextView aLabel = findViewById(R.id.aLabel);
		aView = findViewById(R.id.aView);
		final TextView bLabel = findViewById(R.id.bLabel);
		bView = findViewById(R.id.bView);
		final TextView cLabel = findViewById(R.id.cLabel);
		cView = findViewById(R.id.cView);
		final TextView iLabel = findViewById(R.id.iLabel);
		iView = findViewById(R.id.iView);
		final TextView pLabel = findViewById(R.id.pLabel);
		pView = findViewById(R.id.pView);

		aLst.configureView(aLabel);
		aLst.configureView(aView);
		bLst.configureView(bLabel);
		bLst.configureView(bView);
		cLst.configureView(cLabel);
		cLst.configureView(cView);
		iLst.configureView(iLabel);
		iLst.configureView(iView);
		pLst.configureView(pLabel);
		pLst.configureView(pView);

		final ImageView aHead = findViewById(R.id.aHead);
		aHead.setImageBitmap(aLst.getBitmap());
		final ImageView bHead = findViewById(R.id.bHead);
		bHead.setImageBitmap(bLst.getBitmap());
		final ImageView cHead = findViewById(R.id.cHead);
		cHead.setImageBitmap(cLst.getBitmap());
		final ImageView iHead = findViewById(R.id.iHead);
		iHead.setImageBitmap(iLst.getBitmap());
		final ImageView pHead = findViewById(R.id.pHead);
		pHead.setImageBitmap(pLst.getBitmap());

		// abcLayout must be assigned before relayout, which moves the row views in and out of it.
		abcLayout = findViewById(R.id.abcLayout);
		relayout();

		aLabel.setText(" " + aLst.getLabel());
		bLabel.setText(" " + bLst.getLabel());
		cLabel.setText(" " + cLst.getLabel());
		iLabel.setText(" " + iLst.getLabel());
		pLabel.setText(" " + pLst.getLabel());

		// The Handler is created here on the UI thread. Timer ticks run on the timer's background
		// thread and only post to it, so every view change in updateEverything happens on the UI
		// thread, as Android requires.
		final Runnable runnable = () -> updateEverything(localView, aLst, aHead, bLst, bHead, cLst, cHead, iLst, iHead, pLst, pHead);
		final Handler handler = new Handler();
		timerTaskRunnable = () -> handler.post(runnable);
		// Starts ticking at once. onResume calls startTimer again, which first cancels this timer,
		// so only one timer runs.
		startTimer();

		addAlarmButton(layout);
		alarmListView = findViewById(R.id.alarmListView);
		alarmListAdapter = new LstAlarmAdapter(this, alarmListView, alarms, lstPicker);
		alarmListView.setAdapter(alarmListAdapter);

		alarmDb = new LstAlarmDatabase(this, alarms);
		new LstAndroidAlarms(this, alarms);

		startService(new Intent(this, MarsClockWidgetScreenService.class));
	}

	private static void exitApp(final View finished)
	{
		System.exit(0);
	}

	@SuppressWarnings("UnusedParameters")
	private void clearAlarms(final View finished)
	{
		alarms.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == R.id.about) {
			UiUtils.showSimpleAlertDialog(this, "About Mars Time",
					"<p><font size='+1'>Mars time is complicated, but I promise you're smart enough to understand it. :-) Let's start with a few basic concepts.<p>"
							+ "<b>Martian Days: Just a Bit Longer Than Earth's</b><br/>"
							+ "The Martian day is a little bit longer than Earth's -- it's almost 24 hours and 40 minutes. So every Mars landed mission can be thought of as having a clock that's just like an Earth clock, "
							+ "only it ticks a little more slowly -- taking just a little bit longer (24 <i>Earth</i> hours and 40 <i>Earth</i> minutes) to count off its 24 <i>Mars</i> hours.<p>"

							+ "<b>Martian Days Are Called <i>Sols</i></b><br/>"
							+ "So that we don't confuse them with Earth days, Martian days are called \"sols.\" Some missions start counting at sol 0 on the day they land, while others start counting at 1, but "
							+ "they all add one to the sol number every time 24 Mars hours pass by.<p>(There aren't 365 Martian days in a Mars year, though. There are about 669. That part doesn't work the way you might "
							+ "expect it to. But it's OK: we really only count Mars <i>days</i> (sols) anyway, not Mars <i>years</i>.)<p>"

							+ "<b>Each Mission Gets Its Own Time Zone</b><br/>"
							+ "Just like on Earth, there are different time zones. But Mars has so few inhabitants that every rover or lander gets <i>its own</i> time zone, "
							+ "custom-made for where it landed. Noon is whenever the sun is overhead right there.<p>"

							+ "<p>Slightly adjusting a practice used on the real missions, we'll distinguish the time zones with a two-letter code at the start -- "
							+ "for historical reasons, using \"LA\" for Spirit, for example. "

							+ "<p><b>Putting It All Together</b><br/>"
							+ "So if it's noon for Spirit on sol number 1234 -- the sun is directly overhead, 1234 Mars days into her surface mission -- her Mars time will be "
							+ "<b>LA&nbsp;+1234&nbsp;T&nbsp;12:00:00</b>.<p>"

							+ "The sol number can also be negative if the mission hasn't landed yet. If the mission will land in a little more than a week, its Mars time might look like "
							+ "<b>LX&nbsp;-0007&nbsp;T&nbsp;11:22:33</b> or something. And it will seem to count backward until midnight on landing day.<p>"

							+ "And now you understand the basics of Mars time! See, I told you you were smart enough. :-)<p>"

							+ "<b>What Mars Time is <i>Not</i></b><br/>"
							+ "Now that you understand Mars time, you can see that this is not a <i>mission elapsed time counter</i> -- it isn't LX&nbsp;0000&nbsp;T&nbsp;00:00:00 "
							+ "at the moment of landing, unless you happen to land at midnight, which you don't. You'll be more likely to land at something like 3PM local time, "
							+ "which means you'll land at something like LX&nbsp;0000&nbsp;T&nbsp;<b>15</b>:00:00 instead.<p>"

							+ "<b>Bonus Fun Fact</b><br/>"
							+ "\"Sol\" was a Roman god of the sun, and is sometimes used as a name for Earth's (and Mars's) sun. That's why it's an appropriate name for a day definition based "
							+ "on the local position of the sun -- literal Sun-days, when you think about it!<p>We pronounce it to rhyme with \"call,\" not with \"sole.\" (Think \"Better Call Sol.\" ;-)</font>"
			);
			return true;
		} else if (itemId == R.id.settings) {
			startActivity(new Intent(getBaseContext(), MarsClockPreferenceActivity.class));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		L.log("onPause()");
		// Stopping here means no row updates or alarm sweeps run from this screen while it is out
		// of the foreground.
		stopTimer();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		L.log("onResume()");
		relayout(); // because we might have changed our list of visible clocks
		alarmListAdapter.alarmsMightHaveChanged(); // we might have changed our alarm state/appearance while we weren't paying attention
		super.onResume();
		// Runs after relayout, so the first tick fills the rows that are now shown.
		startTimer();

		// Keep forcing the scroll position to the top-left corner until the
		// view has been laid out and sits there for at least one iteration.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				upperLayout.scrollTo(0, 0);
				if(upperLayout.getScrollY() > 0 || upperLayout.getHeight() == 0)
					handler.post(this); // too far away from top-left corner, keep waiting
			}});
	}

	/**
	 * Cancels any running timer first, then schedules a task with no delay and a 200 ms period.
	 * For example, a resume at t=0 shows fresh times at 0, 200 and 400 ms.
	 */
	private void startTimer()
	{
		if (timerTaskRunnable == null)
		{
			L.log("timerTaskRunnable == null; doing nothing");
			return;
		}
		L.log("starting timer");
		if (timer != null)
		{
			stopTimer();
		}
		timer = new Timer();
		final TimerTask timerTask = new TimerTask()
		{

			@Override
			public void run()
			{
				timerTaskRunnable.run();
			}
		};
		timer.schedule(timerTask, 0, 200);
	}

	/**
	 * Timer.cancel drops pending ticks. Clearing the field lets startTimer tell that nothing is
	 * running; calling this when already stopped only logs.
	 */
	private void stopTimer()
	{
		L.log("stopping timer");
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	/**
	 * Reads the clock once into currentMillis, so all five rows, their head fades and the alarm
	 * sweep use the same instant; the local Date text is taken separately. Each head's opacity
	 * follows its own Lst's hour through getAlpha.
	 */
	private void updateEverything(final TextView lView, final Lst aLst, final ImageView aHead, final Lst bLst, final ImageView bHead, final Lst cLst, final ImageView cHead,
			final Lst iLst, final ImageView iHead, final Lst pLst, final ImageView pHead)
	{
		lView.setText(new Date().toString());

		final long currentMillis = System.currentTimeMillis();
		aView.setText(aLst.getTime(currentMillis));
		bView.setText(bLst.getTime(currentMillis));
		cView.setText(cLst.getTime(currentMillis));
		iView.setText(iLst.getTime(currentMillis));
		pView.setText(pLst.getTime(currentMillis));

		final int aAlpha = getAlpha(aLst.getHh(currentMillis));
		final int bAlpha = getAlpha(bLst.getHh(currentMillis));
		final int cAlpha = getAlpha(cLst.getHh(currentMillis));
		final int iAlpha = getAlpha(iLst.getHh(currentMillis));
		final int pAlpha = getAlpha(pLst.getHh(currentMillis));

		aHead.getDrawable().setAlpha(aAlpha);
		bHead.getDrawable().setAlpha(bAlpha);
		cHead.getDrawable().setAlpha(cAlpha);
		iHead.getDrawable().setAlpha(iAlpha);
		pHead.getDrawable().setAlpha(pAlpha);

		alarms.sweep(currentMillis);
	}

	/**
	 * Removes every row pair, then adds back the pairs enabled in Preferences in the fixed order
	 * A, B, C, I, P. The order therefore never depends on which rows were shown before, and no
	 * view is added to abcLayout while it is still inside it.
	 */
	private void relayout()
	{
		abcLayout.removeView(aLayout);
		abcLayout.removeView(aView);

		abcLayout.removeView(bLayout);
		abcLayout.removeView(bView);

		abcLayout.removeView(cLayout);
		abcLayout.removeView(cView);

		abcLayout.removeView(iLayout);
		abcLayout.removeView(iView);

		abcLayout.removeView(pLayout);
		abcLayout.removeView(pView);

		if (Preferences.isShowLstA(this))
		{
			abcLayout.addView(aLayout);
			abcLayout.addView(aView);
		}
		if (Preferences.isShowLstB(this))
		{
			abcLayout.addView(bLayout);
			abcLayout.addView(bView);
		}
		if (Preferences.isShowLstC(this))
		{
			abcLayout.addView(cLayout);
			abcLayout.addView(cView);
		}
		if (Preferences.isShowLstI(this))
		{
			abcLayout.addView(iLayout);
			abcLayout.addView(iView);
		}
		if (Preferences.isShowLstP(this))
		{
			abcLayout.addView(pLayout);
			abcLayout.addView(pView);
		}
	}

	/**
	 * Clearing the editing alarm before showDialog puts the picker in add mode. configureLstPicker
	 * then skips setLst, and the listener later passes null as the old alarm.
	 */
	@SuppressWarnings("UnusedParameters")
	private void addAlarmButton(final ViewGroup viewGroup)
	{
		final Button button = findViewById(R.id.addAlarmButton);
		button.setOnClickListener(view -> {
			lstPicker.setEditingAlarm(null);
			showDialog(LstPickerDialog.TAG_DIALOG);
		});
	}

	/**
	 * Takes a fresh id from the database; a negative id stops here, and no alarm is created or
	 * replaced. Otherwise the new alarm takes oldAlarm's place in the shared list. oldAlarm is
	 * null when the picker was opened from the add button.
	 */
	private void createAlarm(final Lst lst, final int sol, final int hh, final int mm, final boolean everySol, final LstAlarm oldAlarm)
	{
		final int alarmId = alarmDb.getNextId();
		if (alarmId < 0)
		{
			return;
		}
		L.log("alarmId=" + alarmId);
		final LstAlarm newAlarm = new LstAlarm(alarmId, lst, sol, hh, mm, everySol);
		alarms.replace(oldAlarm, newAlarm);
	}

	/**
	 * When a time is set, the listener reads the Lst and the alarm being edited from the picker
	 * itself, so an edit replaces that alarm.
	 */
	private LstPickerDialog createLstPickerDialog()
	{
		LstPickerDialog.OnTimeSetListener listener = (lst, sol, hh, mm, everySol) -> {
			L.log("added: " + hh + ":" + mm + "/" + everySol);
			createAlarm(lstPicker.getLst(), sol, hh, mm, everySol, lstPicker.getEditingAlarm());
		};

		return new LstPickerDialog(this, listener, alarms);
	}

	/**
	 * The managed-dialog framework calls this once per id and caches the result. Both ids map to
	 * the single instances built in onCreate.
	 */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle)
	{
		Dialog dialog;
		switch (id)
		{
			case LstPickerDialog.TAG_DIALOG:
				configureLstPicker();
				dialog = lstPicker;
				break;
			case EarthTimeDialog.TAG_DIALOG:
				dialog = earthCalculator;
				break;
			default:
				dialog = super.onCreateDialog(id, bundle);
				break;
		}
		return dialog;
	}

	/**
	 * Called before every showing, so the picker is reconfigured for the current editing alarm
	 * even though onCreateDialog ran only the first time.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle bundle)
	{
		super.onPrepareDialog(id, dialog, bundle);
		switch (id)
		{
			case LstPickerDialog.TAG_DIALOG:
				configureLstPicker();
				break;
		}
	}

	/**
	 * When an alarm is being edited, the picker is switched to that alarm's Lst before it shows.
	 */
	private void configureLstPicker()
	{
		LstAlarm editingAlarm = lstPicker.getEditingAlarm();
		if (editingAlarm != null)
			lstPicker.setLst(editingAlarm.lst);
		lstPicker.enableRemoveButton();
	}

	/**
	 * Full opacity 255 at hour 12, falling by 14 for each hour away from it. For example, hh=12
	 * gives 255, hh=18 gives 255-6*14=171 and hh=0 gives 255-12*14=87.
	 */
	private static int getAlpha(final int hh)
	{
		return 255 - (Math.abs(hh - 12) * 14);
	}

	/**
	 * Created in onCreate; the picker, adapter, database and each update tick all work on this one
	 * instance.
	 */
	private LstAlarmList alarms;
}
