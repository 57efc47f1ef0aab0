/*
 * Not an assertion test: starts whatever activity the manifest names as launcher, lets the clocks
 * tick for about two seconds, prints the title, local time, each clock row and each alarm row, and
 * saves a screenshot. Native graphics mode makes drawing produce real pixels, and the qualifiers
 * fix the screen size and density for the image.
 */
package org.mivano.android.marsclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app in its host, Robolectric, as a launcher would. The surefire run
 * leaves it out; start it with mvn -q test -Dtest=MarsClockLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MarsClockLauncher {

    @Test
    public void launch() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the class is found by name rather than
        // hard-coded.
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        // Let the 200 ms clock timer tick for a moment.
        for (int i = 0; i < 10; i++) {
            // Ten rounds of real sleep and looper idling, about two seconds in all.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }

        System.out.println("Title: " + activity.getTitle());
        System.out.println("Local: " + text(activity, R.id.localView));
        final ViewGroup clocks = activity.findViewById(R.id.abcLayout);
        for (int i = 0; i < clocks.getChildCount(); i++) {
            final View child = clocks.getChildAt(i);
            // A group prints its second child without a line end, so the plain TextView that
            // follows finishes the line.
            if (child instanceof ViewGroup) {
                System.out.print(((TextView) ((ViewGroup) child).getChildAt(1)).getText() + ": ");
            } else {
                System.out.println(((TextView) child).getText());
            }
        }
        final ViewGroup alarms = activity.findViewById(R.id.alarmListView);
        // Counts the row views laid out in the list.
        System.out.println("Alarms: " + alarms.getChildCount());
        for (int i = 0; i < alarms.getChildCount(); i++) {
            System.out.println("  " + ((TextView) alarms.getChildAt(i)).getText());
        }

        final View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, which has its layout once setup() is done.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/mars-clock.png")) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/mars-clock.png");
    }

    private static CharSequence text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
