/*
 * Starts a background thread for each broadcast and uses goAsync to keep the broadcast open until
 * the thread calls finish. The thread acts only when at least one cleaning schedule is enabled and
 * notifications are on. It then reads four renotify flags from the settings preferences and
 * handles only the first one set, in the order daily, first, second, third. For that flag it adds
 * the notification's delay to a stored display time: if the sum is already past, the flag is
 * cleared; otherwise the notification is posted again under id 2. Re-posting daily or third also
 * queues a charging-constrained cleaning worker on API 26 and up.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import dev.mark.timelycleaner.cleaning.MediaScheduledCleaningInitiatorWorker;
import dev.mark.timelycleaner.utilities.Logger;

public final class RenotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Log tag shared by every message the inner thread writes.
     */
    private final String tag = RenotificationBroadcastReceiver.class.getSimpleName();
    /**
     * Holds the thread started by the most recent onReceive; each new broadcast replaces the
     * reference.
     */
    private Thread thread = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync has to be called here on the main thread, before onReceive returns, so the
        // worker thread can finish the broadcast later; the thread owns the PendingResult from
        // this point.
        thread = new RenotificationThread(context, goAsync());
        thread.setName(RenotificationThread.class.getSimpleName());
        thread.start();
    }

    /**
     * An inner (non-static) class, so it can read the outer tag field.
     */
    private class RenotificationThread extends Thread{
        private final Context context;
        private final PendingResult pendingResult;

        private RenotificationThread(Context context, PendingResult pendingResult) {
            this.context = context;
            this.pendingResult = pendingResult;
        }

        @Override
        public void run() {
            // Lowers this thread's priority so the preference reads and notification work don't
            // compete with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            Logger.logDebug(tag, "Checking if renotification is necessary");
            final SharedPreferences sharedpreferences =
                    context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
            // Each schedule key defaults to false and the notification switch defaults to true, so
            // a device that has never saved a schedule does nothing here.
            if(hasAnyScheduleEnabled(sharedpreferences) && isNotificationsEnabled(sharedpreferences)){
                renotifyOnReboot(sharedpreferences);
            }
            // Called after any renotification work so the system keeps the broadcast alive until
            // that work is done.
            pendingResult.finish();
        }

        /**
         * True only when displayTime plus the tag's delay is strictly before now. For example,
         * 1,000,000 plus a delay of 600,000 gives 1,600,000: the result is true at 1,700,000 and
         * false at exactly 1,600,000. A missing key reads as 0, which counts as elapsed whenever
         * the delay alone is below the current epoch time.
         */
        private boolean hasCooldownElapsed(long displayTime, String notificationTag){
            long now = System.currentTimeMillis();
            long delayMillis = NotificationTiming.getNotificationDelayMillis(notificationTag, context);

            return (displayTime + delayMillis) < now;
        }

        /**
         * apply updates the in-memory preferences at once and writes to disk in the background, so
         * a later read in this process already sees false.
         */
        private void resetRenotifyFlag(SharedPreferences sharedpreferences, String key){
            sharedpreferences.edit()
                    .putBoolean(key, false)
                    .apply();
        }

        /**
         * The branches form an else-if chain, so one call handles at most one notification. With
         * both the daily and second flags set, only daily is examined and the second flag stays
         * set for a later run.
         */
        private void renotifyOnReboot(SharedPreferences sharedpreferences){

            // Fetched once and passed to postNotification in every branch below.
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            boolean renotifyWithDaily =
                    sharedpreferences.getBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationBroadcastReceiver.on_reboot_renotify_with_daily_notification",
                            false);
            boolean renotifyWithFirst =
                    sharedpreferences.getBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_first_notification",
                            false);
            boolean renotifyWithSecond =
                    sharedpreferences.getBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_second_notification",
                            false);
            boolean renotifyWithThird =
                    sharedpreferences.getBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_third_notification",
                            false);

            // This branch reads the daily notification's next-eligible display time; the first,
            // second and third branches read their previous-eligible display times.
            if(renotifyWithDaily){
                long nextEligibleDisplayTime =
                        sharedpreferences.getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time",
                                0L);
                // Once the window has passed, clearing the flag stops later runs from reposting.
                // Inside the window the flag stays set, so another run before the delay ends posts
                // the notification again.
                if(hasCooldownElapsed(nextEligibleDisplayTime, "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification")) {
                    resetRenotifyFlag(sharedpreferences,
                            "dev.mark.timelycleaner.cleaning.notifications.RenotificationBroadcastReceiver.on_reboot_renotify_with_daily_notification");
                    Logger.logDebug(tag, "User won't be renotified with the daily notification on reboot");
                }
                else{
                    postNotification("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification", notificationManager);
                    Logger.logDebug(tag, "Renotifying the user with the daily notification");

                    // Enqueue the cleaning initiator worker, to run once its constraints are met.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        // WorkManager is used only on API 26 and up; older devices just get the
                        // notification. Requiring charging makes the worker wait until the device
                        // is plugged in.
                        androidx.work.Constraints.Builder constraintsBuilder = new androidx.work.Constraints.Builder();
                        constraintsBuilder.setRequiresCharging(true);
                        androidx.work.Constraints constraints = constraintsBuilder.build();
                        WorkRequest workRequest = new OneTimeWorkRequest.Builder(MediaScheduledCleaningInitiatorWorker.class)
                                .setConstraints(constraints)
                                .build();
                        // Uses a plain enqueue, so each repost adds a separate one-time request.
                        WorkManager.getInstance(context).enqueue(workRequest);
                    }
                }
            }
            else if(renotifyWithFirst){
                // A missing key reads as 0, so the cooldown test below treats it as elapsed and
                // clears the flag.
                long previousEligibleDisplayTime =
                        sharedpreferences.getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_previous_eligible_display_time",
                                0L);
                // Same test as the daily branch, but with the first notification's own delay.
                if(hasCooldownElapsed(previousEligibleDisplayTime, "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification")) {
                    resetRenotifyFlag(sharedpreferences,
                            "dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_first_notification");
                    Logger.logDebug(tag, "User won't be renotified with the first notification on reboot");
                }
                else{
                    postNotification("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification", notificationManager);
                    Logger.logDebug(tag, "Renotifying the user with the first notification");
                }
            }
            else if(renotifyWithSecond){
                long previousEligibleDisplayTime =
                        sharedpreferences.getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_previous_eligible_display_time",
                                0L);
                // Same test, using the second notification's delay.
                if(hasCooldownElapsed(previousEligibleDisplayTime, "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification")) {
                    resetRenotifyFlag(sharedpreferences,
                            "dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_second_notification");
                    Logger.logDebug(tag, "User won't be renotified with the second notification on reboot");
                }
                else{
                    postNotification("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification", notificationManager);
                    Logger.logDebug(tag, "Renotifying the user with the second notification");
                }
            }
            else if(renotifyWithThird){
                long previousEligibleDisplayTime =
                        sharedpreferences.getLong("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_previous_eligible_display_time",
                                0L);
                // Same test, using the third notification's delay.
                if(hasCooldownElapsed(previousEligibleDisplayTime, "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification")) {
                    resetRenotifyFlag(sharedpreferences,
                            "dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_third_notification");
                    Logger.logDebug(tag, "User won't be renotified with the third notification on reboot");
                }
                else{
                    postNotification("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification", notificationManager);
                    // Like the daily branch, the third branch also queues the charging-constrained
                    // worker; the first and second branches only post.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        androidx.work.Constraints.Builder constraintsBuilder = new androidx.work.Constraints.Builder();
                        constraintsBuilder.setRequiresCharging(true);
                        androidx.work.Constraints constraints = constraintsBuilder.build();
                        WorkRequest workRequest = new OneTimeWorkRequest.Builder(MediaScheduledCleaningInitiatorWorker.class)
                                .setConstraints(constraints)
                                .build();
                        WorkManager.getInstance(context).enqueue(workRequest);
                    }
                    Logger.logDebug(tag, "Renotifying the user with the third notification");
                }
            }
        }

        /**
         * Every post uses the fixed id 2, the same id that
         * ScheduleEligibleNotificationsBroadcastReceiver cancels, so a new post replaces whatever
         * cleaning notification is shown instead of stacking.
         */
        private void postNotification(String notificationTag, NotificationManager notificationManager){
            notificationManager.notify(2 ,
                    (new CleaningNotifier(context)).buildNotification(notificationTag));
        }

        /**
         * Defaults to true, so notifications count as enabled until the user saves the switch as
         * off.
         */
        private boolean isNotificationsEnabled(SharedPreferences sharedpreferences){
            return sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS", true);
        }

        /**
         * True if any of the four schedule flags is set. The daily key sits under a different
         * prefix from the other three, and each key must match exactly what the settings screens
         * write.
         */
        private boolean hasAnyScheduleEnabled(SharedPreferences sharedpreferences){
            boolean hasDailySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);
            boolean hasWeeklySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false);;
            boolean hasThirtyDaySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false);;
            boolean hasFourteenDaySchedule = sharedpreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false);;

            return (hasWeeklySchedule || hasThirtyDaySchedule ||
                    hasFourteenDaySchedule || hasDailySchedule);
        }

    }
}
