/*
 * Decides on each scheduled run whether to launch media cleaning, from schedule, notification and
 * cycle state that other components keep in shared preferences. doWork requires at least one
 * schedule to be on. With notifications enabled it waits until the notification cycle has been
 * posted; with them disabled it waits until a stored display time has passed. Starting cleaning
 * means one service intent per enabled category from MediaCleaningIntentBuilder. On the
 * display-time path it also broadcasts a request to update that display time.
 */
package dev.mark.timelycleaner.cleaning;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver;
import dev.mark.timelycleaner.utilities.Logger;

public final class MediaScheduledCleaningInitiatorWorker extends Worker {
    private final String tag;
    private final Context context;

    public MediaScheduledCleaningInitiatorWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
        this.tag = MediaScheduledCleaningInitiatorWorker.class.getSimpleName();
    }

    @Override
    public Result doWork() {
        Logger.logDebug(tag,
                "Evaluating if media cleaning should be initiated...");

        String sharedPreferenceName =
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
        SharedPreferences preferences =
                context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);

        // Each key must match, character for character, the key its writer uses, or the read falls
        // back to its default.
        String dailyScheduleKey =
                "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule";
        String weeklyScheduleKey =
                "dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule";
        String fourteenDayScheduleKey =
                "dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule";
        String thirtyDayScheduleKey =
                "dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule";
        String notificationControlsKey =
                "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS";

        boolean dailySchedule =
                getBooleanPreference(preferences, dailyScheduleKey, false);
        boolean weeklySchedule =
                getBooleanPreference(preferences, weeklyScheduleKey, false);
        boolean fourteenDaySchedule =
                getBooleanPreference(preferences, fourteenDayScheduleKey, false);
        boolean thirtyDaySchedule =
                getBooleanPreference(preferences, thirtyDayScheduleKey, false);
        // Notification controls default to on, so a device with no saved choice takes the
        // cycle-completion path.
        boolean notificationControl =
                getBooleanPreference(preferences, notificationControlsKey, true);

        // With no schedule enabled, the run returns failure without starting anything.
        if (dailySchedule || weeklySchedule || fourteenDaySchedule || thirtyDaySchedule) {
            if (notificationControl) {
                // With notifications enabled, cleaning waits until the notification
                // cycle has completed.
                if (hasCycleCompleted(preferences)) {
                    Logger.logDebug(tag,
                            "Determined that cleaning should be initiated...");

                    // Success only means the services were started, not that cleaning finished.
                    startCleaningServices();
                    return Result.success();
                }
            } else {
                // With notifications disabled, cleaning starts once a notification
                // display time has been reached.
                if (isCleaningDue(preferences)) {
                    Logger.logDebug(tag,
                            "Determined that cleaning should be initiated...");

                    startCleaningServices();
                    // Only this path asks for a display time update, because here a display time,
                    // not a posted notification, triggered the cleaning.
                    broadcastNotificationTimeUpdate(preferences);
                    return Result.success();
                }
            }
        }
        // Failure covers both cases: no schedule is on, or a schedule is on but its cycle or
        // display time has not been reached.
        return Result.failure();
    }

    private boolean getBooleanPreference(SharedPreferences preferences,
                                         String key,
                                         boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * A stored time of 0 means the time was never set and never counts as due. && binds tighter
     * than ||. Example: daily time 0, third time 1000 and now 1500 give false || true, so cleaning
     * is due.
     */
    private boolean isCleaningDue(SharedPreferences preferences) {
        final long INITIAL_TIME = 0;

        String dailyKey =
                "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time";
        String thirdKey =
                "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_next_eligible_display_time";

        final long dailyNotificationEligibleDisplayTime =
                preferences.getLong(dailyKey, INITIAL_TIME);
        final long thirdNotificationEligibleDisplayTime =
                preferences.getLong(thirdKey, INITIAL_TIME);
        final long currentTime = System.currentTimeMillis();

        return currentTime >= dailyNotificationEligibleDisplayTime &&
                dailyNotificationEligibleDisplayTime != INITIAL_TIME ||
                currentTime >= thirdNotificationEligibleDisplayTime &&
                        thirdNotificationEligibleDisplayTime != INITIAL_TIME;
    }

    private void broadcastNotificationTimeUpdate(SharedPreferences preferences) {
        Intent intent = new Intent(getApplicationContext(),
                UpdateNotificationDisplayTimesBroadcastReceiver.class);

        String dailyScheduleKey =
                "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule";

        boolean dailyScheduleActive =
                preferences.getBoolean(dailyScheduleKey, false);

        // Only one display time is updated: the daily one when the daily schedule is on, otherwise
        // the third notification's. These are the same two times isCleaningDue checks.
        if (dailyScheduleActive) {
            intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_daily_notification_display_time",
                    true);
        } else {
            intent.putExtra("dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_third_notification_display_time",
                    true);
        }
        context.sendBroadcast(intent);
    }

    /**
     * The cycle counts as complete when all three notifications ran, or when the daily
     * notification was posted. Example: first and second true, third and daily false give false.
     */
    private boolean hasCycleCompleted(SharedPreferences preferences) {
        String dailyNotificationFlagName =
                "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle";

        boolean dailyNotificationPostedThisCycle =
                getBooleanPreference(preferences, dailyNotificationFlagName, false);

        String firstNotificationFlagName =
                "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle";

        String secondNotificationFlagName =
                "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.second_notification_executed_this_cycle";

        String thirdNotificationFlagName =
                "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.third_notification_executed_this_cycle";

        boolean firstNotificationExecutedThisCycle =
                getBooleanPreference(preferences, firstNotificationFlagName, false);

        boolean secondNotificationExecutedThisCycle =
                getBooleanPreference(preferences, secondNotificationFlagName, false);

        boolean thirdNotificationExecutedThisCycle =
                getBooleanPreference(preferences, thirdNotificationFlagName, false);

        boolean triNotificationsExecuted = firstNotificationExecutedThisCycle &&
                secondNotificationExecutedThisCycle
                && thirdNotificationExecutedThisCycle;

        return triNotificationsExecuted || dailyNotificationPostedThisCycle;
    }

    private void startCleaningServices() {
        Iterable<Intent> intents = new MediaCleaningIntentBuilder(getApplicationContext())
                .buildCleaningIntents();

        for (Intent intent : intents) {
            // From Android O on, services started from the background must use
            // startForegroundService, and the started service must then call startForeground
            // promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
}
