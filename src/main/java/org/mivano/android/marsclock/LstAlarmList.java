package org.mivano.android.marsclock;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the alarms and notifies the registered DataSetObservers after each change. getAlarms sorts
 * the live list by next Earth time before returning it, and sweep drops one-shot alarms whose time
 * has passed.
 */
class LstAlarmList {

	private final List<LstAlarm> alarms;
	private final List<DataSetObserver> listeners;
	private final List<LstAlarm> tmpGoners;

	public LstAlarmList() {
		alarms = new ArrayList<LstAlarm>();
		listeners = new ArrayList<DataSetObserver>();
		tmpGoners = new ArrayList<LstAlarm>();
	}

	/**
	 * Sorting calls getNextEarthTime on each alarm, which may advance every-sol alarms past now;
	 * callers get this list itself.
	 */
	public List<LstAlarm> getAlarms() {
		Collections.sort(alarms);
		return alarms;
	}

	public void add(LstAlarm alarm) {
		alarms.add(alarm);
		notifyObservers();
	}
	
	public void remove(LstAlarm alarm) {
		alarms.remove(alarm);
		notifyObservers();
	}
	
	/**
	 * One-shot alarms at least a second past are removed: with now at 10,000, a time of 9,000 goes
	 * but 9,500 stays. Every-sol alarms are never swept.
	 */
	public void sweep(long now) {
		final long nullSpaceMillis = 1000;
		
		tmpGoners.clear();
		for (LstAlarm alarm: alarms) {
			if (!alarm.everySol && 
					alarm.getNextEarthTime().getTimeInMillis() <= 
					now - nullSpaceMillis) {
				// Removal waits for a second pass because remove notifies observers, and alarms
				// must not change while it is being iterated; each removal notifies separately.
				tmpGoners.add(alarm);
			}
		}
		
		if (!tmpGoners.isEmpty()) {
			for (LstAlarm alarm: tmpGoners) {
				remove(alarm);
			}
			tmpGoners.clear();
		}
	}

	public void clear() {
		alarms.clear();
		notifyObservers();
	}

	/**
	 * Either argument may be null, which makes this a plain add or remove, but observers are
	 * notified once either way.
	 */
	public void replace(LstAlarm oldAlarm, LstAlarm newAlarm) {
		if (oldAlarm != null) {
			alarms.remove(oldAlarm);
		}
		if (newAlarm != null) {
			alarms.add(newAlarm);
		}
		notifyObservers();
	}
	
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			// Keep these in order from most recently registered to 
			// least recently registered:
			listeners.add(0, observer);
		}
	}
	
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			listeners.remove(observer);
		}
	}
	
	private void notifyObservers() {
		// Observers run newest first, because registration inserts at the front.
		for (DataSetObserver listener: listeners) {
			listener.onChanged();
		}
	}

}
