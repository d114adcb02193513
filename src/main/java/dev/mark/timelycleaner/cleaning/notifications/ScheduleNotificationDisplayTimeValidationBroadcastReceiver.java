/*
 * Reacts only to ACTION_VALIDATE_DAILY. A background thread, when any cleaning schedule is
 * enabled, broadcasts explicitly to ValidateNotificationDisplayTimesBroadcastReceiver. It then
 * re-arms the same intent as an exact RTC alarm about 24 hours after today's midnight with request
 * code 16, which keeps a daily cycle going. If no schedule is enabled, no alarm is set and the
 * cycle stops until something else schedules it again.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import dev.mark.timelycleaner.utilities.AlarmScheduler;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class ScheduleNotificationDisplayTimeValidationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds the most recently started thread; each matching broadcast replaces it.
     */
    private Thread thread = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the intent action
        String action = intent.getAction();
        // Null and any other action return without calling goAsync, so those broadcasts complete
        // at once.
        if (action != null && isValidateDailyAction(action)) {
            thread = new ValidationThread(context, intent, goAsync());
            thread.setName(ValidationThread.class.getSimpleName());
            thread.start();
        }
    }

    private class ValidationThread extends Thread{

        private final Context context;
        private final Intent intent;
        private final PendingResult pendingResult;

        private ValidationThread(Context context, Intent intent, PendingResult pendingResult) {
            this.context = context;
            // The incoming intent is kept so the rescheduled alarm carries the same action back to
            // this receiver.
            this.intent = intent;
            this.pendingResult = pendingResult;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            SharedPreferences sharedpreferences =
                    context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
            // Schedule flags default to false, so with nothing saved no validation is sent and no
            // alarm is set.
            if(hasAnyScheduleEnabled(sharedpreferences)){
                Intent validationIntent = new Intent(context, ValidateNotificationDisplayTimesBroadcastReceiver.class);
                // sendBroadcast returns without waiting, so validation runs in the other receiver
                // alongside the rescheduling below.
                context.sendBroadcast(validationIntent);

                // onReceive admits only this action, so on every run that gets this far the check
                // passes.
                if (isValidateDailyIntent(intent)) {
                    // Only the hour and minute are zeroed; seconds and milliseconds keep their
                    // current values, so at 18:45:30.250 the next time is 00:00:30.250 tomorrow.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    // 24hrs after the start of today
                    long nextValidationTime = calendar.getTimeInMillis() + TimeUnit.HOURS.toMillis(24);
                    AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                    // Plain RTC does not wake the device; if it is asleep, the alarm is delivered
                    // when it next wakes.
                    alarmScheduler.scheduleAlarm(AlarmManager.RTC,
                            AlarmScheduler.AlarmType.EXACT,
                            intent,
                            16,
                            nextValidationTime);
                }
            }

            // Called last so the broadcast stays alive until the alarm is set.
            pendingResult.finish();
        }
        /**
         * Returns false when the intent has no action.
         */
        private boolean isValidateDailyIntent(Intent intent){
            String action = intent.getAction();
            if(action != null){
                return action.equals(actionValidateDaily);
            }
            return false;
        }

        /**
         * True if any of the four schedule flags is set.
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
     * Compares against the constant below; the caller has already ruled out null.
     */
    private boolean isValidateDailyAction(String action){
        return action.equals(actionValidateDaily);
    }
    /**
     * Alarm Intent actions;
     */
    private final static String actionValidateDaily =
            "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationDisplayTimeValidationBroadcastReceiver.ACTION_VALIDATE_DAILY";
}
