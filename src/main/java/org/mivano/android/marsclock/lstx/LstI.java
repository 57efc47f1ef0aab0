/*
 * Mission whose epoch is built from UTC calendar fields, with sols counted from zero and its own
 * head image.
 */
package org.mivano.android.marsclock.lstx;

import java.util.Calendar;
import java.util.TimeZone;

public class LstI extends Lst {
    public LstI() {
        super(initialTime(), 0xffffff50, 'I', "InSight Lander", true, new InSightRoverHead());
    }

    private static long initialTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(2018, Calendar.NOVEMBER, 26, 05, 10, 50);
        // set leaves the current time's millisecond field untouched, so it is zeroed to keep the
        // epoch exact.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
