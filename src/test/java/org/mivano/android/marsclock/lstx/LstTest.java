/*
 * Tests the Mars local-time arithmetic in Lst and its subclasses: the built-in self-check in
 * Lst.main, Spirit's reading at a fixed instant, and a round trip through toCalendar and back to
 * sol, hour and minute for every instance.
 */
package org.mivano.android.marsclock.lstx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LstTest {

    @Test
    public void calendarSelfCheckCompletes() throws Exception {
        // The test passes as long as main returns without throwing.
        Lst.main(new String[0]);
    }

    @Test
    public void spiritTimeAtAKnownInstant() {
        final Lst spirit = new LstA();
        // Spirit counts from sol 1, which began at 1073136974000.
        assertEquals("LA +0001 T 00:00:00", spirit.getTime(1073136974000L));
        // Adding ten sols and a half to the start of sol 1 lands on sol 11 at 12:00:00.
        final long halfSolLater = 1073136974000L + 10 * Lst.MARS_DAY_MILLIS + Lst.MARS_DAY_MILLIS / 2;
        assertEquals("LA +0011 T 12:00:00", spirit.getTime(halfSolLater));
    }

    @Test
    public void toCalendarAgreesWithTheClock() {
        // Each row is sol, hour and minute, and covers a late sol, a negative sol and sol 0.
        final int[][] times = {{1234, 13, 45}, {-7, 11, 22}, {0, 0, 1}};
        for (Lst lst : Lst.getInstances()) {
            for (int[] t : times) {
                // As in Lst.main, only Curiosity is checked before sol 1.
                if (t[0] < 1 && !(lst instanceof LstC)) {
                    continue;
                }
                final long millis = lst.toCalendar(t[0], t[1], t[2]).getTimeInMillis();
                // Labels any failure with the mission and the sol that failed.
                final String where = lst.getLabel() + " " + t[0];
                assertEquals(where, t[0], lst.getSol(millis));
                assertEquals(where, t[1], lst.getHh(millis));
                assertEquals(where, t[2], lst.getMm(millis));
            }
        }
    }
}
