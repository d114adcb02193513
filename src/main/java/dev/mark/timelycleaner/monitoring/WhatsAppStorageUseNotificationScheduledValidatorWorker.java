/*
 * Records a validation timestamp in shared preferences and then has
 * WhatsAppStorageUseNotificationAlarmScheduler schedule the storage-use notification alarm through
 * an AlarmScheduler. doWork returns success on every path that completes, so WorkManager never
 * retries it.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.Logger;

public final class WhatsAppStorageUseNotificationScheduledValidatorWorker extends Worker {
    private final Context appContext;
    private final String logTag;

    public WhatsAppStorageUseNotificationScheduledValidatorWorker(Context appContext, WorkerParameters workerParameters) {
        super(appContext, workerParameters);
        this.appContext = appContext;
        logTag = WhatsAppStorageUseNotificationScheduledValidatorWorker.class.getSimpleName();
    }

    /**
     * A new scheduler is built on each run, wrapping the AlarmScheduler created in doWork.
     */
    private void runValidation(AlarmScheduler alarmScheduler) {
        WhatsAppStorageUseNotificationAlarmScheduler whatsAppStorageUseNotificationScheduler =
                new WhatsAppStorageUseNotificationAlarmScheduler(appContext, alarmScheduler);
        whatsAppStorageUseNotificationScheduler.scheduleNotification();
    }

    @Override
    public Result doWork() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        AlarmScheduler alarmScheduler = new AlarmScheduler(appContext);
        // Store the time of this validation
        sharedPreferences.edit().putLong(
                "dev.mark.timelycleaner.monitoring.WhatsAppStorageUseNotificationScheduledValidatorBroadcastReceiver.LAST_VALIDATION_TIME",
                System.currentTimeMillis()).apply();
        // apply() writes asynchronously, so scheduling goes ahead without waiting for the
        // timestamp to reach disk.
        runValidation(alarmScheduler);
        Logger.logDebug(logTag, " finished work");
        return Result.success();
    }
}
