/*
 * Clears the per-media-type new-files flags and the updated-this-cycle key from the settings
 * preference file, off the main thread. onReceive hands goAsync's PendingResult to a background
 * worker, which removes all eight keys in one commit. If that commit fails, it schedules an exact
 * retry alarm with the received Intent five minutes later, and it finally releases the broadcast.
 */
package dev.mark.timelycleaner.utilities;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import dev.mark.timelycleaner.monitoring.TotalMediaFilesFoundUpdateViabilityChecker;

public class ResetNewFilesIndicatorPreferencesBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = ResetNewFilesIndicatorPreferencesBroadcastReceiver.class.getSimpleName();

    private Thread workerThread;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(TAG, " Attempting to reset the new files indicator preferences");
        // goAsync lets the worker outlive onReceive; the broadcast stays open until run calls
        // finish on the PendingResult.
        workerThread = new ResetNewFilesIndicatorTask(context, intent, goAsync());
        workerThread.start();
    }

    private class ResetNewFilesIndicatorTask extends Thread {
        private final Context context;
        private final Intent intent;
        private final PendingResult pendingResult;

        private ResetNewFilesIndicatorTask(Context context,
                                           Intent intent,
                                           PendingResult pendingResult) {
            this.context = context;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

            // All eight removals go through one editor and one commit, so they are written
            // together or the commit reports failure; keys that are not present cause no failure.
            // The last key is read from TotalMediaFilesFoundUpdateViabilityChecker, so renaming it
            // there changes what is cleared here.
            boolean successfulCommit = sharedPreferences.edit()
                    .remove("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added")
                    .remove("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_video_files_added")
                    .remove("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_gif_files_added")
                    .remove("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_audio_files_added")
                    .remove("dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added")
                    .remove("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_document_files_added")
                    .remove("dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.new_database_files_added")
                    .remove(TotalMediaFilesFoundUpdateViabilityChecker.updatedThisCycleKey)
                    .commit();

            // Retry in five minutes if the preferences could not be removed
            if (!successfulCommit) {
                // Adds 300000 ms to wall-clock now, the time base RTC_WAKEUP expects.
                long triggerTimeMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
                AlarmScheduler scheduler = new AlarmScheduler(context);
                scheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP, AlarmScheduler.AlarmType.EXACT, intent, 22, triggerTimeMillis);
            }

            // Runs after the commit and any retry scheduling, so the broadcast is released only
            // once both are done.
            pendingResult.finish();
        }
    }
}
