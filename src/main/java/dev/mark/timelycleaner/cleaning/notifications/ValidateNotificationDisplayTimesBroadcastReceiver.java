package dev.mark.timelycleaner.cleaning.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import dev.mark.timelycleaner.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates the display times of notifications. A notification display time is considered invalid when it
 * has been set and, together with the notification's delay, lies in the past. When a notification display
 * time is invalid, the next eligible display time for that notification must be updated.
 */
public final class ValidateNotificationDisplayTimesBroadcastReceiver extends BroadcastReceiver {

    /** The tag for this class. */
    private final String tag = ValidateNotificationDisplayTimesBroadcastReceiver.class.getSimpleName();

    /** The thread on which all validation work is done. */
    private Thread thread;

    /**
     * The incoming intent is not used; a fresh intent for the update receiver is built on each
     * run.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Use a thread in conjunction with asynchronous broadcast receiver.
        thread = new ValidateDisplayTimesThread(context, goAsync());
        thread.setName(ValidateDisplayTimesThread.class.getSimpleName());
        thread.start();
    }

    /**
     * Thread that validates display times for notifications.
     */
    private class ValidateDisplayTimesThread extends Thread {

        /** Context to use for various purposes. */
        private final Context context;

        /** The pending result token that calls {@code finish()} when broadcast is finished. */
        private final BroadcastReceiver.PendingResult pendingResult;

        /**
         * Construct {@code ValidateDisplayTimesThread} with necessary parameters.
         *
         * @param context
         *            Context to use for various purposes.
         *
         * @param pendingResult
         *            The pending result token that calls {@code finish()} when broadcast
         *            is finished.
         */
        private ValidateDisplayTimesThread(final Context context,
                                           final BroadcastReceiver.PendingResult pendingResult) {

            this.context = context;
            this.pendingResult = pendingResult;
        }

        /**
         * Checks each notification of the active schedule and adds an update request for every
         * invalid one. If any were invalid, it clears the cleaning eligibility constraint and the
         * per-cycle flags, then sends one broadcast carrying all requests. finish is called
         * whether or not anything was invalid.
         */
        @Override
        public void run() {
            boolean rescheduleNeeded = false;
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            SharedPreferences sharedPreferences = this.context.getSharedPreferences(
                    "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

            if (hasAnyScheduleEnabled(sharedPreferences)) {
                // Explicit intent to the update receiver. Extras are set only for invalid
                // notifications, so valid ones are not advanced.
                Intent intent = new Intent(this.context, UpdateNotificationDisplayTimesBroadcastReceiver.class);

                // A daily schedule validates only the daily notification. Every other schedule
                // validates first, second and third.
                List<String> notifications = getNotificationsToValidate(sharedPreferences);

                for (String notification : notifications) {
                    if (!isNotificationValid(notification, sharedPreferences)) {
                        addUpdateRequest(notification, intent);

                        Logger.logDebug(tag, notification + " was invalid");

                        rescheduleNeeded = true;
                    }
                }

                if (rescheduleNeeded) {
                    Logger.logDebug(tag, "Invalid times were found");

                    // Both clears use apply, which updates the in-memory preferences at once and
                    // writes to disk later. Later reads in this process therefore see the removals
                    // before the disk write finishes.
                    clearCleaningEligibilityConstraint(sharedPreferences);

                    clearExecutionFlags(sharedPreferences);

                    // Notify UpdateNotificationDisplayTimesBroadcastReceiver
                    this.context.sendBroadcast(intent);
                }

                Logger.logDebug(tag, "Notification display times were validated");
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
            boolean dailyScheduleEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);

            boolean weeklyScheduleEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false);

            boolean thirtyDayScheduleEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false);

            boolean fourteenDayScheduleEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false);

