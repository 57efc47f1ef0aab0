/*
 * Stores alarms in a SQLite table and tracks which ids are in use. On construction it loads each
 * row whose LST letter matches a known Lst into the shared LstAlarmList. It then registers an
 * observer, so every later change to that list deletes all rows and inserts the current alarms
 * again. getNextId relies on the id set that the load and each rewrite rebuild.
 */
package org.mivano.android.marsclock;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.mivano.android.marsclock.lstx.Lst;
import org.mivano.android.marsclock.util.L;
import org.mivano.android.marsclock.util.Utils;

class LstAlarmDatabase {
	
	private static class OpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "alarms.db";
		private static final int DATABASE_VERSION = 1;

		public OpenHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Contains ID, LST letter, sol, hour, minute and everySol flag.
			L.log("dropping old table, creating new table");
			try {
				// The drop fails when no table exists yet; that exception is swallowed so the
				// create still runs.
				db.execSQL("DROP TABLE alarms");
			} catch (SQLiteException e) {
			}
			db.execSQL("CREATE TABLE alarms (" + 
					"	id        INTEGER,"  +
					"	lst       TEXT,\t"    +
					"	sol       INTEGER," +
					"	hh        INTEGER," +
					"	mm        INTEGER," +
					"	everySol  INTEGER" + 
					"	);" );
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
			L.log("onUpgrade() with oldVersion=" + oldVersion + " currentVersion=" + currentVersion);
			// Any version increase recreates the table, so stored alarms are discarded on upgrade.
			if (oldVersion < currentVersion) {
				onCreate(db);
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// NOP
		}
		
	}


	private final Set<Integer> alarmIds;
	private final OpenHelper openHelper;
	private final LstAlarmList alarms;

	public LstAlarmDatabase(Context ctx, LstAlarmList alarms) {
		this.alarms = alarms;
		alarmIds = new HashSet<Integer>();
		openHelper = new OpenHelper(ctx);
		// Loading runs before this observer exists, so the adds made while reading rows do not
		// trigger a full table rewrite for each row.
		initAlarms(alarms);
		alarms.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				alarmsChanged();
			}

			@Override
			public void onInvalidated() {}
		});
	}
	
	/**
	 * Returns the smallest non-negative id not in use, for example 2 for ids {0, 1, 3}, or -1 if
	 * every candidate is taken.
	 */
	public int getNextId() {
		// You will run out of memory before you run out of IDs...
		for (int i=0; i<Integer.MAX_VALUE-1; i++) {
			if (!alarmIds.contains(i)) {
				return i;
			}
		}
		return -1;
	}

	private void initAlarms(LstAlarmList alarms) {
		final SQLiteDatabase db = openHelper.getReadableDatabase();
		final Cursor cursor = db.rawQuery("SELECT * FROM alarms", new String[0]);
		L.log("rows of results: " + (cursor == null ? -1 : cursor.getCount()));
		try {
			if (cursor != null && cursor.getCount() != 0) {
				// A new cursor sits before the first row, so one move puts it on row 0; the loop
				// ends once the position reaches the row count.
				cursor.moveToNext();
				while (cursor.getPosition() < cursor.getCount()) {
					L.log("STARTING " + cursor.getColumnCount());
					for (int i=0; i<cursor.getColumnCount(); i++) {
						L.log("COL " + i + " of " + cursor.getColumnCount() + 
								"(" + cursor.getColumnName(i) + ")"
								+ ": " + cursor.getString(i));
					}
					// Columns are read by position, in the order of the CREATE TABLE statement:
					// id, lst, sol, hh, mm, everySol.
					final int id  = cursor.getInt(0);
					// The id is marked as used even if the row is skipped below for an unknown
					// LST.
					alarmIds.add(id);
					L.log("id=" + id);
					final String lstString = cursor.getString(1);
					L.log("lstString=" + lstString);
					final int sol = cursor.getInt(2);
					L.log("sol=" + sol);
					final int hh = cursor.getInt(3);
					L.log("hh=" + hh);
					final int mm = cursor.getInt(4);
					L.log("mm=" + mm);
					// Only the low bit of the stored flag counts; alarmsChanged writes 1 or 0.
					final boolean everySol = (cursor.getShort(5) & 0x01) != 0;
					L.log("everySol=" + everySol);
					
					Lst lst = null;
					// The stored text is compared with each Lst's single letter, and the first
					// match wins.
					for (Lst tmpLst: Lst.getInstances()) {
						if (Utils.streq(lstString, tmpLst.getCh() + "")) {
							lst = tmpLst;
							break;
						}
					}
					if (lst == null) {
						L.log("No matching LST found for " + lstString);
					} else {
						LstAlarm alarm = new LstAlarm(id, lst, sol, hh, mm, everySol);
						alarms.add(alarm);
						L.log("unpacked=" + alarm);
					}
					
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
			db.close();
		}
	}

	
	private void alarmsChanged() {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		// Every change rewrites the table from scratch and rebuilds alarmIds, so rows and ids
		// mirror the list as it stands after that change.
		db.execSQL("DELETE FROM alarms");
		alarmIds.clear();
		
		L.log("alarmsChanged()");
		for (LstAlarm al: alarms.getAlarms()) {
			L.log("adding id=" + al.id);
			final String ql = 
					"INSERT INTO alarms" + 
							" (id, lst, sol, hh, mm, everySol)" + 
							" VALUES (" + 
							"%d, " +
							"\"%s\", " + 
							"%d, " +
							"%d, " +
							"%d, " + 
							"%d)";
			final String insertQuery =
					String.format(Locale.US, ql, al.id, al.lst.getCh(), al.sol, al.hh, al.mm, 
							al.everySol ? 1 : 0);
			db.execSQL(insertQuery);
			alarmIds.add(al.id);
		}
		L.log("done with alarmsChanged()");
	}

}
