package dev.mark.timelycleaner.cleaning.notifications;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.AlarmScheduler.AlarmType;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Broadcast Receiver which sets initial display times for notifications.
 */
public final class SetNotificationDisplayTimesBroadcastReceiver extends BroadcastReceiver {

    /** The name of this class. */
    private static String tag = SetNotificationDisplayTimesBroadcastReceiver.class.getSimpleName();

    /** The thread that executes set logic. */
    private Thread thread;

    /**
     * Get the name of this class.
     *
     * @return The name of this class.
     */
    static String getTag() {
        return tag;
    }

    /**
     * Calls goAsync so the broadcast stays open after onReceive returns. The worker thread must
     * call finish on the pending result exactly once. A new thread is started for each broadcast,
     * and the field keeps only the latest one.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Use a thread in conjunction with asynchronous broadcast receiver.
        thread = new SetDisplayTimesThread(context, intent, goAsync());
        thread.setName(SetDisplayTimesThread.class.getSimpleName());
        thread.start();
    }

    /**
     * Thread that sets display times for notifications.
     */
    private class SetDisplayTimesThread extends Thread {

        /** Context to use for various purposes. */
        private final Context context;

        /** Intent used to launch this broadcast receiver instance. */
        private final Intent intent;

        /**
         * The pending result token that calls {@code finish()} when broadcast is
         * finished.
         */
        private final BroadcastReceiver.PendingResult pendingResult;

        /**
         * Runs at background priority. It reads the schedule flags and stores the first display
         * times for the active schedule. If the write fails, it schedules this same intent to fire
         * again in five minutes. finish is called at the end whether or not the write succeeded.
         */
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

            // Throws IllegalStateException when no schedule flag is set, so this receiver should
            // only be triggered once a schedule is enabled.
            CleaningSchedule schedule = selectSchedule(sharedPreferences);
            boolean success;

            // The daily check comes first here and in selectSchedule. So when the daily flag is
            // set, the schedule passed on is always the daily one and only the daily key is
            // written.
            if (isScheduleEnabled("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule",
                    sharedPreferences)) {

                success = storeDailyDisplayTime(sharedPreferences, schedule);
            } else {
                success = storeNotificationDisplayTimes(sharedPreferences, schedule);
            }

            // If there was a failure storing notification display times then schedule another
            // update to occur soon.
            if (!success) {

                // Example: a failure at 14:00:00 sets the retry for 14:05:00 wall-clock time.
                final long fiveMinutesMillis = TimeUnit.MINUTES.toMillis(5L);
                final long fiveMinutesFromNowMillis = System.currentTimeMillis() +
                        fiveMinutesMillis;

                AlarmScheduler scheduler = new AlarmScheduler(context);

                // Reuses the incoming intent so the retry reaches this receiver with the same
                // extras.
                scheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP, AlarmType.EXACT, intent, 11,
                        fiveMinutesFromNowMillis);

                Logger.logDebug(getTag(), "Failed to set notification display times, retrying soon");
            }

