/*
 * Converts between Earth time in epoch milliseconds and a mission's local Mars time (sol, hour,
 * minute, second), and back from sol, hour and minute to a UTC Calendar. Each subclass fixes an
 * epoch, a display colour, a letter, a label, whether sols start at 0 or 1, and a head image. The
 * sol/hour/minute/second getters all go through fillTimeArray, which caches the last conversion in
 * timeArray keyed by the input millis. Repeated getters for one instant therefore reuse one
 * computation, but the cache is per-instance state shared by every caller of the static instances.
 */
package org.mivano.android.marsclock.lstx;

import android.graphics.Bitmap;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.mivano.android.marsclock.util.L;
import org.mivano.android.marsclock.util.Utils;

public abstract class Lst implements Serializable {

    /**
     * Indices into timeArray for the sol, hour, minute and second fields.
     */
    private static final int DD = 0;
    private static final int HH = DD + 1;
    private static final int MM = HH + 1;
    private static final int SS = MM + 1;

    /**
     * Length of one Mars sol in Earth days; Earth spans are divided by it to get Mars time and
     * multiplied by it to go back.
     */
    public static final double EARTH2MARS = 1.02749125;
    /**
     * About 88775244 ms, the Earth length of one sol.
     */
    public static final long MARS_DAY_MILLIS = Math.round(EARTH2MARS * Time.MSECS_PER_DAY);

    /**
     * One shared instance per mission, created at class load; getInstances hands out this array
     * itself.
     */
    private static final Lst[] instances = {
            new LstA(),
            new LstB(),
            new LstC(),
            new LstI(),
            new LstP()
    };

    public static Lst[] getInstances() {
        return Lst.instances;
    }

