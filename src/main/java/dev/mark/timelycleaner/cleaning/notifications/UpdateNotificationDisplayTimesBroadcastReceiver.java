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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Update the display times of notifications and calculate the next display time of those notifications. Notification
 * types include:
 * <ul>
 *   <li>First Notification.</li>
 *   <li>Second Notification.</li>
 *   <li>Third Notification.</li>
 *   <li>Daily Notification.</li>
 * </ul>
 *
 * <p>Each update is done per notification.</p>
 */
public final class UpdateNotificationDisplayTimesBroadcastReceiver extends BroadcastReceiver {

    /** The tag for this class. */
    private static final String tag = UpdateNotificationDisplayTimesBroadcastReceiver.class.getSimpleName();

    /** The thread on which all rescheduling work is done. */
    private Thread thread;

    /**
     * Get the {@code TAG} associated with this class.
     * @return TAG The {@code TAG} associated with this class.
     */
    static String getTag() {
        return tag;
    }

    /**
     * Same goAsync pattern: the worker must call finish once, and the field keeps only the latest
     * thread.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Use a thread in conjunction with asynchronous broadcast receiver.
        thread = new UpdateDisplayTimesThread(context, intent, goAsync());
        thread.setName(UpdateDisplayTimesThread.class.getSimpleName());
        thread.start();
    }

    /**
     * Thread that updates display times for notifications.
     */
    private class UpdateDisplayTimesThread extends Thread {

        /** Context to use for various purposes. */
        private final Context context;

        /** Intent used to launch this broadcast receiver instance. */
        private final Intent intent;

        /** The pending result token that calls {@code finish()} when broadcast is finished. */
        private final BroadcastReceiver.PendingResult pendingResult;

        /**
         * Construct {@code UpdateDisplayTimesThread} with necessary parameters.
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
        private UpdateDisplayTimesThread(final Context context,
                                         final Intent intent,
                                         final BroadcastReceiver.PendingResult pendingResult) {

            this.context = context;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }

        /**
         * Only notifications whose update extra is true in the intent and whose stored next time
         * is non-zero are advanced. Work stops at the first failed write. Each success clears its
         * extra on this same intent before the intent is passed to the retry scheduler. The extras
         * still true then name only the notifications not yet advanced.
         */
        @Override
        public void run() {
            boolean rescheduleNeeded = false;

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            SharedPreferences sharedPreferences = this.context.getSharedPreferences(
                    "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

            // With no schedule flag set, nothing is updated and no retry is scheduled. This guard
            // also keeps calculateNextDisplayTime from throwing for lack of a schedule.
            if (hasAnyScheduleEnabled(sharedPreferences)) {
                List<String> notifications = new ArrayList<>();

                addNotificationsToUpdate(sharedPreferences, this.intent, notifications);

                // The order is first, second, third, daily, as built by addNotificationsToUpdate.
                for (String notification : notifications) {
                    if (!updateNotificationTimes(notification, sharedPreferences)) {
                        // Keep track of failure in case rescheduling is needed.
                        rescheduleNeeded = true;

                        Logger.logInfo(UpdateNotificationDisplayTimesBroadcastReceiver.getTag(),
                                " Failed to update " + notification);

                        // Stop at the first failure.
                        break;

                    } else {
                        Logger.logInfo(UpdateNotificationDisplayTimesBroadcastReceiver.getTag(),
                                " Successfully updated " + notification);

                        // Clearing only after a successful commit keeps the failed notification
                        // and the later ones requested on the intent.
                        clearUpdateExtra(notification, this.intent);
                    }
                }

                // Reschedule notification display time update when updating failed.
                if (rescheduleNeeded) {
                    // The logged list includes notifications already advanced in this run.
                    Logger.logInfo(UpdateNotificationDisplayTimesBroadcastReceiver.getTag(),
                            "Rescheduling update of " + notifications);

                    // Retries five minutes from now with the same, partly cleared intent. For
                    // example, a failure at 10:02:00 retries at 10:07:00.
                    long fiveMinutesMillis = TimeUnit.MINUTES.toMillis(5L);
                    long fiveMinutesFromNowMillis = System.currentTimeMillis() +
                            fiveMinutesMillis;

                    AlarmScheduler scheduler = new AlarmScheduler(this.context);

                    // Try again in five minutes.
                    scheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP, AlarmType.EXACT, this.intent, 15, fiveMinutesFromNowMillis);
                }
            }

            // Signal that the broadcast has finished.
            this.pendingResult.finish();
        }

