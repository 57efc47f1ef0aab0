/*
 * Static pass-through helpers: each one forwards its arguments unchanged to a single platform
 * constructor or registration call and returns that call's result, so callers reach those calls
 * through this class only.
 */
package org.mivano.android.marsclock;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Wrappers for platform calls that only exist on newer API levels.
 */
public final class ApiCompat {
  public static NotificationChannel newNotificationChannel(
          String id,
          CharSequence name,
          int importance) {
    return new NotificationChannel(id, name, importance);
  }

  public static Intent registerReceiverCompat(AlarmAlertFullScreen fullScreen, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return fullScreen.registerReceiver(receiver, filter, flags);
  }

}
