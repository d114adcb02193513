/*
 * Enqueues a daily WorkManager job that runs
 * WhatsAppStorageUseNotificationScheduledValidatorWorker, but only when both relevant preferences
 * are true; otherwise run does nothing. WhatsAppStorageUseNotificationCanceller removes the job by
 * the same unique name.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import dev.mark.timelycleaner.utilities.Logger;

import java.util.concurrent.TimeUnit;

public class WhatsAppStorageUseNotificationValidatorScheduler implements Runnable
{
    private final String tag = WhatsAppStorageUseNotificationValidatorScheduler.class.getSimpleName();
    private final Context context;

    public WhatsAppStorageUseNotificationValidatorScheduler(Context context)
    {
        this.context = context;
    }

    private boolean shouldSchedule(SharedPreferences sharedPreferences)
    {
        String noScheduleKey = "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule";
        String scheduleNotificationsKey = "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS";

        // Both settings default to true, so a fresh install with neither setting saved schedules
        // the work.
        boolean noSchedule = sharedPreferences.getBoolean(noScheduleKey, true);
        boolean scheduleNotifications = sharedPreferences.getBoolean(scheduleNotificationsKey, true);

        return noSchedule && scheduleNotifications;
    }

    @Override
    public void run()
    {
        String preferenceFileName = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);

        if (shouldSchedule(sharedPreferences))
            scheduleValidation();
    }

    private void scheduleValidation()
    {
        Logger.logInfo(tag, "Initiating recurring WhatsApp storage use notification");

        PeriodicWorkRequest validatorWorkRequest = new PeriodicWorkRequest.Builder(WhatsAppStorageUseNotificationScheduledValidatorWorker.class, 24, TimeUnit.HOURS).build();
        // KEEP leaves an already enqueued job of this name in place, so repeated runs do not
        // restart its 24-hour period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("whatsapp_storage_use_notification_scheduled_validation", ExistingPeriodicWorkPolicy.KEEP, validatorWorkRequest);
    }
}
