/*
 * Runs after media cleaning finishes and clears the per-cycle state in shared preferences: the
 * eligibility time, notification and renotification flags, the monitoring flag and the running
 * deleted-file total. onReceive hands the work to a background thread through goAsync so the
 * synchronous commits run off the main thread. That thread is responsible for calling finish on
 * the pending result.
 */
package dev.mark.timelycleaner.cleaning;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import dev.mark.timelycleaner.monitoring.TotalMediaFilesFoundUpdateViabilityChecker;
import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.concurrent.TimeUnit;

/** Resets the preferences related to media cleaning on a background thread. */
public class OnMediaCleaningCompletedBroadcastReceiver extends BroadcastReceiver {
    private static String tag;
    /**
     * Holds only the most recent thread; each broadcast starts a new one.
     */
    private Thread cleanupThread;

    static {
        tag = OnMediaCleaningCompletedBroadcastReceiver.class.getSimpleName();
    }

    static String getTag() {
        return OnMediaCleaningCompletedBroadcastReceiver.tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync must be called inside onReceive; it keeps the broadcast alive after onReceive
        // returns, until finish is called.
        cleanupThread = new PreferenceResetThread(context, intent, goAsync());
        cleanupThread.setName(PreferenceResetThread.class.getSimpleName());
        cleanupThread.start();
    }

    private class PreferenceResetThread extends Thread {
        private final Context context;
        private final Intent intent;
        private final PendingResult pendingResult;

        private PreferenceResetThread(Context context,
                                      Intent intent,
                                      PendingResult pendingResult) {
            this.context = context;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            String sharedPreferenceName =
                    "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
            SharedPreferences preferences =
                    context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
            // All five clears run even if an earlier one fails, since each result is stored before
            // the check. commit writes synchronously and reports success or failure.
            boolean didEligibilityTimeRemovalSucceed = clearEligibilityConstraint(preferences);
            boolean didNotificationFlagRemovalSucceed = clearNotificationFlags(preferences);
            boolean didRenotificationFlagRemovalSucceed = clearRenotificationFlags(preferences);
            boolean didTotalMediaFilesFoundRemovalSucceed = clearMonitoringKey(preferences);
            boolean didTotalDeletedFileCountRemovalSucceed = clearDeletedFileCount(preferences);


            Logger.logDebug(
                    OnMediaCleaningCompletedBroadcastReceiver.getTag(),
                    "Attempting to clear preferences related to media cleaning");

            // Retry if the reset failed.
            if (!didEligibilityTimeRemovalSucceed ||
                    !didNotificationFlagRemovalSucceed ||
                    !didRenotificationFlagRemovalSucceed ||
                    !didTotalMediaFilesFoundRemovalSucceed ||
                    !didTotalDeletedFileCountRemovalSucceed) {

                Logger.logDebug(
                        OnMediaCleaningCompletedBroadcastReceiver.getTag(),
                        "Reset failed, retrying soon");

                // The retry re-delivers the same intent through an exact alarm five minutes from
                // now.
                AlarmScheduler.AlarmType alarmType = AlarmScheduler.AlarmType.EXACT;
                int requestCode = 12;
                long triggerAtMillis =
                        System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
                // The failed intent itself is scheduled again, so the retry runs this whole reset
                // a second time.
                new AlarmScheduler(context)
                        .scheduleAlarm(
                                AlarmManager.RTC_WAKEUP,
                                alarmType,
                                intent,
                                requestCode,
                                triggerAtMillis);
            }
            // finish runs on both paths, including after a retry is scheduled. Until it is called,
            // the system treats the broadcast as still in progress.
            pendingResult.finish();
        }

        private boolean clearEligibilityConstraint(SharedPreferences preferences) {
            return preferences.edit()
                    .remove("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint")
                    .commit();
        }

        /**
         * Clearing these flags makes the scheduling worker's cycle check false again until the
         * next cycle posts its notifications.
         */
        private boolean clearNotificationFlags(SharedPreferences preferences) {
            return preferences.edit()
                    .remove("dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle")
                    .remove("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle")
                    .remove("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.second_notification_executed_this_cycle")
                    .remove("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.third_notification_executed_this_cycle")
                    .commit();
        }

        private boolean clearRenotificationFlags(SharedPreferences preferences) {
            return preferences.edit()
                    .remove("dev.mark.timelycleaner.cleaning.notifications.RenotificationBroadcastReceiver.on_reboot_renotify_with_daily_notification")
                    .remove("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_first_notification")
                    .remove("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_second_notification")
                    .remove("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_third_notification")
                    .commit();
        }

        /**
         * The key comes from the monitoring checker, so both sides use one name.
         */
        private boolean clearMonitoringKey(SharedPreferences preferences) {
            return preferences.edit()
                    .remove(TotalMediaFilesFoundUpdateViabilityChecker.updatedThisCycleKey)
                    .commit();
        }

        /**
         * Removes the running total that MediaFileDeleter adds to after each task, so the next
         * cleaning counts from zero.
         */
        private boolean clearDeletedFileCount(SharedPreferences preferences) {
            return preferences.edit()
                    .remove("dev.mark.timelycleaner.cleaning.UpdateMediaCleaningProgressRunnable.incomplete_total_deleted_file_count")
                    .commit();
        }
    }
}
