/*
 * Clears the cleaning eligibility time constraint preference on a background thread. onReceive
 * passes goAsync's PendingResult to the worker, which removes the key. If the commit fails, the
 * worker re-arms an exact alarm with the received Intent five minutes out, then finishes the
 * broadcast.
 */
package dev.mark.timelycleaner.utilities;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class.getSimpleName();

    private Thread workerThread;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(TAG, " Attempting to reset the cleaning eligibility constraint");

        // goAsync keeps the broadcast open after onReceive returns; run calls finish as its last
        // step to release it.
        workerThread = new ResetCleaningTask(context, intent, goAsync());
        workerThread.start();
    }

    private class ResetCleaningTask extends Thread {
        private final Context context;
        private final Intent intent;
        private final PendingResult pendingResult;

        private ResetCleaningTask(Context context, Intent intent, PendingResult pendingResult) {
            this.context = context;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
            String cleaningEligibilityTimeConstraintSharedPrefKey = "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";
            // commit runs synchronously and returns whether the write succeeded, which the retry
            // depends on; removing a key that is absent still succeeds.
            boolean successfulCommit = sharedPreferences.edit().remove(cleaningEligibilityTimeConstraintSharedPrefKey).commit();

            // Retry in five minutes if the preference could not be removed
            if (!successfulCommit) {
                AlarmScheduler scheduler = new AlarmScheduler(context);
                // RTC_WAKEUP takes wall-clock time, so a failure at 12:00:00 schedules the retry
                // for 12:05:00, 300000 ms later.
                long triggerTimeMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
                scheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP, AlarmScheduler.AlarmType.EXACT, intent, 21, triggerTimeMillis);
            }

            pendingResult.finish();
        }
    }
}
