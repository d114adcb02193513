/*
 * Reacts to the power-connected broadcast by starting media cleaning at once, but only when a
 * cleaning schedule is set and a scheduled notification is pending. The checks run on a background
 * thread that holds the goAsync PendingResult, so onReceive returns quickly while the broadcast
 * stays alive until finish. When notification controls are off, the thread also broadcasts a
 * request to update the notification display time that matches the active schedule.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import dev.mark.timelycleaner.cleaning.MediaCleaningIntentBuilder;
import dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.List;

public final class OnPowerConnectedBroadcastReceiver extends BroadcastReceiver {
    private Thread worker;

    /**
     * Null-safe comparison. Any other action is ignored, and goAsync is not called for it, so the
     * broadcast completes normally.
     */
    private boolean isPowerConnectedAction(String action) {
        return action != null && action.equals(Intent.ACTION_POWER_CONNECTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String TAG = OnPowerConnectedBroadcastReceiver.class.getSimpleName();
        Logger.logInfo(TAG, " Broadcast received");

        if (isPowerConnectedAction(action)) {
            // goAsync must be called inside onReceive. The returned PendingResult is handed to the
            // thread, which owns the duty of calling finish.
            worker = new ImmediateCleaningThread(context, goAsync());
            worker.setName(ImmediateCleaningThread.class.getSimpleName());
            worker.start();
        }
    }

    private class ImmediateCleaningThread extends Thread {
        private final Context context;
        private final PendingResult pendingResult;

        /**
         * Works in two modes. With controls on (the default), a notification is pending when the
         * third notification ran together with the first or second, or when the daily one was
         * posted this cycle; the second alone without the third gives false. With controls off, it
         * compares the stored next-eligible display times with now, and a 0 (unset) time never
         * counts. For example, a third time of 10:00 with now at 10:05 gives true.
         */
        private boolean hasPendingNotification(SharedPreferences sharedPreferences) {
            boolean dailyNotificationWasPostedThisCycle = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle",
                    false);
            boolean firstNotificationExecutedThisCycle = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle",
                    false);
            boolean secondNotificationExecutedThisCycle = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.second_notification_executed_this_cycle",
                    false);
            boolean thirdNotificationExecutedThisCycle = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.third_notification_executed_this_cycle",
                    false);

            boolean notificationControlsEnabled = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS", true);
            if (notificationControlsEnabled) {
                return (firstNotificationExecutedThisCycle && thirdNotificationExecutedThisCycle) ||
                        (secondNotificationExecutedThisCycle && thirdNotificationExecutedThisCycle) ||
                        dailyNotificationWasPostedThisCycle;
            } else {
                long currentTime = System.currentTimeMillis();
                long dailyNotificationDisplayTime = sharedPreferences.getLong(
                        "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time", 0);
                long thirdNotificationDisplayTime = sharedPreferences.getLong(
                        "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_next_eligible_display_time", 0);
                return (currentTime >= dailyNotificationDisplayTime &&
                        dailyNotificationDisplayTime != 0) ||
                        (currentTime >= thirdNotificationDisplayTime &&
                                thirdNotificationDisplayTime != 0);
            }
        }

        /**
         * All four flags default to false, so an install with no schedule chosen never starts
         * immediate cleaning.
         */
        private boolean isCleaningScheduled(SharedPreferences sharedPreferences) {
            boolean dailyUserSchedule = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);
            boolean weeklySchedule = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false);
            boolean thirtyDaySchedule = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false);
            boolean fourteenDaySchedule = sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false);
            return weeklySchedule || thirtyDaySchedule || fourteenDaySchedule || dailyUserSchedule;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
            // The && short-circuits, so notification state is read only when some schedule is set.
            if (isCleaningScheduled(sharedPreferences) && hasPendingNotification(sharedPreferences)) {
                // A cleaning schedule is set and a scheduled notification is due or was posted this cycle
                boolean notificationControlsEnabled = sharedPreferences.getBoolean(
                        "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS", true);
                String TAG = OnPowerConnectedBroadcastReceiver.class.getSimpleName();
                Logger.logInfo(TAG, " Immediate cleaning started");
                startCleaningServices();
                // Only the controls-off mode relies on display times, so only that mode asks for
                // them to be updated after cleaning starts.
                if (!notificationControlsEnabled) {
                    requestNotificationTimeUpdate(context, sharedPreferences);
                }
            }
            // Reached whether or not cleaning started, which ends the async broadcast on both
            // outcomes of the checks.
            pendingResult.finish();
        }

        private ImmediateCleaningThread(Context context, PendingResult pendingResult) {
            this.context = context;
            this.pendingResult = pendingResult;
        }

        /**
         * From API 26 (Oreo) on, background apps must use startForegroundService, and the started
         * service then has to call startForeground promptly. If the builder returns an empty list,
         * nothing is started.
         */
        private void startCleaningServices() {
            MediaCleaningIntentBuilder intentBuilder = new MediaCleaningIntentBuilder(context.getApplicationContext());
            List<Intent> cleaningIntents = intentBuilder.buildCleaningIntents();

            // Start a cleaning service for each built intent
            for (Intent intent : cleaningIntents) {
                // If the android version is Oreo or above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    // If the android version is below Oreo
                    context.startService(intent);
                }
            }
        }

        /**
         * Exactly one extra is set to true: the daily display time when the daily schedule is on,
         * and the third notification's display time otherwise.
         */
        private void requestNotificationTimeUpdate(Context context, SharedPreferences sharedPreferences) {
            Intent intent = new Intent(context, UpdateNotificationDisplayTimesBroadcastReceiver.class);
            if (sharedPreferences.getBoolean(
                    "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false)) {
                intent.putExtra(
                        "dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_daily_notification_display_time",
                        true);
            } else {
                intent.putExtra(
                        "dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_third_notification_display_time",
                        true);
            }
            context.sendBroadcast(intent);
        }
    }
}
