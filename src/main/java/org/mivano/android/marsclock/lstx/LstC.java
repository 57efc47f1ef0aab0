/*
 * Mission whose epoch is built from UTC calendar fields, with sols counted from zero and the MSL
 * head image.
 */
package org.mivano.android.marsclock.lstx;

import java.util.Calendar;
import java.util.TimeZone;

public class LstC extends Lst {
    public LstC() {
        super(initialTime(), 0xffff5050, 'C', "Curiosity Rover", true, new MslRoverHead());
    }

    private static long initialTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(2012, Calendar.AUGUST, 5, 13, 50, 0);
        // set leaves the current time's millisecond field untouched, so it is zeroed to keep the
        // epoch exact.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
