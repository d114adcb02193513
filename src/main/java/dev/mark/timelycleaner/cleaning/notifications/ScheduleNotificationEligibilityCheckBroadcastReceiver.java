/*
 * Accepts only the daily and twice-daily eligibility-check actions. On each, a background thread,
 * when any schedule is enabled, broadcasts explicitly to
 * ScheduleEligibleNotificationsBroadcastReceiver. It then re-arms the same intent as an exact RTC
 * alarm with request code 17, for tomorrow's midnight or the next half-day boundary. Every
 * accepted run also stores the current time as the last check, whether or not a schedule is
 * enabled. With no schedule enabled, no alarm is set and the cycle ends.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class ScheduleNotificationEligibilityCheckBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds the most recently started thread; each matching broadcast replaces it.
     */
    private Thread thread = null;
    /**
     * Log tag for the rescheduling messages.
     */
    private final String tag = ScheduleNotificationEligibilityCheckBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the intent action
        String action = intent.getAction();
        // Null and unrecognised actions return without calling goAsync.
        if (action != null && isEligibilityAction(action)) {
            thread = new EligibilityCheckThread(context, intent, goAsync());
            thread.setName(EligibilityCheckThread.class.getSimpleName());
            thread.start();
        }
    }

    private class EligibilityCheckThread extends Thread{

        private final Context context;
        private final Intent intent;
        private final PendingResult pendingResult;

        private EligibilityCheckThread(Context context, Intent intent, PendingResult pendingResult) {
            this.context = context;
            // Kept so the rescheduled alarm carries the same action, which keeps a daily cycle
            // daily and a twice-daily cycle twice-daily.
            this.intent = intent;
            this.pendingResult = pendingResult;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            SharedPreferences sharedpreferences =
                    context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
            // With no schedule enabled, nothing is broadcast and no alarm is re-armed, but the
            // last-check time below is still written.
            if(hasAnyScheduleEnabled(sharedpreferences)){
                // Schedule the notifications that are eligible
                Intent scheduleNotificationIntent = new Intent(context, ScheduleEligibleNotificationsBroadcastReceiver.class);
                // The broadcast returns without waiting; scheduling runs in that receiver
                // alongside the rest of this thread.
                context.sendBroadcast(scheduleNotificationIntent);

                AlarmScheduler alarmScheduler = new AlarmScheduler(context);

                // Only the hour and minute are zeroed, so at 07:10:05 the next check is 00:00:05
                // tomorrow.
                if (isDailyIntent(intent)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    long nextCheckTime = calendar.getTimeInMillis() + TimeUnit.HOURS.toMillis(24);

                    Logger.logDebug(tag, " ReScheduling for tomorrow");
                    // Both cadences use request code 17, which is different from the 16 and 2 used
                    // by the other receivers.
                    alarmScheduler.scheduleAlarm(AlarmManager.RTC,
                            AlarmScheduler.AlarmType.EXACT,
                            intent,
                            17,
                            nextCheckTime);
                }
                else if(isTwiceDailyIntent(intent)){
                    // Seconds and milliseconds are left as they are; only the minute and then the
                    // hour are set.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.MINUTE, 0);
                    int currentHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                    // Start of the current half of the day (in the 24hr system)
                    if(currentHourOfDay >= 0 &&  currentHourOfDay < 12){
                        currentHourOfDay = 0;
                    }
                    else{
                        currentHourOfDay = 12;
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, currentHourOfDay);

                    // Adding 12 hours to the half-day start gives the next boundary: 09:20 leads
                    // to 12:00 today, and 15:40 leads to 00:00 tomorrow.
                    long nextCheckTime = calendar.getTimeInMillis() + TimeUnit.HOURS.toMillis(12);

                    Logger.logDebug(tag, " ReScheduling from "+ currentHourOfDay + "hr" +" according to the 24hr clock, to 12hrs later");
                    alarmScheduler.scheduleAlarm(AlarmManager.RTC,
                            AlarmScheduler.AlarmType.EXACT,
                            intent,
                            17,
                            nextCheckTime);
                }
            }
            // Update the time of last check
            sharedpreferences.edit()
                    .putLong("dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver.TIME_OF_LAST_ELIGIBLE_NOTIFICATION_CHECK", System.currentTimeMillis())
                    .apply();

            // Called after the timestamp write is queued, so every accepted run records its check
            // time before the broadcast ends.
            pendingResult.finish();
        }

        /**
         * Returns false when the intent has no action.
         */
        private boolean isDailyIntent(Intent intent){
            String action = intent.getAction();
            if(action != null){
                return action.equals(actionCheckEligibilityDaily);
            }
            return false;
        }

        /**
         * Returns false when the intent has no action.
         */
        private boolean isTwiceDailyIntent(Intent intent){
            String action = intent.getAction();
            if(action != null){
                return action.equals(actionCheckEligibilityTwiceDaily);
            }
            return false;
        }

        /**
         * True if any of the four schedule flags is set; each defaults to false.
         */
        private boolean hasAnyScheduleEnabled(SharedPreferences sharedpreferences){
            boolean hasDailySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);
            boolean hasWeeklySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false);;
            boolean hasThirtyDaySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false);;
            boolean hasFourteenDaySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false);;

            return (hasWeeklySchedule || hasThirtyDaySchedule ||
                    hasFourteenDaySchedule || hasDailySchedule);
        }
    }


    /**
     * Checks the two public action fields below; the caller has already ruled out null.
     */
    private boolean isEligibilityAction(String action){
        return action.equals(actionCheckEligibilityDaily) ||
                action.equals(actionCheckEligibilityTwiceDaily);
    }
    /**
     * Alarm Intent actions
     */
    public static String actionCheckEligibilityDaily =
            "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver.ACTION_CHECK_ELIGIBILITY_DAILY";

    /**
     * Public so other code can build intents that this receiver accepts; the comparisons read
     * these fields each time they run.
     */
    public static String actionCheckEligibilityTwiceDaily =
            "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver.ACTION_CHECK_ELIGIBILITY_TWICE_DAILY";
}
