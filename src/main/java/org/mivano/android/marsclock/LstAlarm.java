package org.mivano.android.marsclock;

import java.io.Serializable;
import java.util.Calendar;

import org.mivano.android.marsclock.lstx.Lst;
import org.mivano.android.marsclock.util.L;

/**
 * Alarms are ordered by their next Earth time. For every-sol alarms that time is recomputed each
 * time it is read.
 */
public class LstAlarm implements Comparable<LstAlarm>, Serializable {
	
	public final int id;
	public final Lst lst;
	public final int sol;
	public final int hh, mm;
	public final boolean everySol;
	
	public final String readable;
	
	private final Calendar earthTime;
	// earthTime is the *next* Earth time that the alarm will be active.
	
	public LstAlarm(int id, Lst lst, int sol, int hh, int mm, boolean everySol) {
		this.id = id;
		this.lst = lst;
		this.sol = sol;
                this.hh = hh; this.mm = mm;
		this.everySol = everySol;
		
		this.readable = lst.format(sol, hh, mm, everySol);
		
		// Convert to Earth Equivalent Date/Time:
		Calendar edt = lst.toCalendar(sol, hh, mm);
		
		// If this is an everySol alarm, then advance the edt to be at 
		// tomorrow morning (or any later morning) if 'now' is after the point
		// when earthTime would be today.
		this.earthTime = possiblyAdvancePastNow(edt, everySol);
	}

	@Override
	public String toString() {
		return String.format("<%d, L%s %dT%02d:%02d (%s / %s)>", id, lst.getCh(), 
                        sol, hh, mm, readable, earthTime.toString());
	}
	
	@Override
	public int compareTo(LstAlarm another) {
		return getNextEarthTime().compareTo(another.getNextEarthTime());
	}
	
	/**
	 * This also advances the stored earthTime in place, so any read, including compareTo during a
	 * sort, can move it forward.
	 */
	public Calendar getNextEarthTime() {
		return possiblyAdvancePastNow(earthTime, everySol);
	}
	
	/**
	 * Changes the given Calendar and returns that same object. A one-shot time comes back
	 * unchanged even if it is already past.
	 */
	private static Calendar possiblyAdvancePastNow(Calendar earthTime, boolean everySol) {
		if (!everySol) {
			return earthTime;
		}
		
		L.log("possibly advancing " + earthTime.getTime());
		// For everySol alarms, we need to advance the earth time past 'now':
		while (earthTime.getTimeInMillis() < System.currentTimeMillis()) {
			earthTime.setTimeInMillis(earthTime.getTimeInMillis() + Lst.MARS_DAY_MILLIS);
		}
		L.log("advanced (or not) to " + earthTime.getTime());
		return earthTime;
	}

}