            // Signal that the broadcast has finished.
            pendingResult.finish();
        }

        /**
         * Construct {@code SetDisplayTimesThread} with necessary parameters.
         *
         * @param context
         *            Context to use for various purposes.
         *
         * @param intent
         *            Intent used to launch this broadcast receiver instance.
         *
         * @param pendingResult
         *            The pending result token that calls {@code finish()} when broadcast
         *            is finished.
         */
        private SetDisplayTimesThread(final Context context,
                final Intent intent,
                final BroadcastReceiver.PendingResult pendingResult) {

            this.context = context;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }

        /**
         * Determine whether a schedule is enabled.
         *
         * @param key
         *            Name of schedule.
         *
         * @param sharedPreferences
         *            Preferences that hold state of schedule.
         *
         * @return Whether schedule is enabled.
         */
        private boolean isScheduleEnabled(final String key,
                final SharedPreferences sharedPreferences) {

            return sharedPreferences.getBoolean(key, false);
        }

        /**
         * Select an applicable schedule for which display times can be set.
         *
         * @param sharedPreferences
         *            Preferences that hold state of the schedule.
         *
         * @return CleaningSchedule
         *            An applicable schedule for which display times can be set.
         */
        private CleaningSchedule selectSchedule(SharedPreferences sharedPreferences) {
            // When several flags are set, the first enabled one in this order wins: daily, weekly,
            // fourteen-day, thirty-day.
            if (isScheduleEnabled("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule",
                    sharedPreferences)) {

                return new DailyCleaningSchedule();

            } else if (isScheduleEnabled("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule",
                    sharedPreferences)) {

                return new WeeklyCleaningSchedule();

            } else if (isScheduleEnabled("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule",
                    sharedPreferences)) {

                return new FourteenDayCleaningSchedule();

            } else if (isScheduleEnabled("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule",
                    sharedPreferences)) {

                return new ThirtyDayCleaningSchedule();

            } else {
                // Reached only when every schedule flag is false or missing.
                throw new IllegalStateException("No schedule has been set");
            }
        }

        /**
         * Store daily notification display time.
         *
         * @param sharedPreferences
         *            Preferences to use for storing state.
         *
         * @param schedule
         *            Schedule to use for notification display times.
         */
        private boolean storeDailyDisplayTime(SharedPreferences sharedPreferences, CleaningSchedule schedule) {
            // Only hour and minute are replaced, so the date, seconds and milliseconds of now are
            // kept, in the default time zone. Example: a run at 14:37:12.500 gives today
            // 09:00:12.500, which is already in the past. The stored time is that base plus the
            // first-notification offset. commit writes synchronously, and its false result drives
            // the retry.
            Calendar calendar = Calendar.getInstance();
            // At all display times, set hour to 9:00 am
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);

            // Beginning of the cycle
            long cycleStartMillis = calendar.getTimeInMillis();

            // Display time for daily notification
            long dailyDisplayTime = cycleStartMillis +
                            TimeUnit.SECONDS.toMillis(schedule.getFirstNotificationSeconds());

            // Store value for daily notification.
            return sharedPreferences.edit().
                    putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time",
                            dailyDisplayTime).
                    commit();
        }

        /**
         * Store the display times for notifications.
         *
         * @param sharedPreferences
         *            Preferences to use for storing state.
         *
         * @param schedule
         *            Schedule to use for notification display times.
         */
        private boolean storeNotificationDisplayTimes(SharedPreferences sharedPreferences,
                                                   CleaningSchedule schedule) {
            // Uses the same 9:00 base as the daily case. The first and second times add their
            // schedule offsets, and the third time is the base plus the whole cycle length. All
            // three go into one edit and one commit, whose result decides whether a retry is
            // scheduled.
            Calendar calendar = Calendar.getInstance();
            // At all display times, set hour to 9:00 am
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);

            // Beginning of the cycle
            long cycleStartMillis = calendar.getTimeInMillis();

            // Display time for first notification
            long firstNotificationDisplayTime = cycleStartMillis +
                            TimeUnit.SECONDS.toMillis(schedule.getFirstNotificationSeconds());

            // Display time for second notification
            long secondNotificationDisplayTime = cycleStartMillis +
                    TimeUnit.SECONDS.toMillis(schedule.getSecondNotificationSeconds());

            // Display time for third notification
            long thirdNotificationDisplayTime = cycleStartMillis +
                    TimeUnit.SECONDS.toMillis(schedule.getCycleSeconds());

            // Store values for all three notifications.
            return sharedPreferences.edit().
                    putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_next_eligible_display_time",
                            firstNotificationDisplayTime).
                    putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_next_eligible_display_time",
                            secondNotificationDisplayTime).
                    putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_next_eligible_display_time",
                            thirdNotificationDisplayTime).
                    commit();
        }
    }
}
