/*
 * Mission whose epoch is built from UTC calendar fields, with sols counted from zero and the MSL
 * head image.
 */
package org.mivano.android.marsclock.lstx;

import java.util.Calendar;
import java.util.TimeZone;

public class LstP extends Lst {
    public LstP() {
        super(initialTime(), 0xffff00ff, 'P', "Perseverance Rover", true, new MslRoverHead());
    }

    private static long initialTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(2021, Calendar.FEBRUARY, 18, 04, 24, 16);
        // set leaves the current time's millisecond field untouched, so it is zeroed to keep the
        // epoch exact.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
