package org.mivano.android.marsclock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: which clocks the main screen shows, and the alarm ringtone. They are kept in
 * the default shared preferences, under the keys that Preferences reads.
 */
public class MarsClockPreferenceActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
