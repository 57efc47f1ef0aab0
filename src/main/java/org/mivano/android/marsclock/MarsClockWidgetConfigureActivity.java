/*
 * Lets the user pick one rover clock for a newly placed widget and stores that choice in shared
 * preferences, keyed by widget id. onCreate builds a radio group from the Lst instances, reads the
 * widget id from the launching intent and loads any saved choice. Tapping the add button saves the
 * choice, asks for a widget update and returns the id with RESULT_OK. The static loadPrefs and
 * deletePrefs let other code read or drop a widget's entry, and a missing entry falls back to the
 * first Lst label.
 */
package org.mivano.android.marsclock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.HashMap;
import java.util.Map;

import org.mivano.android.marsclock.lstx.Lst;

/**
 * The configuration screen for the MarsClockWidget AppWidget.
 */
public class MarsClockWidgetConfigureActivity extends Activity {

	private static final String PREFS_NAME = "org.mivano.android.marsclock.MarsClockWidget";
	private static final String PREF_PREFIX_KEY = "mars_clock_widget_";
	private static final String PREF_PREFIX_KEY_ROVER = PREF_PREFIX_KEY + "rover_";
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Holds the selected rover label; the radio listener and loadAndInstallPrefs overwrite it, and
	 * savePrefs writes it out.
	 */
	private String chosenRoverRadio = null;

	private void savePrefs(Context context) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
		// The key is the rover prefix plus the widget id, e.g. "mars_clock_widget_rover_42" for
		// widget 42.
		editor.putString(PREF_PREFIX_KEY_ROVER + appWidgetId, rover(chosenRoverRadio));
		editor.apply();
	}

	public static class Prefs {
		public final String rover;

		public Prefs(String rover) {
			this.rover = rover;
		}
	}

	public static Prefs loadPrefs(Context context, int appWidgetId) {
		final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 0);
		final String rover = rover(sp.getString(PREF_PREFIX_KEY_ROVER + appWidgetId, null));
		return new Prefs(rover);
	}

	private void loadAndInstallPrefs(Context context) {
		final Prefs prefs = loadPrefs(context, appWidgetId);
		chosenRoverRadio = prefs.rover;
	}

	/**
	 * Maps null (nothing saved, or no label for a checked id) to the first Lst instance's label,
	 * so callers get a label either way.
	 */
	private static String rover(String rover) {
		return rover != null ? rover : Lst.getInstances()[0].getLabel();
	}

	static void deletePrefs(Context context, int appWidgetId) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.remove(PREF_PREFIX_KEY_ROVER + appWidgetId);
		editor.apply();
	}

	private final View.OnClickListener addButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Context context = MarsClockWidgetConfigureActivity.this;
			savePrefs(context);
			// The preference is written before the update is requested; apply() queues the disk
			// write but changes the in-memory preferences at once, so the new value is already
			// readable.
			MarsClockWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
			final Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The result intent carries the widget id, which the widget host expects from a
			// configuration activity.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The result is set to cancelled first, so backing out or the early finish below reports
		// the widget as not configured.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.mars_clock_widget_configure);
		onCreateRoverRadios(this);
		findViewById(R.id.add_button).setOnClickListener(addButtonOnClickListener);
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a valid widget id there is nothing to configure, so the activity closes with the
		// cancelled result.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		// This runs after the radio group is built, so a saved choice replaces the default label
		// that radioGroup.check set during setup.
		loadAndInstallPrefs(this);
	}

	/**
	 * Moves the layout's template radio button into a new RadioGroup for the first Lst instance,
	 * creates one more button for each remaining instance, and places the group at the template's
	 * old index in the parent layout.
	 */
	private void onCreateRoverRadios(Context context) {
		final RadioGroup radioGroup = new RadioGroup(context);
		RadioButton rb = findViewById(R.id.mars_clock_widget_rover_radio);
		final LinearLayout linearLayout = (LinearLayout) rb.getParent();
		final int defaultRadioId = rb.getId();
		final int location = linearLayout.indexOfChild(rb);
		final Map<Integer, String> mappings = new HashMap<>();
		for (Lst time : Lst.getInstances()) {
			// After the first pass rb is null, so a new button is made; the check below takes it
			// back out of the linear layout, because a view can have only one parent before it
			// joins the group.
			if (rb == null) {
				rb = new RadioButton(context);
				linearLayout.addView(rb);
			}
			if (rb.getParent() == linearLayout) {
				linearLayout.removeView(rb);
			}
			rb.setText(time.getLabel());
			radioGroup.addView(rb);
			// Maps each button id to its label, so the checked-change listener can turn a checked
			// id back into a rover label.
			mappings.put(rb.getId(), rb.getText().toString());
			rb = null;
		}
		linearLayout.addView(radioGroup, location);
		radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
			MarsClockWidgetConfigureActivity.this.chosenRoverRadio = rover(mappings.get(checkedId));
		});
		// Checking the template button fires the listener, so chosenRoverRadio starts as the first
		// instance's label.
		radioGroup.check(defaultRadioId);
	}

}
