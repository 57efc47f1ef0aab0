/*
 * Reads the app's user settings from the default shared preferences into static fields and hands
 * out descending snooze ids. Every getter first reloads all fields from storage, so it returns the
 * latest saved values. The field initializers serve only as defaults for keys that were never
 * saved. getNextSnoozeId returns the stored id and persists the one after it.
 */
package org.mivano.android.marsclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * This class contains the preference names and implementation details important to the preference storage and retrieval.
 */
class Preferences {

    // Key constants
    private static final String PREF_NEXT_SNOOZE_ID = "nextSnoozeIdPref";

    /**
     * These are the defaults for absent keys; each reload overwrites them, so a key removed later
     * falls back to the last value read rather than to true.
     */
    private static boolean showLstA = true;
    private static boolean showLstB = true;
    private static boolean showLstC = true;
    private static boolean showLstI = true;
    private static boolean showLstP = true;
    /**
     * Defaults to the system default ringtone URI, stored as a string.
     */
    private static String ringtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
    /**
     * Snooze ids start at -1 and count down, so they stay negative while only getNextSnoozeId
     * writes them.
     */
    private static int nextSnoozeId = -1;

    public static boolean isShowLstA(final Context context) {
        getPrefs(context);
        return showLstA;
    }

    public static boolean isShowLstB(final Context context) {
        getPrefs(context);
        return showLstB;
    }

    public static boolean isShowLstC(final Context context) {
        getPrefs(context);
        return showLstC;
    }

    public static boolean isShowLstI(final Context context) {
        getPrefs(context);
        return showLstI;
    }

    public static boolean isShowLstP(final Context context) {
        getPrefs(context);
        return showLstP;
    }

    public static String getRingtone(final Context context) {
        getPrefs(context);
        return ringtone;
    }

    public static int getNextSnoozeId(final Context context) {
        getPrefs(context);
        // Persist the following id (counting down); the current one is returned.
        final SharedPreferences.Editor ed = getPrefsObject(context).edit();
        int followingId = nextSnoozeId;
        // Wraps from Integer.MIN_VALUE back to -1 instead of overflowing to Integer.MAX_VALUE;
        // e.g. a stored -1 is returned and -2 is stored.
        if (Integer.MIN_VALUE == followingId) {
            followingId = -1;
        } else {
            followingId -= 1;
        }
        ed.putInt(PREF_NEXT_SNOOZE_ID, followingId);
        // commit writes synchronously, so the next id is stored before this one is handed out.
        ed.commit();
        return nextSnoozeId;
    }

    private static void getPrefs(final Context context) {
        final SharedPreferences prefs = getPrefsObject(context);
        showLstA = prefs.getBoolean("showSpiritPref", showLstA);
        showLstB = prefs.getBoolean("showOpportunityPref", showLstB);
        showLstC = prefs.getBoolean("showCuriosityPref", showLstC);
        showLstI = prefs.getBoolean("showInSightPref", showLstI);
        showLstP = prefs.getBoolean("showPercyPref", showLstP);
        ringtone = prefs.getString("ringtonePref", ringtone);
        nextSnoozeId = prefs.getInt(PREF_NEXT_SNOOZE_ID, nextSnoozeId);
    }

    private static SharedPreferences getPrefsObject(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
