package org.mivano.android.marsclock;

interface Alarms {

    /**
     * Prefix to all alarm actions.
     */
    String PACKAGE_NAME = "org.example.android.marsclock.";
    String PACKAGE_NAME_ONLY = "org.example.android.marsclock";

    String ALARM = PACKAGE_NAME + "ALARM";

    /**
     * Action of the alarm alert service intent.
     */
    String ALARM_ALERT_ACTION = PACKAGE_NAME + "ALERT";

    /**
     * Alarm killed action.
     */
    String ALARM_KILLED = PACKAGE_NAME + "KILLED";

    /**
     * Snooze alarm action.
     */
    String ALARM_SNOOZE_ACTION = PACKAGE_NAME + "SNOOZE";

    /**
     * Dismiss alarm action.
     */
    String ALARM_DISMISS_ACTION = PACKAGE_NAME + "DISMISS";

    /**
     * Dismiss any snooze alarm.
     */
    String CANCEL_SNOOZE = PACKAGE_NAME + "CANCEL_SNOOZE";

    /**
     * This string is used to specify the alarm id passed as an intent extra.
     */
    String ALARM_ID = PACKAGE_NAME + "ID";

}
