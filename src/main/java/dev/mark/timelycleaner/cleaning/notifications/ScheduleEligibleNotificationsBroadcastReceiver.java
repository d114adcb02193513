/*
 * Starts a background thread for each broadcast; the thread runs only when a cleaning schedule and
 * notifications are both enabled. It takes today's local midnight and 24 hours later as an
 * inclusive range, then reads the next-eligible display times of the daily, first, second and
 * third notifications. The first of these, in that order, that falls in the range gets an exact
 * RTC_WAKEUP alarm at its display time, aimed at PostNotificationBroadcastReceiver with an action
 * that names it. The third can also qualify when its display time has passed but its delay has
 * not. Choosing second or third also cancels the notification shown under id 2.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class ScheduleEligibleNotificationsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Log tag for the inner thread's messages.
     */
    private final String tag = ScheduleEligibleNotificationsBroadcastReceiver.class.getSimpleName();
    /**
     * Holds the most recently started thread; each broadcast replaces it.
     */
    private Thread thread = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync is called on the main thread so the worker can finish the broadcast later.
        thread = new ScheduleEligibleThread(context, goAsync());
        thread.setName(ScheduleEligibleThread.class.getSimpleName());
        thread.start();
    }

    private class ScheduleEligibleThread extends Thread{

        private final Context context;
        private final PendingResult pendingResult;

        private ScheduleEligibleThread(Context context, PendingResult pendingResult) {
            this.context = context;
            this.pendingResult = pendingResult;
        }

        @Override
        public void run() {
            // Background priority keeps the preference reads and alarm setup off the foreground
            // scheduling path.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            final SharedPreferences sharedpreferences =
                    context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

            // Schedules default to false and notifications to true, so nothing is scheduled until
            // some schedule is saved as enabled.
            if(hasAnyScheduleEnabled(sharedpreferences) && isNotificationsEnabled(sharedpreferences)){
                scheduleEligibleNotifications(sharedpreferences);
            }

            // Called last so the broadcast stays alive until alarm scheduling is done.
            pendingResult.finish();
        }

        /**
         * Both ends are inclusive. With start 0 and end 86,400,000, both 0 and 86,400,000 count as
         * in range.
         */
        private boolean isInRange(long eligibleTime, long startTime, long endTime){
            return eligibleTime >= startTime && eligibleTime <= endTime;
        }

        /**
         * Always uses the third notification's delay, which matches its only caller. True while
         * displayTime plus that delay is still ahead of now.
         */
        private boolean isThirdNotificationWindowOpen(long thirdNotificationDisplayTime){
            long now = System.currentTimeMillis();
            long delayMillis = NotificationTiming.getNotificationDelayMillis("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification", context);

            return (thirdNotificationDisplayTime + delayMillis) > now;
        }

        /**
         * Example: a display time of 23:00 yesterday with a 2-hour delay gives a window open until
         * 01:00. At 00:30 the time is before today's start, the window is open, and now is past
         * the display time, so the result is true. A future time beyond the range returns false.
         */
        private boolean isEligibleNow(long displayTime, long windowStart, long windowEnd){
            if (isInRange(displayTime, windowStart, windowEnd)) {
                return true;
            } else if (isThirdNotificationWindowOpen(displayTime)) {
                // Outside the range, still eligible once the display time has passed but its delay has not
                return System.currentTimeMillis() > displayTime;
            }
            return false;
        }

        private void scheduleEligibleNotifications(SharedPreferences sharedpreferences){

            // Get the range of times that if the eligible notification display times are within, they'll be scheduled
            Calendar calendar = Calendar.getInstance();
            // Zeroing the hour, minute, second and millisecond gives local midnight: 14:37:12.345
            // becomes 00:00:00.000 on the same date.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long start = calendar.getTimeInMillis();
            // End is exactly 24 hours after start and is included by isInRange.
            long end = start + TimeUnit.HOURS.toMillis(24);

            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // One scheduler is created per run and used by whichever branch is chosen.
            final AlarmScheduler alarmScheduler = new AlarmScheduler(context);

            // Schedule the eligible notifications
            long dailyNotificationDisplayTime = sharedpreferences.getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time",
                            0L);

            // A missing key reads as 0, which never falls inside today's range.
            long firstNotificationDisplayTime = sharedpreferences.getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_next_eligible_display_time",
                            0L);

            long secondNotificationDisplayTime = sharedpreferences.getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_next_eligible_display_time",
                0L);

            long thirdNotificationDisplayTime = sharedpreferences.getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_next_eligible_display_time",
                            0L);

            Logger.logDebug(tag, "Display times: \n " +
                    "First Notification: " + firstNotificationDisplayTime + "\n " +
                    "Second Notification: " + secondNotificationDisplayTime + "\n " +
                    "Third Notification: " + thirdNotificationDisplayTime + "\n " +
                    "Daily Notification: " + dailyNotificationDisplayTime);


            // The else-if chain sets at most one alarm per run. If the daily and first times both
            // fall today, only the daily alarm is set.
            if(isInRange(dailyNotificationDisplayTime, start, end)){
                // Schedule a pending intent for posting the daily notification
                Intent intent = new Intent(context, PostNotificationBroadcastReceiver.class);
                intent.setAction("dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.action_post_daily_notification");
                // All four branches pass request code 2 and RTC_WAKEUP, so the alarm wakes the
                // device at the display time.
                alarmScheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP,
                        AlarmScheduler.AlarmType.EXACT,
                        intent,
                        2,
                        dailyNotificationDisplayTime);
                Logger.logDebug(tag, "Scheduled the daily notification");
            }
            else if(isInRange(firstNotificationDisplayTime, start, end)){
                // Schedule a pending intent for posting the first notification
                Intent intent = new Intent(context, PostNotificationBroadcastReceiver.class);
                // The action string identifies the first notification to the receiving
                // PostNotificationBroadcastReceiver.
                intent.setAction("dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver.action_schedule_first_notification");
                alarmScheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP,
                        AlarmScheduler.AlarmType.EXACT,
                        intent,
                        2,
                        firstNotificationDisplayTime);
                Logger.logDebug(tag, "Scheduled the first notification");
            }
            else if(isInRange(secondNotificationDisplayTime, start, end)){
                // Schedule a pending intent for posting the second notification
                Intent intent = new Intent(context, PostNotificationBroadcastReceiver.class);
                intent.setAction("dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver.action_schedule_second_notification");
                // Same alarm setup as the branches above, at the second notification's display
                // time.
                alarmScheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP,
                        AlarmScheduler.AlarmType.EXACT,
                        intent,
                        2,
                        secondNotificationDisplayTime);
                // Remove the currently posted cleaning notification
                notificationManager.cancel(2);
                Logger.logDebug(tag, "Scheduled the second notification");
            }
            else if(isEligibleNow(thirdNotificationDisplayTime, start, end)){
                // Schedule a pending intent for posting the third notification
                Intent intent = new Intent(context, PostNotificationBroadcastReceiver.class);
                intent.setAction("dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver.action_schedule_third_notification");
                // When this branch is chosen through an open window, the display time is already
                // past, and AlarmManager delivers past-due alarms right away.
                alarmScheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP,
                        AlarmScheduler.AlarmType.EXACT,
                        intent,
                        2,
                        thirdNotificationDisplayTime);
                // Remove the currently posted cleaning notification
                notificationManager.cancel(2);
                Logger.logDebug(tag, "Scheduled the third notification");
            }

        }

        /**
         * True if any of the four schedule flags is set; the keys must match what the settings
         * screens write.
         */
        private boolean hasAnyScheduleEnabled(SharedPreferences sharedpreferences){
            boolean hasDailySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);
            boolean hasWeeklySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false);;
            boolean hasThirtyDaySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false);;
            boolean hasFourteenDaySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false);;

            return (hasWeeklySchedule || hasThirtyDaySchedule ||
                    hasFourteenDaySchedule || hasDailySchedule);
        }

        /**
         * Defaults to true when the key has never been written.
         */
        private boolean isNotificationsEnabled(SharedPreferences sharedpreferences){
            return sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS", true);
        }
    }
}
