/*
 * Posts a cleaning notification in answer to one of four post actions, then tells other receivers
 * it was shown. onReceive filters the action and starts a background thread under goAsync. If any
 * schedule is on and the notification setting is enabled, the thread maps the action to a
 * notification key and to a posted action. It then replaces the notification and broadcasts a
 * display-time update. Finally it broadcasts the posted action to
 * OnNotificationPostedBroadcastReceiver, which records the post in preferences.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import dev.mark.timelycleaner.utilities.Logger;

import java.util.HashSet;
import java.util.Set;

public final class PostNotificationBroadcastReceiver extends BroadcastReceiver {

    private Thread thread;
    private final String tag = PostNotificationBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // Null or unknown actions are dropped without calling goAsync.
        if (isNotNull(intentAction) && isPostAction(intentAction)) {
            // Only the action string is passed on, because the thread needs nothing else from the
            // Intent.
            thread = new PostNotificationThread(context, intentAction, goAsync());
            thread.setName(PostNotificationThread.class.getSimpleName());
            thread.start();
        }
    }

    private boolean isNotNull(String string) {
        return string != null;
    }

    private boolean isPostAction(String intentAction) {
        // The four entries must match the case labels in getNotificationKey and getPostedAction
        // exactly. An action accepted here but missing there throws on the worker thread.
        Set<String> postIntentSet = new HashSet<>();

        postIntentSet.add("dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver." +
                "action_post_daily_notification");
        postIntentSet.add("dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver" +
                ".action_schedule_first_notification");
        postIntentSet.add("dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver" +
                ".action_schedule_second_notification");
        postIntentSet.add("dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver" +
                ".action_schedule_third_notification");

        return postIntentSet.contains(intentAction);
    }

    private class PostNotificationThread extends Thread {
        private final Context context;
        private final String action;
        private final PendingResult pendingResult;

        private PostNotificationThread(Context context, String action, PendingResult pendingResult) {
            this.context = context;
            this.action = action;
            this.pendingResult = pendingResult;
        }


        /**
         * Defaults to true: a missing key means notifications are on, unlike the schedule flags,
         * which default to false.
         */
        private boolean isNotificationsEnabled(SharedPreferences applicationSettings) {
            return applicationSettings.getBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS", true);
        }

        /**
         * Uses the same four keys and false defaults as
         * OnNotificationPostedBroadcastReceiver.hasAnySchedule. If the two drift apart, a
         * notification could be shown while its posted broadcast is ignored.
         */
        private boolean hasAnySchedule(SharedPreferences applicationSettings) {
            boolean hasWeeklySchedule = applicationSettings.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule",
                    false);
            boolean hasThirtyDaySchedule = applicationSettings.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity." +
                    "thirty_day_schedule", false);
            boolean hasFourteenDaySchedule = applicationSettings.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity." +
                    "fourteen_day_schedule", false);
            boolean hasDailySchedule = applicationSettings.getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule",
                    false);

            return hasWeeklySchedule || hasThirtyDaySchedule
                    || hasFourteenDaySchedule || hasDailySchedule;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            SharedPreferences applicationSettings =
                    context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                            Context.MODE_PRIVATE);

            // Both checks must hold. Otherwise nothing is shown or broadcast, though finish still
            // runs.
            if (hasAnySchedule(applicationSettings) && isNotificationsEnabled(applicationSettings)) {

                // Both mappings are resolved before anything is shown, so an unmapped action
                // throws before a notification appears.
                String notificationIdentifier = getNotificationKey(action);
                String onPostedAction = getPostedAction(action);

                showNotification(context, notificationIdentifier);

                // sendBroadcast returns without waiting for receivers. Sending the update before
                // the posted broadcast does not guarantee which one is handled first.
                sendDisplayTimeUpdate(notificationIdentifier, context);

                // Explicit component Intent, delivered only to
                // OnNotificationPostedBroadcastReceiver. Its onReceive accepts exactly the strings
                // getPostedAction returns.
                Intent onPostedIntent = new Intent(context, OnNotificationPostedBroadcastReceiver.class)
                        .setAction(onPostedAction);

                context.sendBroadcast(onPostedIntent);

                Logger.logDebug(tag, "User notified");
            }

            pendingResult.finish();
        }


        private void showNotification(Context context, String notificationIdentifier) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CleaningNotifier cleaningNotifier =
                    new CleaningNotifier(context.getApplicationContext());

            // Remove the cleaning progress notification (id 3) before posting the notification (id 2)
            notificationManager.cancel(3);

            Notification notification = cleaningNotifier.buildNotification(notificationIdentifier);

            // All four notifications share id 2, so posting one replaces whichever of them is
            // still shown.
            notificationManager.notify(2, notification);
        }


        /**
         * Example: action_schedule_second_notification maps to the
         * Notifications.second_notification key. That key goes both to
         * CleaningNotifier.buildNotification and to sendDisplayTimeUpdate.
         */
        private String getNotificationKey(String intentAction) {

            switch (intentAction) {
                case "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver." +
                        "action_post_daily_notification":
                    return "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification";
                case "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver" +
                        ".action_schedule_first_notification":
                    return "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification";
                case "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver" +
                        ".action_schedule_second_notification":
                    return "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification";
                case "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver" +
                        ".action_schedule_third_notification":
                    return "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification";
                default:
                    throw new IllegalArgumentException("Unknown Intent Action");
            }
        }


        /**
         * Sends an Intent with no action and exactly one true boolean extra, chosen by the key,
         * naming which display time UpdateNotificationDisplayTimesBroadcastReceiver should update.
         */
        private void sendDisplayTimeUpdate(String notificationKey, Context context) {
            Intent updateIntent =
                    new Intent(context, UpdateNotificationDisplayTimesBroadcastReceiver.class);

            String updateTimeIntentExtraKey;

            switch (notificationKey) {
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification":
                    updateTimeIntentExtraKey = "dev.mark.timelycleaner.cleaning.notifications" +
                            ".UpdateNotificationDisplayTimesBroadcastReceiver.update_daily_notification_display_time";
                    updateIntent.putExtra(updateTimeIntentExtraKey, true);
                    break;
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification":

                    updateTimeIntentExtraKey = "dev.mark.timelycleaner.cleaning.notifications" +
                            ".UpdateNotificationDisplayTimesBroadcastReceiver.update_first_notification_display_time";
                    updateIntent.putExtra(updateTimeIntentExtraKey, true);

                    break;
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification":

                    updateTimeIntentExtraKey = "dev.mark.timelycleaner.cleaning.notifications" +
                            ".UpdateNotificationDisplayTimesBroadcastReceiver.update_second_notification_display_time";
                    updateIntent.putExtra(updateTimeIntentExtraKey, true);

                    break;
                case "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification":

                    updateTimeIntentExtraKey = "dev.mark.timelycleaner.cleaning.notifications" +
                            ".UpdateNotificationDisplayTimesBroadcastReceiver.update_third_notification_display_time";
                    updateIntent.putExtra(updateTimeIntentExtraKey, true);

                    break;
                default:
                    // Reached only if getNotificationKey returns a key missing from this switch.
                    throw new RuntimeException("Unknown notification identifier");
            }
            context.sendBroadcast(updateIntent);
        }

        /**
         * Pairs each post action with the posted action that OnNotificationPostedBroadcastReceiver
         * filters on. Daily maps to that receiver's own action prefix. The three upcoming
         * notifications map to strings carrying the
         * OnUpcomingCleaningNotificationPostedBroadcastReceiver prefix, and these must stay
         * identical to that receiver's set.
         */
        private String getPostedAction(String intentAction) {
            switch (intentAction) {
                case "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver." +
                        "action_post_daily_notification":
                    return "dev.mark.timelycleaner.cleaning.notifications.OnNotificationPostedBroadcastReceiver" +
                            ".action_on_daily_notification_posted";
                case "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver" +
                        ".action_schedule_first_notification":
                    return "dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                            ".ACTION_ON_FIRST_NOTIFICATION_POSTED";
                case "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver" +
                        ".action_schedule_second_notification":
                    return "dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                            ".ACTION_ON_SECOND_NOTIFICATION_POSTED";
                case "dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationBroadcastReceiver" +
                        ".action_schedule_third_notification":
                    return "dev.mark.timelycleaner.cleaning.notifications.OnUpcomingCleaningNotificationPostedBroadcastReceiver" +
                            ".ACTION_ON_THIRD_NOTIFICATION_POSTED";
                default:
                    throw new IllegalArgumentException("Unknown intent action");
            }
        }
    }
}
