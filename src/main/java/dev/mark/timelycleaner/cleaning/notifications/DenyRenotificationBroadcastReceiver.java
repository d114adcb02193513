/*
 * Turns off one of four reboot renotification flags when a deny broadcast arrives. onReceive
 * accepts only actions in the deny set and hands the work to a background thread, kept alive
 * through goAsync. The thread writes false to the matching boolean in the shared preference file,
 * then finishes the pending result so the system can release the broadcast. The keys it clears are
 * the same ones OnNotificationPostedBroadcastReceiver sets to true when a notification is posted.
 * A deny therefore undoes that flag until the next post sets it again.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import dev.mark.timelycleaner.utilities.Logger;

import java.util.HashSet;
import java.util.Set;

public final class DenyRenotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Log tag, which the inner thread reaches through getTag.
     */
    private static final String tag = DenyRenotificationBroadcastReceiver.class.getSimpleName();
    private Thread thread;

    /**
     * Static accessor so the inner thread logs under the receiver's tag.
     */
    static String getTag() {
        return tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // Null actions and any action outside the deny set are ignored, and no async result is
        // taken for them.
        if (intentAction != null && isDenyAction(intentAction)) {

            // goAsync has to be called here, before onReceive returns. The PendingResult it
            // returns lets the thread keep the broadcast open after onReceive has returned.
            thread = new DenyRenotificationThread(context, intentAction, goAsync());
            thread.setName(DenyRenotificationThread.class.getSimpleName());
            thread.start();
        }
    }

    private boolean isDenyAction(String intentAction) {
        // The set is rebuilt on every call, and membership is exact string equality. Each entry
        // must match a case label in applyDenial character for character, or applyDenial throws.
        Set<String> denyIntentSet = new HashSet<>();

        denyIntentSet.add("dev.mark.timelycleaner.cleaning.notifications.DenyRenotificationBroadcastReceiver.action_deny_daily_notification_renotification");
        denyIntentSet.add("DenyRenotificationBroadcastReceiver.action_deny_first_notification_renotification");
        denyIntentSet.add("DenyRenotificationBroadcastReceiver.action_deny_second_notification_renotification");
        denyIntentSet.add("DenyRenotificationBroadcastReceiver.action_deny_third_notification_renotification");

        return denyIntentSet.contains(intentAction);
    }

    private class DenyRenotificationThread extends Thread {

        private final Context context;
        private final String action;
        private final PendingResult pendingResult;

        private DenyRenotificationThread(Context context, String action, PendingResult pendingResult) {
            this.context = context;
            this.action = action;
            this.pendingResult = pendingResult;
        }

        /**
         * Clears one flag per action using apply. apply writes in the background and reports no
         * failure, so there is no retry here, unlike the commit chain in
         * OnNotificationPostedBroadcastReceiver.
         */
        private void applyDenial(String intentAction) {
            SharedPreferences applicationPreferences =
                    context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = applicationPreferences.edit();

            switch (intentAction) {
                case "dev.mark.timelycleaner.cleaning.notifications.DenyRenotificationBroadcastReceiver.action_deny_daily_notification_renotification":
                    preferencesEditor.putBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationBroadcastReceiver.on_reboot_renotify_with_daily_notification",
                            false).apply();

                    Logger.logDebug(getTag(), "User won't be renotified with the daily notification on reboot");

                    break;
                case "DenyRenotificationBroadcastReceiver.action_deny_first_notification_renotification":
                    preferencesEditor.putBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_first_notification",
                            false).apply();

                    Logger.logDebug(getTag(), "User won't be renotified with the first notification on reboot");

                    break;
                case "DenyRenotificationBroadcastReceiver.action_deny_second_notification_renotification":

                    preferencesEditor.putBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_second_notification",
                            false).apply();

                    Logger.logDebug(getTag(), "User won't be renotified with the second notification on reboot");

                    break;
                case "DenyRenotificationBroadcastReceiver.action_deny_third_notification_renotification":

                    preferencesEditor.putBoolean("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_third_notification",
                            false).apply();

                    Logger.logDebug(getTag(), "User won't be renotified with the third notification on reboot");

                    break;
                default:
                    // Reached only if an action passes isDenyAction without a matching case here.
                    throw new IllegalArgumentException("Unknown Intent Action");
            }
        }

        @Override
        public void run() {
            // Lowers the thread priority so the preference write does not compete with foreground
            // work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            applyDenial(action);

            // Has to be the last step, because it releases the broadcast held open by goAsync.
            pendingResult.finish();
        }
    }
}
