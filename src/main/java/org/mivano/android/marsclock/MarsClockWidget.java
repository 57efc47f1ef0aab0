/*
 * Keeps home-screen widgets showing the time of a chosen Lst by re-arming a one-shot exact alarm
 * about every 5137 ms. Each firing comes back through onReceive, which schedules the next alarm
 * and redraws every widget of this provider. Screen off cancels the pending alarm, and screen on
 * restarts the chain. onEnabled and onDisabled flip a process-wide flag that scheduleAlarm and
 * onReceive check. Each widget's Lst is looked up by the rover label stored through
 * MarsClockWidgetConfigureActivity.
 */
package org.mivano.android.marsclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

import org.mivano.android.marsclock.lstx.Lst;
import org.mivano.android.marsclock.util.L;

public class MarsClockWidget extends AppWidgetProvider
{

	/**
	 * Action carried by the alarm's broadcast; onReceive handles it the same way as a widget
	 * update.
	 */
	private static final String ACTION_MARS_CLOCK_WIDGET_UPDATE = "org.example.android.marsclock.MARS_CLOCK_WIDGET_UPDATE";
	private static MarsClockWidget current;

	private static class AppWidgetAlarm
	{
		/**
		 * Math.round(5137.45625) gives 5137 ms between refreshes.
		 */
		private static final int SECONDS_INTERVAL_MILLIS = (int) Math.round(5137.45625);

		/**
		 * Fixed request code, so scheduleAlarm and stopAlarm build equal PendingIntents and cancel
		 * matches the alarm that was set.
		 */
		private static final int ALARM_ID = Integer.MAX_VALUE;

		/**
		 * Static, so it lasts only as long as the process and is true again after a restart.
		 */
		private static boolean isEnabled = true;

		private static void setEnabled(boolean enabled)
		{
			isEnabled = enabled;
		}

		private static boolean isEnabled()
		{
			return isEnabled;
		}

		/**
		 * Sets a one-shot RTC alarm at now plus 5137 ms; RTC does not wake a sleeping device.
		 * Setting an alarm with an equal PendingIntent replaces the pending one rather than adding
		 * a second.
		 */
		private static void scheduleAlarm(final Context context)
		{
			if (!isEnabled) return;

			final Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MILLISECOND, SECONDS_INTERVAL_MILLIS);

			final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager == null)
			{
				L.log("widget scheduleAlarm(): null alarmManager");
				return;
			}

			L.log("widget scheduling alarm for " + new Date(calendar.getTimeInMillis()));
			alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), createUpdate(context));
		}

		private static void stopAlarm(final Context context)
		{
			final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager == null)
			{
				L.log("widget stopAlarm(): null alarmManager");
				return;
			}
			L.log("widget canceling alarm");
			alarmManager.cancel(createUpdate(context));
		}

		/**
		 * The explicit component makes the broadcast reach this receiver.
		 */
		private static PendingIntent createUpdate(final Context context)
		{
			Intent intent = new Intent(ACTION_MARS_CLOCK_WIDGET_UPDATE);
			intent.setComponent(new ComponentName(MarsClockWidget.class.getPackage().getName(), MarsClockWidget.class.getName()));
			return PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	private final ComponentName componentName;

	/**
	 * Records the most recently constructed instance in current; Android builds a new receiver
	 * instance for each broadcast.
	 */
	public MarsClockWidget()
	{
		super();
		current = this;
		componentName = new ComponentName(getClass().getPackage().getName(), getClass().getCanonicalName());
	}

	static MarsClockWidget getCurrent()
	{
		return current;
	}

	/**
	 * Returns the first Lst whose label equals rover, or the first instance when none matches.
	 */
	private static Lst getWidgetLst(String rover)
	{

		for (Lst lst : Lst.getInstances()) {
			if (rover.equals(lst.getLabel())) {
				return lst;
			}
		}
		// fallback if not found
		return Lst.getInstances()[0];
	}

	/**
	 * Renders one widget: the time text and colour come from its Lst, and a tap opens
	 * MarsClockActivity.
	 */
	static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId)
	{
		L.log(String.format("widget updateAppWidget(%d)", appWidgetId));

		// read the rover from this widget's preferences
		Lst lst = getWidgetLst(MarsClockWidgetConfigureActivity.loadPrefs(context, appWidgetId).rover);

		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mars_clock_widget);

		views.setTextViewText(R.id.mars_clock_widget_text, lst.getTime(System.currentTimeMillis()));
		views.setTextColor(R.id.mars_clock_widget_text, lst.getColor());

		views.setOnClickPendingIntent(R.id.mars_clock_widget_text, PendingIntent.getActivity(context, 0,
				new Intent(context, MarsClockActivity.class), PendingIntent.FLAG_IMMUTABLE));

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds)
	{
		L.log("widget onUpdate()");
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// There may be multiple widgets active, so update all of them
		for (final int appWidgetId : appWidgetIds)
		{
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		L.log("widget onDeleted()");
		super.onDeleted(context, appWidgetIds);
		// Drops the saved rover choice of each removed widget.
		for (int appWidgetId : appWidgetIds) {
			MarsClockWidgetConfigureActivity.deletePrefs(context, appWidgetId);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		L.log("widget onReceive() intent=" + intent);

		// super dispatches the standard widget broadcasts to onUpdate, onDeleted, onEnabled and
		// onDisabled before the handling below.
		super.onReceive(context, intent);

		final String intentAction = intent.getAction();
		if (intentAction == null)
		{
			return;
		}

		L.log("widget onReceive() non-null intent action=" + intent.getAction());

		if (intentAction.equals(Intent.ACTION_SCREEN_OFF))
		{
			AppWidgetAlarm.stopAlarm(context);
		} else if (intentAction.equals(ACTION_MARS_CLOCK_WIDGET_UPDATE) ||
								intentAction.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
								intentAction.equals(Intent.ACTION_SCREEN_ON))
		{
			if (!AppWidgetAlarm.isEnabled())
			{
				L.log("widget returning early because not enabled");
				return;
			}
			// Rescheduling before redrawing keeps the chain going, since each alarm schedules the
			// next.
			AppWidgetAlarm.scheduleAlarm(context); // call again after the interval
			L.log("widget updating, maybe because timer called back");
			final AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
			if (appWidgetManager != null)
			{
				// Refreshes every widget id of this provider, not just one.
				onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(componentName));
			}
		}
	}

	@Override
	public void onEnabled(final Context context)
	{
		L.log("widget onEnabled()");
		super.onEnabled(context);
		AppWidgetAlarm.setEnabled(true);
		AppWidgetAlarm.scheduleAlarm(context.getApplicationContext());
	}

	@Override
	public void onDisabled(final Context context)
	{
		L.log("widget onDisabled()");
		super.onDisabled(context);
		// Clearing the flag first stops a late alarm broadcast from re-arming the chain.
		AppWidgetAlarm.setEnabled(false);
		AppWidgetAlarm.stopAlarm(context.getApplicationContext());
	}

}
