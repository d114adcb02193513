/*
 * Builds the notification shown before a media cleaning session, given one of four identifier
 * strings (daily, first, second, third). buildNotification first looks up the title, collapsed
 * text and expanded text for the identifier, then attaches two pending intents. Tapping the
 * notification opens ViewMediaActivity, and dismissing it sends a broadcast to
 * DenyRenotificationBroadcastReceiver with an action chosen by the same identifier. On Android O
 * and later the channel is registered before the notification is built under its id. For the third
 * notification only, two flags in the settings shared preferences file pick between two wordings.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;
import dev.mark.timelycleaner.utilities.Logger;

/**
 * This class is responsible for building notifications which inform users about
 * upcoming media cleaning sessions.
 */
@SuppressWarnings("deprecation")
public final class CleaningNotifier {
    /**
     * Log tag passed to Logger.logDebug whenever a notification's texts are looked up.
     */
    private final String tag =
          CleaningNotifier.class.getSimpleName();
    
    /**
     * Used for string resources, the shared preferences file and the notification service; intents
     * are built with its application context.
     */
    private final Context context;

    /**
     * Package-private, so only code in this package creates a notifier; the context is stored as
     * given.
     */
    CleaningNotifier(Context context) {
        this.context = context;
    }
    
    /**
     * This method returns a pending intent which launches {@link ViewMediaActivity} when fired.
     * It is called if the user taps a cleaning notification.
     *
     * @return a pending intent that launches {@link ViewMediaActivity} when fired.
     */
    private PendingIntent createViewMediaPendingIntent() {
        // An explicit intent, so it always targets ViewMediaActivity no matter which identifier
        // the notification was built for.
        Intent intent = new Intent(context.getApplicationContext(), ViewMediaActivity.class)
                /* The activity is started from outside of an activity, so it needs a new task. */
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Each call uses the same intent and request code 0 with no flags, so the system returns a
        // matching existing PendingIntent rather than a distinct one for each notification.
        return PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
    }


    /**
     * True below API 26; picks the builder path that has no channel and sets priority and defaults
     * directly.
     */
    private boolean isPreOreo() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * Returns a {@link Notification} object which is ready to be
     * sent off to {@link NotificationManager#notify(int, Notification)}.
     *
     * @param identifier the class constant that represents the notification being built.
     */
    Notification buildNotification(String identifier) {
        // Opened on every build but read only when the third notification's texts are chosen.
        SharedPreferences settings = context.getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE);
        // The array is always ordered title, collapsed text, expanded text. An unknown identifier
        // throws IllegalArgumentException here, before any pending intent is created.
        String[] textContent = getNotificationTexts(identifier, settings);
        String titleText = textContent[0],
              contentText = textContent[1],
              bigText = textContent[2];

        PendingIntent viewMediaPendingIntent = createViewMediaPendingIntent();
        // Throws for an unknown identifier just as the text lookup does; the identifier check
        // above runs first.
        PendingIntent denyPendingIntent = createDenyRenotificationPendingIntent(identifier);
        // The expanded view shows bigText while the collapsed view shows contentText.
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle()
              .bigText(bigText);
        Notification notification;

        // Before Oreo, maximum priority and DEFAULT_ALL (sound, vibration, lights) are set on each
        // notification. From Oreo on, those come from the channel, so this branch sets neither.
        if (isPreOreo()) {
            notification = new Notification.Builder(context)
                  .setContentTitle(titleText)
                  .setSmallIcon(R.drawable.ic_expand_less)
                  .setContentText(contentText)
                  .setAutoCancel(true)
                  .setContentIntent(viewMediaPendingIntent)
                  .setDeleteIntent(denyPendingIntent)
                  .setPriority(Notification.PRIORITY_MAX)
                  .setStyle(bigTextStyle)
                  .setDefaults(Notification.DEFAULT_ALL)
                  .build();
        } else {
            // Must run before the builder below, because a notification posted under a channel id
            // that was never registered is not shown. Registering an existing id again does not
            // reset the importance the user may have changed.
            createNotificationChannel();
            // This channel id must stay identical to the one passed to NotificationChannel in
            // createNotificationChannel.
            notification = new Notification.Builder(
                    context, "dev.mark.timelycleaner.cleaning.notifications.Notifications.upcoming_cleaning_channel_id")
                  .setContentTitle(titleText)
                  .setSmallIcon(R.drawable.ic_expand_less)
                  .setContentText(contentText)
                  .setAutoCancel(true)
                  .setContentIntent(viewMediaPendingIntent)
                  .setDeleteIntent(denyPendingIntent)
                  .setStyle(bigTextStyle)
                  .build();
        }

        return notification;
    }