        /**
         * Determine whether any cleaning schedule is enabled.
         *
         * @param sharedPreferences
         *            Preferences that contain enablement state of schedules.
         *
         * @return Whether any cleaning schedule is enabled.
         */
        private boolean hasAnyScheduleEnabled(final SharedPreferences sharedPreferences) {
            boolean weeklyScheduleEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false);

            boolean thirtyDayScheduleEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false);

            boolean fourteenDayScheduleEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false);

            boolean dailyScheduleEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);

            // Any one enabled flag is enough.
            return (weeklyScheduleEnabled ||
                    thirtyDayScheduleEnabled ||
                    fourteenDayScheduleEnabled ||
                    dailyScheduleEnabled);
        }

        /**
         * Add the notifications whose update is requested in the intent and whose next eligible display
         * time is set to the list.
         *
         * @param sharedPreferences
         *            The {@code SharedPreferences} holding the next eligible display times.
         *
         * @param intent
         *            The intent holding the update requests.
         *
         * @param notifications
         *            The list to add the notification TAGs to.
         */
        private void addNotificationsToUpdate(final SharedPreferences sharedPreferences,
                                              final Intent intent,
                                              final List<String> notifications) {

            // Missing extras read as false, so an intent without them requests no updates.
            boolean updateFirstNotification = intent.
                    getBooleanExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_first_notification_display_time",
                            false);

            boolean updateSecondNotification = intent.
                    getBooleanExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_second_notification_display_time",
                            false);

            boolean updateThirdNotification = intent.
                    getBooleanExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_third_notification_display_time",
                            false);

            boolean updateDailyNotification = intent.
                    getBooleanExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_daily_notification_display_time",
                            false);


            // A notification is added only if it is requested and already has a stored time. Unset
            // ones are left for the receiver that sets initial times.
            if (updateFirstNotification &&
                    hasNextDisplayTime(sharedPreferences,
                            "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_next_eligible_display_time")) {

                notifications.add("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification");
            }

            if (updateSecondNotification &&
                    hasNextDisplayTime(sharedPreferences,
                            "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_next_eligible_display_time")) {

                notifications.add("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification");
            }

            if (updateThirdNotification &&
                    hasNextDisplayTime(sharedPreferences,
                            "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_next_eligible_display_time")) {

                notifications.add("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification");
            }

            if (updateDailyNotification &&
                    hasNextDisplayTime(sharedPreferences,
                            "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time")) {

                notifications.add("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification");
            }
        }

        /**
         * Determine whether next display time has been configured for notification.
         *
         * @param sharedPreferences
         *            Preferences to use in the check.
         *
         * @param nextEligibleDisplayTimeKey
         *            The key to use for querying Shared Preferences.
         *
         * @return Whether next display time has been configured.
         */
        private boolean hasNextDisplayTime(SharedPreferences sharedPreferences, String nextEligibleDisplayTimeKey) {

            // Zero is the sentinel for unset, so a stored time of exactly 0 counts as not
            // configured.
            long defaultValue = 0L;
            long nextEligibleDisplayTime = sharedPreferences.
                    getLong(nextEligibleDisplayTimeKey, defaultValue);

            return nextEligibleDisplayTime != defaultValue;
        }

        /**
         * Query the next eligible display time configured.
         *
         * @param notification
         *            The notification to query.
         *
         * @param sharedPreferences
         *            Preferences to use in the query.
         *
         * @return The next eligible display time configured.
         */
        private long getNextDisplayTime(final String notification, final SharedPreferences sharedPreferences) {

            long defaultValue = 0L;

            // Maps a notification identifier to its next-time key. Any other string throws
            // IllegalArgumentException. Returns 0 when nothing is stored.
            switch (notification) {
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification": {
                    return sharedPreferences.
                            getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_next_eligible_display_time",
                                    defaultValue);
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification": {
                    return sharedPreferences.
                            getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_next_eligible_display_time",
                                    defaultValue);
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification": {
                    return sharedPreferences.
                            getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_next_eligible_display_time",
                                    defaultValue);
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification": {
                    return sharedPreferences.
                            getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time",
                                    defaultValue);
                }
                default: {
                    throw new IllegalArgumentException("Unknown notification identifier");
                }
            }
        }

        /**
         * Calculate the next eligible display time of a notification according to currently enabled schedule.
         *
         * @param currentNextDisplayTime
         *            The display time that is currently stored.
         *
         * @param sharedPreferences
         *            Preferences to use in the query.
         *
         * @return The next eligible display time for display.
         */
        private long calculateNextDisplayTime(long currentNextDisplayTime,
                                              final SharedPreferences sharedPreferences) {

            // The period is chosen in this order: daily, weekly, thirty-day, fourteen-day. The
            // configured seconds must be positive, otherwise the loop below never ends.
            long periodMillis;
            boolean isDailyScheduleEnabled = sharedPreferences.
                    getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);
            boolean isWeeklyScheduleEnabled = sharedPreferences.
                    getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false);
            boolean isThirtyDayScheduleEnabled = sharedPreferences.
                    getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false);
            boolean isFourteenDayScheduleEnabled = sharedPreferences.
                    getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false);

            if (isDailyScheduleEnabled) {
                periodMillis = TimeUnit.SECONDS.
                        toMillis(new DailyCleaningSchedule().getConfiguredSeconds());

            } else if (isWeeklyScheduleEnabled) {
                periodMillis = TimeUnit.SECONDS.
                        toMillis(new WeeklyCleaningSchedule().getConfiguredSeconds());

            } else if (isThirtyDayScheduleEnabled) {
                periodMillis = TimeUnit.SECONDS.
                        toMillis(new ThirtyDayCleaningSchedule().getConfiguredSeconds());

            } else if (isFourteenDayScheduleEnabled) {
                periodMillis = TimeUnit.SECONDS.
                        toMillis(new FourteenDayCleaningSchedule().getConfiguredSeconds());

            } else {
                throw new IllegalStateException("No schedule was set");
            }

            // Calculate next eligible display time after current time.
            do {
                // Always advances at least one period, even when the stored time is already in the
                // future, then keeps stepping until the time is strictly after now. Example:
                // stored day 1 09:00, weekly period, now day 20 12:00. The steps are day 8, day
                // 15, then day 22 09:00, which is returned.
                currentNextDisplayTime += periodMillis;
            } while (currentNextDisplayTime <= System.currentTimeMillis());

            return currentNextDisplayTime;
        }

        /**
         * Clear the extra configured for updating particular notification.
         *
         * @param notification
         *            The notification TAG to clear the extra for.
         *
         * @param intent
         *            The intent responsible for the update of the notification's display time.
         */
        private void clearUpdateExtra(final String notification, final Intent intent) {
            // Writes false rather than removing the extra; reads that default to false treat both
            // the same.
            switch (notification) {
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification": {
                    intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_first_notification_display_time",
                            false);
                    break;
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification": {
                    intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_second_notification_display_time",
                            false);
                    break;
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification": {
                    intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_third_notification_display_time",
                            false);
                    break;
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification": {
                    intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_daily_notification_display_time",
                            false);

                    // For the daily notification, the first-notification request is cleared as
                    // well as the daily one.
                    intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_first_notification_display_time",
                            false);
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown notification identifier");
                }
            }
        }

        /**
         * Update the next eligible display time of a notification.
         *
         * @param notification
         *            The name of the notification to update.
         *
         * @param sharedPreferences
         *            The preferences to use in the update.
         */
        private boolean updateNotificationTimes(final String notification, final SharedPreferences sharedPreferences) {
            // Get previous next display time
            long currentNextDisplayTime = getNextDisplayTime(notification, sharedPreferences);

            // Get calculated new next display time according to current schedule
            long calculatedNextDisplayTime = calculateNextDisplayTime(currentNextDisplayTime, sharedPreferences);

            // The old next time is saved as the previous time and the new one as next, in one edit
            // and one commit. A false result makes the caller stop and reschedule.
            switch (notification) {
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification": {
                    return sharedPreferences.edit()
                            .putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_next_eligible_display_time",
                                    calculatedNextDisplayTime)
                            .putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_previous_eligible_display_time",
                                    currentNextDisplayTime).commit();
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification": {
                    return sharedPreferences.edit()
                            .putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_next_eligible_display_time",
                                    calculatedNextDisplayTime)
                            .putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_previous_eligible_display_time",
                                    currentNextDisplayTime).commit();
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification": {
                    return sharedPreferences.edit()
                            .putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_next_eligible_display_time",
                                    calculatedNextDisplayTime)
                            .putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_previous_eligible_display_time",
                                    currentNextDisplayTime).commit();
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification": {
                    return sharedPreferences.edit()
                            .putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time",
                                    calculatedNextDisplayTime)
                            .putLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_previous_eligible_display_time",
                                    currentNextDisplayTime).commit();
                }
                default: {
                    throw new IllegalArgumentException("Unknown notification identifier");
                }
            }
        }
    }
}
