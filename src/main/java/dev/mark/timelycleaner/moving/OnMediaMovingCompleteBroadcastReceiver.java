/*
 * Clears the moving-state preference keys once MoveFilesService has finished and broadcast to this
 * receiver. onReceive calls goAsync and hands the work to a background thread, so the synchronous
 * commit does not block the main thread. If the commit fails, the same intent is passed to
 * AlarmScheduler to fire five minutes later, so the cleanup is tried again.
 */
package dev.mark.timelycleaner.moving;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import dev.mark.timelycleaner.utilities.AlarmScheduler;

import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class OnMediaMovingCompleteBroadcastReceiver extends BroadcastReceiver {
    private Thread cleanupThread;
    @Override
    public void onReceive(Context context, Intent intent) {
        // The PendingResult keeps the broadcast active after onReceive returns, until finish is
        // called.
        PendingResult pendingResult = goAsync();
        cleanupThread = new CleanupThread(context, intent, pendingResult);
        cleanupThread.setName(CleanupThread.class.getSimpleName());
        cleanupThread.start();
    }

    private class CleanupThread extends Thread {
        private final Context context;
        private final Intent intent;
        private final BroadcastReceiver.PendingResult pendingResult;

        @Override
        public void run() {
            // Background priority keeps this cleanup from competing with foreground work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            SharedPreferences preferences =
                    context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
            // commit writes synchronously and returns false if the write failed. The retry depends
            // on that result, which apply would not give.
            boolean areKeysDeleted = preferences.edit()
                    .remove("dev.mark.timelycleaner.moving.MoveFilesRunnable.files_moved_count")
                    .remove("dev.mark.timelycleaner.moving.MoveFilesRunnable.inaccessible_folder_found")
                    .commit();
            if (!areKeysDeleted) {
                // For example, a current time of 1000000 ms gives a trigger time of 1300000 ms.
                long triggerAtMillis
                        = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
                AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                alarmScheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP,
                        AlarmScheduler.AlarmType.EXACT, intent,
                        14,
                        triggerAtMillis);
            }
            // Called in both outcomes, so the broadcast is always released.
            pendingResult.finish();
        }

        private CleanupThread(Context context, Intent intent, BroadcastReceiver.PendingResult pendingResult) {
            this.context = context;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }
    }
}
