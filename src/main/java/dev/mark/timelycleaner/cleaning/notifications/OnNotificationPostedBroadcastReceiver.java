/*
 * Records that a notification was posted and, for the daily and third notifications, queues the
 * cleaning initiator worker. onReceive filters four posted actions and passes the whole Intent to
 * a background thread under goAsync. When any cleaning schedule is on, the thread runs a chain of
 * synchronous preference commits. First it sets the reboot renotification flag. For first or daily
 * it then stores the current time as the cleaning eligibility time. Last it marks the notification
 * executed this cycle. Each step runs only if the previous commit succeeded; if any failed, an
 * exact wakeup alarm rebroadcasts the same Intent five minutes later and the whole chain repeats.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import dev.mark.timelycleaner.cleaning.MediaScheduledCleaningInitiatorWorker;
import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class OnNotificationPostedBroadcastReceiver extends BroadcastReceiver {

    private Thread thread;
    /**
     * Instance field, so the inner thread reads it through the enclosing receiver.
     */
    private final String tag = OnNotificationPostedBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if (intentAction != null && isPostedAction(intentAction)) {

            // The whole Intent is kept, not only its action, so that a retry can reschedule it
            // unchanged.
            thread = new OnNotificationPostedThread(context, intent, goAsync());
            thread.setName(OnNotificationPostedThread.class.getSimpleName());
            thread.start();
        }
    }


    private boolean isPostedAction(String intentAction) {
        // Exact-match set. Its entries equal the strings returned by
        // PostNotificationBroadcastReceiver.getPostedAction and the case labels in the switches
        // below.
        Set<String> onPostedIntentSet = new HashSet<>();

        onPostedIntentSet.add("dev.mark.timelycleaner.cleaning.notifications.OnNotificationPostedBroadcastReceiver.action_on_daily_notification_posted");
        onPostedIntentSet.add("dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                ".ACTION_ON_FIRST_NOTIFICATION_POSTED");
        onPostedIntentSet.add("dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                ".ACTION_ON_SECOND_NOTIFICATION_POSTED");
        onPostedIntentSet.add("dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                ".ACTION_ON_THIRD_NOTIFICATION_POSTED");

        return onPostedIntentSet.contains(intentAction);
    }

    private class OnNotificationPostedThread extends Thread {
        private final Context context;
        private final Intent intent;
        private final PendingResult pendingResult;

        private OnNotificationPostedThread(Context context, Intent intent, PendingResult pendingResult) {
            this.context = context;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }

        /**
         * True when at least one of the four schedule flags is set. A missing key reads as false,
         * so with no stored schedule nothing is recorded or retried.
         */
        private boolean hasAnySchedule(SharedPreferences preferences) {
            boolean hasWeeklySchedule = preferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule",
                    false);
            boolean hasThirtyDaySchedule = preferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule",
                    false);
            boolean hasFourteenDaySchedule = preferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule",
                    false);
            boolean hasDailySchedule = preferences.getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule",
                    false);

            return hasWeeklySchedule || hasThirtyDaySchedule
                    || hasFourteenDaySchedule || hasDailySchedule;
        }

        private boolean isNotNull(String string) {
            return string != null;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            String action = intent.getAction();
            SharedPreferences preferences =
                    context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                            Context.MODE_PRIVATE);

            // When no schedule is on, nothing is written and the thread goes straight to finish.
            if (isNotNull(action) && hasAnySchedule(preferences)) {

                Logger.logDebug(tag, action);

                // result holds the outcome of the latest commit. A false from any step skips every
                // later step and leads into the retry block.
                boolean result = setRenotifyOnReboot(action, preferences);

                if (isFirstOrDailyAction(action) && result) {
                    // Only first and daily store the eligibility time. Second and third leave the
                    // value stored earlier in place.
                    result = recordEligibilityTime(preferences);
                }

                if (result) {
                    result = markNotificationExecuted(action, preferences);
                }

                // The worker is queued only when every commit succeeded, and only for the daily or
                // third notification.
                if (result && isDailyOrThirdAction(action)) {
                    // Below Android O no worker is queued, but the commits above still stand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // With the charging constraint, WorkManager holds the worker until the
                        // device is charging.
                        Constraints constraints = new Constraints.Builder()
                                .setRequiresCharging(true)
                                .build();

                        OneTimeWorkRequest scheduledCleaningInitiator =
                                new OneTimeWorkRequest.Builder(MediaScheduledCleaningInitiatorWorker.class)
                                        .setConstraints(constraints)
                                        .build();

                        WorkManager.getInstance(context).enqueue(scheduledCleaningInitiator);
                    }
                }
                // Example: a commit fails when currentTimeMillis is 1,000,000, so triggerAtMillis
                // becomes 1,000,000 + 300,000 = 1,300,000. At that time the same Intent is
                // redelivered, and the chain restarts at setRenotifyOnReboot, rewriting any values
                // already committed.
                if (!result) {
                    Logger.logDebug(tag, action + " needs to be retried");

                    AlarmScheduler alarmScheduler = new AlarmScheduler(context);

                    long triggerAtMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);

                    // Redeliver the same broadcast in five minutes
                    alarmScheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP, AlarmScheduler.AlarmType.EXACT,
                            intent, 8, triggerAtMillis);
                }
            }

            // Runs after success, after retry scheduling, and when the schedule check skipped
            // everything, releasing the broadcast held by goAsync.
            pendingResult.finish();
        }

        private boolean isDailyOrThirdAction(String action) {
            return action.equals("dev.mark.timelycleaner.cleaning.notifications.OnNotificationPostedBroadcastReceiver" +
                    ".action_on_daily_notification_posted") ||
                    action.equals("dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                            ".ACTION_ON_THIRD_NOTIFICATION_POSTED");
        }

        /**
         * commit writes synchronously and returns whether the write succeeded, which is what the
         * retry logic needs. apply would give no such answer.
         */
        private boolean recordEligibilityTime(SharedPreferences preferences) {
            return preferences.edit()
                    .putLong("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                            System.currentTimeMillis())
                    .commit();
        }

        /**
         * The first case also resets the second executed flag to false, so a cycle that starts
         * with the first notification drops the earlier second mark. Second and third set only
         * their own flag.
         */
        private boolean markNotificationExecuted(String intentAction, SharedPreferences sharedPreferences) {
            boolean result;
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

            switch (intentAction) {
                case "dev.mark.timelycleaner.cleaning.notifications.OnNotificationPostedBroadcastReceiver.action_on_daily_notification_posted":

                    result = preferencesEditor.putBoolean(
                            "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver" +
                                    ".daily_notification_was_posted_this_cycle", true)
                            .commit();

                    break;
                case "dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                        ".ACTION_ON_FIRST_NOTIFICATION_POSTED":

                    result = preferencesEditor.putBoolean(
                            "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService" +
                                    ".first_notification_executed_this_cycle", true)
                            .putBoolean("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService" +
                                    ".second_notification_executed_this_cycle", false)
                            .commit();

                    break;
                case "dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                        ".ACTION_ON_SECOND_NOTIFICATION_POSTED":

                    result = preferencesEditor.putBoolean(
                            "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService" +
                                    ".second_notification_executed_this_cycle", true)
                            .commit();

                    break;
                case "dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                        ".ACTION_ON_THIRD_NOTIFICATION_POSTED":

                    result = preferencesEditor.putBoolean(
                            "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService" +
                                    ".third_notification_executed_this_cycle", true)
                            .commit();

                    break;
                default:
                    throw new IllegalArgumentException("Unknown intentAction");
            }

            return result;
        }


        /**
         * Each upcoming-cleaning case sets its own flag and clears the one before it in the cycle:
         * first clears third, second clears first, third clears second. Posted in the order first,
         * second, third, only the latest stays set. The daily flag is set on its own and clears
         * nothing.
         */
        private boolean setRenotifyOnReboot(String intentAction, SharedPreferences sharedPreferences) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            boolean result;

            switch (intentAction) {
                case "dev.mark.timelycleaner.cleaning.notifications.OnNotificationPostedBroadcastReceiver.action_on_daily_notification_posted":

                    result = preferencesEditor.putBoolean(
                            "dev.mark.timelycleaner.cleaning.notifications.RenotificationBroadcastReceiver" +
                                    ".on_reboot_renotify_with_daily_notification", true)
                            .commit();

                    break;
                case "dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                        ".ACTION_ON_FIRST_NOTIFICATION_POSTED":

                    result = preferencesEditor.putBoolean(
                            "dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService" +
                                    ".on_reboot_renotify_with_first_notification", true)
                            .putBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService" +
                                    ".on_reboot_renotify_with_third_notification", false)
                            .commit();

                    break;
                case "dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                        ".ACTION_ON_SECOND_NOTIFICATION_POSTED":

                    result = preferencesEditor.putBoolean(
                            "dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService" +
                                    ".on_reboot_renotify_with_second_notification", true)
                            .putBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService" +
                                    ".on_reboot_renotify_with_first_notification", false)
                            .commit();

                    break;
                case "dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                        ".ACTION_ON_THIRD_NOTIFICATION_POSTED":

                    result = preferencesEditor.putBoolean(
                            "dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService" +
                                    ".on_reboot_renotify_with_third_notification", true)
                            .putBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService" +
                                    ".on_reboot_renotify_with_second_notification", false)
                            .commit();

                    break;
                default:
                    throw new IllegalArgumentException("Unknown intentAction");
            }

            return result;
        }

        /**
         * True for the first and daily posted actions, the two that store the eligibility time.
         */
        private boolean isFirstOrDailyAction(String action) {
            return action.equals("dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                    ".ACTION_ON_FIRST_NOTIFICATION_POSTED")
                    || action.equals("dev.mark.timelycleaner.cleaning.notifications.OnNotificationPostedBroadcastReceiver" +
                    ".action_on_daily_notification_posted");
        }
    }
}
