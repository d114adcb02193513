/*
 * Stops both ways the storage-use notification can be triggered. run first cancels the unique
 * periodic validation work by name, then cancels the alarm broadcast to
 * InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.
 */
package dev.mark.timelycleaner.monitoring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import dev.mark.timelycleaner.utilities.Logger;

public class WhatsAppStorageUseNotificationCanceller implements Runnable
{
    private final String tag = WhatsAppStorageUseNotificationCanceller.class.getSimpleName();
    private final Context context;

    public WhatsAppStorageUseNotificationCanceller(Context context)
    {
        this.context = context;
    }

    private void cancelPendingBroadcast()
    {
        Intent toLaunchTheActionIntent = new Intent(context, InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.class);
        // The receiver class and request code 23 must match those used when scheduling, because
        // AlarmManager cancels only alarms whose PendingIntent matches.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 23, toLaunchTheActionIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        Logger.logInfo(tag, " cancelled pending broadcast of ".concat(InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.class.getSimpleName()));
    }

    private void cancelScheduledValidation()
    {
        // The name must match the one that WhatsAppStorageUseNotificationValidatorScheduler
        // enqueues, or nothing is cancelled.
        WorkManager.getInstance(context).cancelUniqueWork("whatsapp_storage_use_notification_scheduled_validation");
    }

    @Override
    public void run()
    {
        cancelScheduledValidation();
        cancelPendingBroadcast();
    }
}
