package org.mivano.android.marsclock;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Host set-up, not app code: Robolectric's own showDialog calls onCreateDialog(int) and
 * onPrepareDialog(int, Dialog), not the Bundle forms that Android calls and MarsClockActivity
 * overrides, so this lets Android's managed dialogs run as they are. Named in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogsActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(final int id, final Bundle args) {
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @ForType(value = Activity.class, direct = true)
    interface ActivityDialogs {
        boolean showDialog(int id, Bundle args);
    }
}
