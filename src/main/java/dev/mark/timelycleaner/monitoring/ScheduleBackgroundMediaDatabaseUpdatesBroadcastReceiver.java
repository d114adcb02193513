/*
 * Enqueues the hourly media database additions and deletions workers whenever this broadcast
 * arrives. If enqueueing throws, it sets an inexact RTC alarm five minutes out that redelivers the
 * same intent, so the receiver tries again. ComponentRestartChecker sends this broadcast when
 * either worker's last-run timestamp is stale.
 */
package dev.mark.timelycleaner.monitoring;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import dev.mark.timelycleaner.utilities.AlarmScheduler;

import java.util.concurrent.TimeUnit;

public final class ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver extends BroadcastReceiver {
    /**
     * Both workers run hourly. Each is unique work under its class name, so every receipt of this
     * broadcast replaces the pair instead of adding another.
     */
    private void enqueueDatabaseWorkers(Context context) {
        // Schedule work request for each worker
        PeriodicWorkRequest mediaAdditionsWorkerRequest =
                new PeriodicWorkRequest.Builder(MediaDatabaseAdditionsWorker.class, 1,
                        TimeUnit.HOURS).build();
        PeriodicWorkRequest mediaDeletionsWorkerRequest =
                new PeriodicWorkRequest.Builder(MediaDatabaseDeletionsWorker.class, 1,
                        TimeUnit.HOURS).build();
        WorkManager workManager = WorkManager.getInstance(context);
        // Enqueue
        workManager.enqueueUniquePeriodicWork(MediaDatabaseAdditionsWorker.class.getName(),
                ExistingPeriodicWorkPolicy.REPLACE, mediaAdditionsWorkerRequest);
        // REPLACE cancels any existing work under the same name before enqueueing the new request,
        // so each receipt restarts the hourly period.
        workManager.enqueueUniquePeriodicWork(MediaDatabaseDeletionsWorker.class.getName(),
                ExistingPeriodicWorkPolicy.REPLACE, mediaDeletionsWorkerRequest);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            enqueueDatabaseWorkers(context);
        } catch (Exception exception) {
            AlarmScheduler alarmScheduler = new AlarmScheduler(context);
            // RTC does not wake the device, so the retry may be delayed until the device is awake.
            // Redelivering the original intent brings the same receiver back to onReceive.
            alarmScheduler.scheduleAlarm(AlarmManager.RTC, AlarmScheduler.AlarmType.INEXACT, intent, 5, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5));
        }
    }
}
