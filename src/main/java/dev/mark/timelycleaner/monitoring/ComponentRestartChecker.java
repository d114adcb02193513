/*
 * Detects background components that appear to have stopped, using last-execution timestamps kept
 * in the app's shared preferences, and restarts them. run() first branches on the recurring
 * schedule: with one, the notification eligibility check timestamp decides whether
 * NotificationComponentsRestarter is invoked; without one, the WhatsApp storage-use notification
 * validator scheduler runs every time. It then checks the media database additions and deletions
 * timestamps, and a stale one sends a broadcast to
 * ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver, which re-enqueues both workers.
 * isRestartDue picks the staleness rule for each of the three keys it accepts.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.media.ScheduleSettings;
import dev.mark.timelycleaner.utilities.scheduling.notifications.NotificationComponentsRestarter;

import java.util.concurrent.TimeUnit;

public final class ComponentRestartChecker implements Runnable {
    private final Context context;

    public ComponentRestartChecker(Context context) {
        this.context = context;
    }

    /**
     * A missing key defaults to the current time, so a timestamp that was never written counts as
     * fresh rather than stale. The comparison is inclusive: a value stored exactly 24 hours ago
     * returns true, and one stored 23 hours ago returns false.
     */
    private boolean isOlderThanOneDay(SharedPreferences sharedPreferences, String key) {
        long currentTime = System.currentTimeMillis();
        long oneDayAgoTime = currentTime - TimeUnit.HOURS.toMillis(24);
        long lastExecutionTime = sharedPreferences.getLong(key, System.currentTimeMillis());
        return lastExecutionTime <= oneDayAgoTime;
    }

    /**
     * Unlike isOlderThanOneDay, a missing key defaults to 0, so a check that never ran is always
     * due. The limit is 12 hours when the daily schedule is on and 24 hours otherwise, compared
     * strictly. For example, with the daily schedule on, a last check 13 hours ago is due, but
     * with it off the check is not due.
     */
    private boolean isExecutionDue(SharedPreferences sharedPreferences, String key) {
        long currentTime = System.currentTimeMillis();
        long lastExecutionTime = sharedPreferences.getLong(key, 0);
        boolean isDailyScheduleEnabled = isDailyScheduleEnabled(sharedPreferences);
        if (isDailyScheduleEnabled) {
            long halfDayAgoTime = currentTime - TimeUnit.HOURS.toMillis(12);
            return lastExecutionTime < halfDayAgoTime;
        } else {
            long inactivityThresholdTime = currentTime - TimeUnit.HOURS.toMillis(24);
            return lastExecutionTime < inactivityThresholdTime;
        }
    }

    /**
     * Accepts exactly these three keys and throws IllegalArgumentException for any other. Callers
     * must therefore pass one of these strings verbatim, or run() fails.
     */
    private boolean isRestartDue(SharedPreferences sharedPreferences, String preferenceKey) {
        switch (preferenceKey) {
            case "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver.TIME_OF_LAST_ELIGIBLE_NOTIFICATION_CHECK":
                return isExecutionDue(sharedPreferences, preferenceKey);
            case "dev.mark.timelycleaner.monitoring.ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.background_media_database_additions_last_execution":
            case "dev.mark.timelycleaner.monitoring.ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.background_media_database_deletions_last_execution":
                return isOlderThanOneDay(sharedPreferences, preferenceKey);
            default:
                throw new IllegalArgumentException("Unknown last execution preference key");
        }
    }

    @Override
    public void run() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        ScheduleSettings scheduleSettings = new ScheduleSettings(context);
        if (scheduleSettings.hasRecurringSchedule()) {
            if (isRestartDue(sharedPreferences,
                    "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver.TIME_OF_LAST_ELIGIBLE_NOTIFICATION_CHECK")) {
                NotificationComponentsRestarter notificationComponentRestarter =
                        new NotificationComponentsRestarter(context);
                notificationComponentRestarter.restart();
                Logger.logInfo(ComponentRestartChecker.class.getSimpleName(), " notification components need to be restarted, requesting now");
            }
        } else {
            WhatsAppStorageUseNotificationValidatorScheduler whatsAppNotificationValidatorScheduler =
                    new WhatsAppStorageUseNotificationValidatorScheduler(context);
            whatsAppNotificationValidatorScheduler.run();
        }

        // The || short-circuits, so the deletions timestamp is read only when the additions
        // timestamp is still fresh. One broadcast covers both cases because the receiver
        // re-enqueues the pair together.
        if (isRestartDue(sharedPreferences,
                "dev.mark.timelycleaner.monitoring.ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.background_media_database_additions_last_execution") ||
                isRestartDue(sharedPreferences,
                        "dev.mark.timelycleaner.monitoring.ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.background_media_database_deletions_last_execution")) {
            // An explicit component intent, so only that receiver in this app gets it.
            Intent intent = new Intent(context, ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.class);
            context.sendBroadcast(intent);
            Logger.logInfo(ComponentRestartChecker.class.getSimpleName(), " background database updates components need to be restarted, requesting now");
        }
    }

    private boolean isDailyScheduleEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(
                "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);
    }
}