    /**
     * Gives each of the four identifiers its own broadcast action, so the receiver can tell which
     * notification was dismissed.
     */
    private PendingIntent createDenyRenotificationPendingIntent(
          final String identifier) {
        /* This pending intent fires when the user dismisses the notification. */
        Intent intent = new Intent(context.getApplicationContext(),
              DenyRenotificationBroadcastReceiver.class);

        // Java compares String cases with equals; a null identifier throws NullPointerException at
        // this switch.
        switch (identifier) {
            case "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification":
                intent.setAction("dev.mark.timelycleaner.cleaning.notifications.DenyRenotificationBroadcastReceiver.action_deny_daily_notification_renotification");
                break;

            case "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification":
                intent.setAction(
                      "DenyRenotificationBroadcastReceiver.action_deny_first_notification_renotification");
                break;

            case "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification":
                intent.setAction(
                      "DenyRenotificationBroadcastReceiver.action_deny_second_notification_renotification");
                break;

            case "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification":
                intent.setAction(
                      "DenyRenotificationBroadcastReceiver.action_deny_third_notification_renotification");
                break;

            default:
                throw new IllegalArgumentException("Unknown notification identifier");
        }

        // Every identifier shares request code 1, but the action takes part in intent matching, so
        // each of the four actions yields its own PendingIntent.
        return PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, 0);
    }

    /**
     * Returns the title, content text and big content text of the given notification.
     */
    private String[] getNotificationTexts(
          final String identifier,
          SharedPreferences schedulePreferences) {
        String titleText;
        String contentText;
        String bigContentText;

        // The daily, first and second cases share a title resource and fill the three locals for
        // the common return. The third case returns early with texts that depend on saved state.
        switch (identifier) {
            case "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification":
                titleText = context.getString(
                  R.string.upcoming_media_cleaning_notifications_content_title);
                contentText = context.getString(
                  R.string.upcoming_media_cleaning_daily_notification_content_text);
                bigContentText = context.getString(
                              R.string.upcoming_media_cleaning_daily_notification_big_text_content_text);

                Logger.logDebug(tag, "The daily notification was requested");
                break;

            case "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification":
                titleText = context.getString(
                  R.string.upcoming_media_cleaning_notifications_content_title);
                contentText = context.getString(
                  R.string.upcoming_media_cleaning_first_notification_content_text);
                bigContentText =
                  context.getString(
                        R.string.upcoming_media_cleaning_first_notification_big_text_content_text);

                Logger.logDebug(tag, "The first notification was requested");
                break;

            case "dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification":
                titleText = context.getString(
                  R.string.upcoming_media_cleaning_notifications_content_title);
                contentText = context.getString(
                  R.string.upcoming_media_cleaning_second_notification_content_text);
                bigContentText = context.getString(
                  R.string.upcoming_media_cleaning_second_notification_big_text_content_text);

                Logger.logDebug(tag, "The second notification was requested");
                break;

            case "dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification":
                Logger.logDebug(tag, "The third notification was requested");
                // Returns directly, skipping the shared array built at the end.
                return getThirdNotificationTexts(
                      schedulePreferences);

            default:
                // Mirrors the default in createDenyRenotificationPendingIntent, so a bad
                // identifier fails in the text lookup first.
                throw new IllegalArgumentException("Unknown notification identifier");
        }

        return new String[]{titleText, contentText, bigContentText};
    }

    /**
     * Reads two flags that default to false when absent. Example: first true and second false
     * gives the standard text; only when both are false is the alternate wording used.
     */
    private String[] getThirdNotificationTexts(SharedPreferences schedulePreferences) {
        boolean firstNotificationExecuted =
              schedulePreferences.getBoolean(
                    "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle", false);
        boolean secondNotificationExecuted =
              schedulePreferences.getBoolean(
                    "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.second_notification_executed_this_cycle", false);

        String titleText = context.getString(
              R.string.upcoming_media_cleaning_notifications_content_title);
        String contentText;
        String bigContentText;

        // True only when both flags are false, including when neither key has been written yet.
        if (!firstNotificationExecuted && !secondNotificationExecuted) {
            /* Neither earlier notification was executed this cycle,
            so the text states that cleaning was postponed. */

            contentText = context.getString(
                  R.string.upcoming_media_cleaning_third_notification_alternate_content_text);
            bigContentText = context.getString(
                  R.string.upcoming_media_cleaning_third_notification_alternate_big_text_content_text);
            Logger.logDebug(tag, "The third notification states cleaning was postponed");
        } else {
            contentText = context.getString(
                  R.string.upcoming_media_cleaning_third_notification_content_text);
            bigContentText = context.getString(
                  R.string.upcoming_media_cleaning_third_notification_big_text_content_text);
        }

        return new String[]{titleText, contentText, bigContentText};
    }

    /**
     * The annotation only silences API-level lint; the method is reached only from the
     * Oreo-and-later branch of buildNotification.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // High importance is what gives the notification sound and heads-up display on Oreo and
        // later, in place of the pre-Oreo PRIORITY_MAX.
        final int notificationImportance = NotificationManager.IMPORTANCE_HIGH;
        NotificationManager notificationManager =
              (NotificationManager) context.getSystemService(
                  Context.NOTIFICATION_SERVICE);

        String channelName = context.getString(
              R.string.notifications_upcoming_cleaning_channel_name);
        String channelDescription = context.getString(
              R.string.notifications_upcoming_cleaning_channel_description);

        NotificationChannel channel = new NotificationChannel(
              "dev.mark.timelycleaner.cleaning.notifications.Notifications.upcoming_cleaning_channel_id",
              channelName,
              notificationImportance);

        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.enableVibration(true);
        // Creating a channel whose id already exists updates only its name and description, so
        // calling this before every build leaves user settings intact.
        notificationManager.createNotificationChannel(channel);
    }


}
