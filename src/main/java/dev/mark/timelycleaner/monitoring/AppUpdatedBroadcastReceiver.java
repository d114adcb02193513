/*
 * Reacts to the app's own package being replaced by moving the follow-up work onto a background
 * thread. onReceive calls goAsync and then queues three tasks on one executor: reporting user
 * properties through Firebase Analytics, applying the default schedule, and running the
 * storage-use notification validator scheduler. A last queued task finishes the pending result.
 * The broadcast is therefore held open until the update work is done. Any other action is ignored.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.StringUtilities;
import dev.mark.timelycleaner.utilities.UserPropertiesReporter;
import dev.mark.timelycleaner.utilities.media.ScheduleSettings;
import dev.mark.timelycleaner.utilities.media.CleaningPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppUpdatedBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = AppUpdatedBroadcastReceiver.class.getSimpleName();
    /**
     * Each receiver instance owns this executor, and its single thread keeps tasks in the order
     * they are submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (isPackageReplaced(intent)) {
            Logger.logInfo(TAG, "App Updated Broadcast received");

            PendingResult pendingResult = goAsync();

            scheduleUpdateTasks(context);
            
            executor.submit(() -> new ScheduleSettings(context.getApplicationContext())
                    .applyDefaultSchedule());
            executor.submit(new WhatsAppStorageUseNotificationValidatorScheduler(context));

            // The single-thread executor runs tasks in order, so the broadcast ends after all of them
            executor.submit(pendingResult::finish);
        }
    }

    private boolean isPackageReplaced(Intent intent) {
        String actionStr = intent.getAction();
        if (StringUtilities.isNull(actionStr)) {
            return false;
        } else {
            return actionStr.equals(Intent.ACTION_MY_PACKAGE_REPLACED);
        }
    }

    private void scheduleUpdateTasks(Context context) {
        executor.submit(() -> {
            CleaningPreferences preferences =
                    new CleaningPreferences(context.getApplicationContext());
            // User properties are reported only after the tutorial has been viewed; otherwise this
            // task does nothing.
            if (preferences.hasTutorialBeenViewed()) {
                FirebaseAnalytics firebaseAnalytics =
                        FirebaseAnalytics.getInstance(context.getApplicationContext());
                UserPropertiesReporter userPropertiesReporter =
                        new UserPropertiesReporter(context.getApplicationContext(), firebaseAnalytics);
                userPropertiesReporter.run();
            }
        });
    }
}
