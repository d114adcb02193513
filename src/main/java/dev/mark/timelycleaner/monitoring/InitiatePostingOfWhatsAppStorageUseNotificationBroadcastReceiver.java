/*
 * Turns a broadcast into background work. Each received intent, whatever its action, enqueues a
 * new one-time WorkManager request for PostWhatsAppStorageUseNotificationWorker with no
 * constraints or input data.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import dev.mark.timelycleaner.utilities.Logger;

public class InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver
        extends BroadcastReceiver {
    String tag = InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(tag, " Preparing work request for the WhatsApp storage use notification");
        // No unique work name is used, so each broadcast enqueues a separate request.
        WorkRequest request = new OneTimeWorkRequest.Builder(PostWhatsAppStorageUseNotificationWorker.class)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }
}
