/*
 * Keeps the current MarsClockWidget receiving screen-on and screen-off broadcasts while the
 * service runs. onCreate creates a widget if none is current, registers it on the application
 * context for both actions and remembers it. onDestroy unregisters that remembered instance.
 */
package org.mivano.android.marsclock;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class MarsClockWidgetScreenService extends Service {
	@Override
	public void onCreate() {
		if (MarsClockWidget.getCurrent() == null) {
			new MarsClockWidget();
		}
		getApplicationContext().registerReceiver(MarsClockWidget.getCurrent(), new IntentFilter(Intent.ACTION_SCREEN_ON));
		getApplicationContext().registerReceiver(MarsClockWidget.getCurrent(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registered = MarsClockWidget.getCurrent();
	}

	// The widget registered above, which later broadcasts may replace as the current one.
	private MarsClockWidget registered;

	@Override
	public void onDestroy() {
		getApplicationContext().unregisterReceiver(registered);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;    
	}
}
