/*
 * Small shared helpers: SDK version flags computed once at class load, null-tolerant string
 * equality, array-to-list copying, the notification service lookup, and insist, which throws a
 * checked Exception when a condition is false and serves as the assertion in Lst.main.
 */
package org.mivano.android.marsclock.util;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {

    public Utils() {
    }

    /**
     * Each flag compares the running SDK level with a release code once, when the class
     * initialises.
     */
    public static final boolean IS_N_OR_LATER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    public static final boolean IS_O_OR_LATER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    public static final boolean IS_P_OR_LATER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    public static final boolean IS_Q_OR_LATER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    public static final boolean IS_S_OR_LATER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
    public static final boolean IS_T_OR_LATER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);

    public static boolean streq(String s1, String s2) {
        return equals(s1, s2);
    }

    /**
     * Two nulls are equal, one null against a non-null is not, otherwise Object.equals decides.
     */
    private static boolean equals(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : ((o2 == null) ? false : o1.equals(o2));
    }

    /**
     * Returns a new ArrayList sized to the array, so callers may add to or remove from it; a null
     * array fails on array.length.
     */
    public static <T> List<T> toList(T[] array){
        List<T> list = new ArrayList<T>(array.length);
        Collections.addAll(list, array);
        return list;
    }

    /**
     * Casts the system service looked up by Context.NOTIFICATION_SERVICE.
     */
    public static NotificationManager getNotificationManager(Context aContext) {
        return (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void insist(boolean condition) throws Exception {
        if (!condition) {
            throw new Exception("Assertion failed");
        }
    }
}