            return (weeklyScheduleEnabled ||
                    thirtyDayScheduleEnabled ||
                    fourteenDayScheduleEnabled ||
                    dailyScheduleEnabled);
        }

        /**
         * Get the list of notifications to validate.
         *
         * @param sharedPreferences
         *            Preferences holding state of currently enabled cleaning schedule.
         *
         * @return The list of notifications to validate.
         */
        private List<String> getNotificationsToValidate(final SharedPreferences sharedPreferences) {
            List<String> notifications = new ArrayList<>();

            boolean dailyScheduleEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);

            if (dailyScheduleEnabled) {
                notifications.add("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification");

            } else {
                notifications.add("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification");

                notifications.add("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification");

                notifications.add("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification");
            }

            return notifications;
        }

        /**
         * Determine whether the next eligible display time of a notification is valid, that is unset
         * or not past due.
         *
         * @param notification
         *            The notification to check.
         *
         * @param sharedPreferences
         *            Preferences to use in the query.
         *
         * @return Whether the next eligible display time of a notification is valid.
         */
        private boolean isNotificationValid(final String notification,
                                            final SharedPreferences sharedPreferences) {

            long nextEligibleDisplayTime = getNextDisplayTime(notification, sharedPreferences);

            // An unset time of 0 counts as valid, and setting it is left to another receiver. Only
            // a set time whose due time has passed is invalid.
            return (isUnset(nextEligibleDisplayTime) ||
                    !isPastDue(nextEligibleDisplayTime, notification));
        }

        /**
         * Determine if a notification's next eligible display time has been set to default value.
         *
         * @param nextEligibleDisplayTime
         *            The next eligible display time to check.
         *
         * @return Whether a notification's next eligible display time has been set to default value.
         */
        private boolean isUnset(final long nextEligibleDisplayTime) {
            return nextEligibleDisplayTime == 0L;
        }

        /**
         * Determine whether the next eligible display time of a notification plus its delay is before now.
         *
         * @param nextEligibleDisplayTime
         *            Time to check.
         *
         * @param notification
         *            The notification to check whether due time has passed.
         *
         * @return Whether the next eligible display time of a notification is past due.
         */
        private boolean isPastDue(final long nextEligibleDisplayTime, final String notification) {
            // Example: a next time of 09:00 and a two-hour delay give 11:00. At 11:30 that is past
            // due. At exactly 11:00 it is not, since the test is strictly earlier than now.
            long notificationDelayMillis = NotificationTiming.
                    getNotificationDelayMillis(notification, this.context);

            long expectedDisplayTime = nextEligibleDisplayTime + notificationDelayMillis;

            return expectedDisplayTime < System.currentTimeMillis();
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

            // Same identifier-to-key mapping as the update receiver. Unknown identifiers throw
            // IllegalArgumentException, and a missing key returns 0.
            switch (notification) {
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification": {
                    return sharedPreferences.getLong(
                            "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_next_eligible_display_time",
                            defaultValue);
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification": {
                    return sharedPreferences.getLong(
                            "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_next_eligible_display_time",
                            defaultValue);
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification": {
                    return sharedPreferences.getLong(
                            "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_next_eligible_display_time",
                            defaultValue);
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification": {
                    return sharedPreferences.getLong(
                            "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time",
                            defaultValue);
                }
                default: {
                    throw new IllegalArgumentException("Unknown notification identifier");
                }
            }
        }

        /**
         * Clear the notification execution flags.
         *
         * @param sharedPreferences
         *            Preferences to use to clear flags.
         */
        private void clearExecutionFlags(final SharedPreferences sharedPreferences) {
            // Removes the per-cycle executed and posted flags in one apply. Keys that are absent
            // are ignored.
            sharedPreferences.edit().
                    remove("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle").
                    remove("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.second_notification_executed_this_cycle").
                    remove("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.third_notification_executed_this_cycle").
                    remove("dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle").
                    apply();
        }

        /**
         * Add the request to update notification's display time to Intent.
         *
         * @param notification
         *            The notification TAG to update.
         *
         * @param intent
         *            The Intent to add extra to.
         */
        private void addUpdateRequest(final String notification, Intent intent) {

            // The extra keys must match the ones the update receiver reads; only true is ever
            // written here. Unknown identifiers throw IllegalArgumentException.
            switch (notification) {
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification": {
                    intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_first_notification_display_time",
                            true);

                    Logger.logDebug(tag, "Inserted update request for first notification into Intent");

                    break;
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification": {
                    intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_second_notification_display_time",
                            true);

                    Logger.logDebug(tag, "Inserted update request for second notification into Intent");

                    break;
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification": {
                    intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_third_notification_display_time",
                            true);

                    Logger.logDebug(tag, "Inserted update request for third notification into Intent");

                    break;
                }
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification": {
                    intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_daily_notification_display_time",
                            true);

                    Logger.logDebug(tag, "Inserted update request for daily notification into Intent");

                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown notification identifier");
                }
            }
        }

        /**
         * Clear the cleaning eligibility time constraint.
         *
         * @param sharedPreferences
         *            Preferences to use to clear constraint.
         */
        private void clearCleaningEligibilityConstraint(final SharedPreferences sharedPreferences) {
            // Removes the key rather than writing a value, so later reads get their own default.
            sharedPreferences.edit().
                    remove("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint").
                    apply();
        }
    }
}
