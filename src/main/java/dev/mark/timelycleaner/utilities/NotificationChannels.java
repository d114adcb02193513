/*
 * Two public entry points each pass a fixed channel id and two string resource ids to
 * createChannel. createChannel builds a high-importance channel with lights and vibration and
 * registers it with NotificationManager.
 */
package dev.mark.timelycleaner.utilities;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import dev.mark.timelycleaner.R;

/**
 * Creates the two notification channels the app posts to. Channels exist only from Oreo on, so
 * callers must check the API level first. Creating a channel that already exists only updates its
 * name and description; the importance set here takes effect only when it is first created.
 */
public final class NotificationChannels {

    /**
     * The channel for notifications about upcoming scheduled cleanings. The id must match the one
     * the notifications are posted with.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createUpcomingCleaningChannel(Context context) {
        createChannel(context,
                "dev.mark.timelycleaner.cleaning.notifications.Notifications.upcoming_cleaning_channel_id",
                R.string.notifications_upcoming_cleaning_channel_name,
                R.string.notifications_upcoming_cleaning_channel_description);
    }

    /**
     * The channel for the WhatsApp storage use notification, posted when no cleaning schedule is
     * chosen.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createWhatsAppStorageUseChannel(Context context) {
        createChannel(context,
                "dev.mark.timelycleaner.monitoring.PostWhatsAppStorageUseNotificationJobIntentService.whatsapp_storage_use_channel_id",
                R.string.whatsapp_storage_use_notification_channel_name,
                R.string.whatsapp_storage_use_notificationchannel_description);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context, String id, int nameId, int descriptionId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Name and description are read from resources at call time, so they follow the locale
        // current when this runs.
        NotificationChannel channel = new NotificationChannel(id, context.getString(nameId),
                NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription(context.getString(descriptionId));
        // Like importance, lights and vibration are applied only when the channel is first
        // created; calling this again does not change them.
        channel.enableLights(true);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }
}
