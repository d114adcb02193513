/*
 * Reads the schedule and notification flags from the settings preference file opened at
 * construction. It also writes the no-schedule flag when no recurring schedule is set.
 * applyDefaultSchedule relies on hasRecurringSchedule, so both depend on the keys matching those
 * the settings screens write.
 */
package dev.mark.timelycleaner.utilities.media;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and sets the chosen cleaning schedule in the settings preference file.
 */
public final class ScheduleSettings {

    private final SharedPreferences preferences;

    public ScheduleSettings(Context context) {
        this.preferences = context.getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    }

    /**
     * All four schedule flags default to false, so with no saved schedule this is false. The
     * no-schedule choice does not count.
     */
    public boolean hasRecurringSchedule() {
        // Each flag is read under the exact key its writer uses; an absent key reads as false.
        boolean dailyUserSchedule = preferences.getBoolean(
                "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);
        boolean weeklySchedule = preferences.getBoolean(
                "dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false);
        boolean thirtyDaySchedule = preferences.getBoolean(
                "dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false);
        boolean fourteenDaySchedule = preferences.getBoolean(
                "dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false);
        // E.g. only the fourteen-day flag set gives true; all four unset gives false.
        return weeklySchedule || thirtyDaySchedule || fourteenDaySchedule || dailyUserSchedule;
    }

    /**
     * Either flag marks the current cycle as notified.
     */
    public boolean hasNotificationBeenPosted() {
        // The first flag, if true, short-circuits the read of the second.
        return preferences.getBoolean(
                "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle",
                false) ||
                preferences.getBoolean(
                        "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle",
                        false);
    }

    /**
     * Without a recurring schedule, the no-schedule choice is stored, as the tutorial does when it
     * is completed. A recurring schedule is left unchanged. apply writes asynchronously.
     */
    public void applyDefaultSchedule() {
        if (!hasRecurringSchedule()) {
            // Only the no-schedule flag is written; the recurring flags are neither cleared nor
            // changed.
            preferences.edit()
                    .putBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", true)
                    .apply();
        }
    }
}
