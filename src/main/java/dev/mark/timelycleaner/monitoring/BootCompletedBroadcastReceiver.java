/*
 * Restores the app's scheduled work after the device boots, running every step on a background
 * thread. onReceive checks for ACTION_BOOT_COMPLETED, calls goAsync, and queues tasks on one
 * single-thread executor in a fixed order. First comes a broadcast to the receiver that schedules
 * background media database updates, then notification scheduling, then the storage-use
 * notification validator. After these come cleanup and new-files indicator scheduling. Each task
 * builds its own ScheduleSettings from the context and decides for itself whether to act. The last
 * queued task finishes the pending result.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.mark.timelycleaner.cleaning.notifications.RenotificationBroadcastReceiver;
import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.media.ScheduleSettings;
import dev.mark.timelycleaner.utilities.scheduling.NewFilesIndicatorResetScheduler;
import dev.mark.timelycleaner.utilities.scheduling.cleanup.CleanupScheduler;
import dev.mark.timelycleaner.utilities.scheduling.notification.NotificationScheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompletedBroadcastReceiver.class.getSimpleName();
    /**
     * One executor per receiver instance; its single thread keeps the submitted tasks in
     * submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (isBootCompletedAction(intent.getAction())) {
            Logger.logInfo(TAG, " Boot completed broadcast received");
            PendingResult pendingResult = goAsync();

            scheduleBackgroundUpdates(context);
            runNotificationTasks(context);
            // Notification and storage-use notification tasks test hasRecurringSchedule in opposite ways, so with
            // an unchanged setting only one of them acts.
            runStorageUseNotificationTasks(context);
            runCleanupTasks(context);

            // The single-thread executor runs tasks in order, so the broadcast ends after all of them
            executor.submit(pendingResult::finish);
        }
    }

    /**
     * Returns false for a null action instead of throwing, so an intent without an action is
     * ignored.
     */
    private boolean isBootCompletedAction(String actionStr) {
        boolean hasBootCompletedAction = false;
        if (actionStr != null) {
            hasBootCompletedAction = actionStr.equals(Intent.ACTION_BOOT_COMPLETED);
        }
        return hasBootCompletedAction;
    }

    private void scheduleBackgroundUpdates(Context context) {
        executor.submit(() -> {
            // The explicit intent names the receiver class, so this broadcast is delivered only to
            // that component.
            context.sendBroadcast(new Intent(context,
                    ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.class));
        });
    }

    private void runNotificationTasks(Context context) {
        executor.submit(() -> {
            ScheduleSettings scheduleSettings = new ScheduleSettings(context);
            // With a recurring schedule, notifications are rescheduled and
            // RenotificationBroadcastReceiver is also triggered by an explicit broadcast.
            if (scheduleSettings.hasRecurringSchedule()) {
                NotificationScheduler scheduler = new NotificationScheduler(context);
                scheduler.schedule();

                Intent scheduleNotificationIntent =
                        new Intent(context, RenotificationBroadcastReceiver.class);
                context.sendBroadcast(scheduleNotificationIntent);
            }
        });
    }

    private void runStorageUseNotificationTasks(Context context) {
        executor.submit(() -> {
            ScheduleSettings scheduleSettings = new ScheduleSettings(context);
            // Acts only when no recurring schedule is set, and calls run directly on this executor
            // thread.
            if (!scheduleSettings.hasRecurringSchedule()) {
                WhatsAppStorageUseNotificationValidatorScheduler scheduler =
                        new WhatsAppStorageUseNotificationValidatorScheduler(context);
                scheduler.run();
            }
        });
    }

    private void runCleanupTasks(Context context) {
        executor.submit(() -> {
            ScheduleSettings scheduleSettings =
                    new ScheduleSettings(context);
            // Cleanup and the new-files indicator reset are scheduled only while no notification
            // is recorded as posted.
            if (!scheduleSettings.hasNotificationBeenPosted()) {
                CleanupScheduler cleanupScheduler = new CleanupScheduler(context);
                cleanupScheduler.schedule();

                NewFilesIndicatorResetScheduler newFilesIndicatorResetScheduler =
                        new NewFilesIndicatorResetScheduler(context);
                newFilesIndicatorResetScheduler.scheduleIndicatorReset();
            }
        });
    }
}
