package org.mivano.android.marsclock;

import static android.app.PendingIntent.FLAG_CANCEL_CURRENT;
import static android.app.PendingIntent.FLAG_NO_CREATE;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Host set-up, not app code: on Android, FLAG_NO_CREATE with FLAG_CANCEL_CURRENT cancels the
 * matching PendingIntent (and AlarmManager drops its alarm), which is how LstAndroidAlarms
 * cancels an alarm; Robolectric only looks it up. Named in robolectric.properties.
 */
@Implements(PendingIntent.class)
public class ShadowCancelCurrentPendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getBroadcast(final Context context, final int requestCode, final Intent intent,
            final int flags) {
        if ((flags & (FLAG_NO_CREATE | FLAG_CANCEL_CURRENT)) != (FLAG_NO_CREATE | FLAG_CANCEL_CURRENT)) {
            return ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
        final PendingIntent current =
                ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags & ~FLAG_CANCEL_CURRENT);
        if (current != null) {
            current.cancel();
        }
        return current;
    }
}