    public char getCh() {
        return ch;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public Bitmap getBitmap() {
        return roverHead.getBitmap();
    }

    /**
     * setTextSize with a plain float is in scaled pixels.
     */
    public void configureView(TextView tvMarsTime) {
        tvMarsTime.setTextSize(32);
        tvMarsTime.setTextColor(color);
    }

    /**
     * Each getter refills the cache only if millis differs from the last call, so calling all four
     * with the same value converts once.
     */
    public int getSol(long millis) {
        this.fillTimeArray(millis);
        return timeArray[DD];
    }

    public int getHh(long millis) {
        this.fillTimeArray(millis);
        return timeArray[HH];
    }

    public int getMm(long millis) {
        this.fillTimeArray(millis);
        return timeArray[MM];
    }

    public int getSs(long millis) {
        this.fillTimeArray(millis);
        return timeArray[SS];
    }

    public String getTime(long millis) {
        this.fillTimeArray(millis);

        int dd = timeArray[DD];
        int hh = timeArray[HH];
        int mm = timeArray[MM];
        int ss = timeArray[SS];

        // %+05d always shows the sign and pads to five characters, so sol 12 prints as +0012 and
        // sol -3 as -0003.
        return String.format("L%c %+05d T %02d:%02d:%02d", ch, dd, hh, mm, ss);
    }

    /**
     * everySol drops the sol number for a repeating daily time.
     */
    public String format(int sol, int hh, int mm, boolean everySol) {
        if (!everySol) {
            return String.format("L%c %+05d T %02d:%02d", ch, sol, hh, mm);
        } else {
            return String.format("L%c every sol at T %02d:%02d", ch, hh, mm);
        }
    }

    /**
     * Builds Mars milliseconds from whole sols since firstSol plus the hour and minute, then
     * scales by EARTH2MARS and adds the epoch. For a negative sol dir is -1, so the hour and
     * minute count back from the sol boundary: sol -1 at 01:00 lands one Mars hour before sol -1
     * at 00:00. With firstSol 1, sol 1, 01:00 gives 3600000 Mars ms, about 3698969 Earth ms after
     * sol1Midnight.
     */
    public Calendar toCalendar(int sol, int hh, int mm) {
        long dir =           ((sol >= 0) ?  1 : -1);

        double sol0d =                 (sol -             this.firstSol) * Time.SECS_PER_DAY * Time.MSECS_PER_SEC;
        double hh_sd =                          hh      * dir *  Time.SECS_PER_HOUR * Time.MSECS_PER_SEC;
        double mm_sd =                          mm      * dir *   Time.SECS_PER_MINUTE * Time.MSECS_PER_SEC;
        long jt = sol1Midnight + Math.round(EARTH2MARS*(sol0d + hh_sd + mm_sd));

        Date earthDate = new Date(jt);
        // The result is pinned to UTC so its fields don't depend on the device zone.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTime(earthDate);

        L.log(
                "sol1Midnight=" + sol1Midnight
                + " sol0=" + (sol - this.firstSol)
                + " hh=" + hh
                + " mm=" + mm
                + " -> jt=" + jt
                + " date=" + earthDate
                + " -> cal=" + cal.getTime()
        );

        return cal;
    }

    /**
     * zeroBasedMarsTime picks firstSol 0 or 1.
     */
    Lst(final long sol1Midnight, int color, char designation, String label, boolean zeroBasedMarsTime, RoverHead roverHead) {
        this.sol1Midnight = sol1Midnight;
        this.color = color;
        this.ch = designation;
        this.label = label;
        this.firstSol = ((zeroBasedMarsTime) ? 0 : 1);
        this.roverHead = roverHead;
        this.timeArray = new int[] {0, 0, 0, 0};
        // Long.MIN_VALUE marks the cache as empty so the first call computes; a call with exactly
        // that millis would instead return the initial zeros.
        this.timeArrayIsForMillis = Long.MIN_VALUE;
    }

    /**
     * Epoch milliseconds at which sol firstSol begins at 00:00.
     */
    private final long sol1Midnight;
    private final int color;
    private final char ch;
    private final String label;
    private final int firstSol;
    private final RoverHead roverHead;

    private final int[] timeArray;
    private long timeArrayIsForMillis;

    /**
     * Subtracts the epoch, divides by EARTH2MARS and rounds to whole Mars seconds, then splits
     * into minutes, hours and sols by integer division. Example: one sol later, 88775244 Earth ms,
     * gives 86400 s, 1440 min, 24 h, so sol firstSol+1 at 00:00:00. Java division truncates toward
     * zero and Math.abs keeps the fields non-negative, so one Mars second before the epoch gives
     * sol firstSol at 00:00:01.
     */
    private void fillTimeArray(long millis) {
        if (millis == this.timeArrayIsForMillis) {
            return;
        }

        double earthMillis = millis - sol1Midnight;
        double marsMillis = earthMillis / EARTH2MARS;

        long secondsInM = Math.round(marsMillis / Time.MSECS_PER_SEC);
        long minutesInM = secondsInM / Time.SECS_PER_MINUTE;
        long hoursInM = minutesInM / Time.MINS_PER_HOUR;

        int dd = (int) (hoursInM / Time.HOURS_PER_SOL + this.firstSol);
        int hh = (int) Math.abs(hoursInM % Time.HOURS_PER_SOL);
        int mm = (int) Math.abs(minutesInM % Time.MINS_PER_HOUR);
        int ss = (int) Math.abs(secondsInM % Time.SECS_PER_MINUTE);

        this.timeArray[DD] = dd;
        this.timeArray[HH] = hh;
        this.timeArray[MM] = mm;
        this.timeArray[SS] = ss;

        this.timeArrayIsForMillis = millis;
    }

    /**
     * Unit constants for a 24-hour day of 60-minute hours and 60-second minutes, used for both
     * Mars and Earth spans.
     */
    abstract private static class Time {
        public static final long SECS_PER_SEC = 1l;
        public static final long MSECS_PER_SEC = 1000l;
        public static final long SECS_PER_MINUTE = 60l * SECS_PER_SEC;
        public static final long MINS_PER_HOUR = 60l;
        public static final long HOURS_PER_SOL = 24l;
        public static final long SECS_PER_HOUR = 60l * SECS_PER_MINUTE;
        public static final long SECS_PER_DAY = HOURS_PER_SOL * SECS_PER_HOUR;
        public static final long MSECS_PER_DAY = SECS_PER_DAY * MSECS_PER_SEC;
    }

    /**
     * Checks, per instance, that toCalendar returns non-null calendars that strictly increase
     * through TEST_SOLS in listed order; Utils.insist throws on the first failure.
     */
    public static void main(String[] args) throws Exception {
        final int[][] TEST_SOLS = {
                {-10, 0 , 0},
                {-1, 1 , 0},
                {-1 , 0 , 0},
                { 0, 0 , 0},
                { 0, 1 , 0},
                { 0 , 23 , 0},
                { 0 , 23 , 1},
                { 1, 0 , 0},
                { 1, 1 , 0},
                { 1, 23 , 0},
                { 10, 0 , 0},
        };

        final int TS_DD = 0;
        final int TS_HH = 1;
        final int TS_MM = 2;

        for (Lst instance : getInstances()) {
            Calendar last = null;

            for (int i = 0; i < TEST_SOLS.length; ++i) {
                    final int sol = TEST_SOLS[i][TS_DD];
                    final int hh  = TEST_SOLS[i][TS_HH];
                    final int mm  = TEST_SOLS[i][TS_MM];

                    // Only the exact class LstC runs the sols below 1; every other instance skips
                    // them.
                    if (instance.getClass() != LstC.class) {
                        if (sol < 1) {
                            continue;
                        }
                    }

                    // run the test:
                    final Calendar cal = instance.toCalendar(sol, hh, mm);

                    boolean ans;
                    ans = (cal != null);
                    Utils.insist(ans);

                    if (last != null) {
                        ans = cal.after(last);
                        Utils.insist(ans);
                    }

                    last = cal;
            }
        }   // for loop over instances

    } // main
}
