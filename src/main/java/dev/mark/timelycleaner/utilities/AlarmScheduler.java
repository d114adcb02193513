/*
 * Wraps AlarmManager so a caller can schedule a broadcast intent at an absolute time with one
 * call. The caller chooses exact or inexact delivery. The context given at construction supplies
 * both the PendingIntent and the AlarmManager on every call.
 */
package dev.mark.timelycleaner.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Sets one AlarmManager alarm that sends the given intent as a broadcast. The PendingIntent is
 * built with flags 0, so the cancel sites, which build it the same way with the same request code
 * and an equal intent, find and remove this alarm.
 */
public final class AlarmScheduler {

    /**
     * EXACT alarms fire at the given time. INEXACT alarms may be batched and fire later.
     */
    public enum AlarmType {
        EXACT, INEXACT
    }

    private final Context context;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    /**
     * Setting an alarm again with the same request code and an equal intent replaces the earlier
     * one.
     *
     * @param type the AlarmManager clock type, RTC_WAKEUP or RTC
     * @param alarmType whether the alarm must fire exactly at the given time
     * @param intent the broadcast to send when the alarm fires
     * @param requestCode the PendingIntent request code
     * @param triggerAtMillis an absolute wall-clock time, not a delay
     */
    public void scheduleAlarm(int type, AlarmType alarmType, Intent intent, int requestCode,
                              long triggerAtMillis) {
        // An existing PendingIntent with the same request code and an equal intent is returned
        // instead of a new one. Both the alarm set here and any cancel that builds it the same way
        // refer to that one object.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // set lets the system delay and batch the alarm with others; setExact asks for delivery at
        // triggerAtMillis.
        if (alarmType == AlarmType.EXACT) {
            alarmManager.setExact(type, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(type, triggerAtMillis, pendingIntent);
        }
    }
}
