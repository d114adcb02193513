package dev.mark.timelycleaner.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reports the chosen cleaning schedule and whether its notification channel is enabled as two user
 * properties.
 */
public final class UserPropertiesReporter implements Runnable {

    private final FirebaseAnalytics analytics;
    private final Context context;

    private static final String logTag = UserPropertiesReporter.class.getSimpleName();

    public UserPropertiesReporter(Context context, FirebaseAnalytics firebaseAnalytics) {
        this.analytics = firebaseAnalytics;
        this.context = context;
    }

    /**
     * Sends user properties to firebase analytics
     */
    @Override
    public void run() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

        // Both values are computed before either is sent. If one lookup throws, neither property
        // is sent.
        String cleaningType = getCleaningType(sharedPreferences);
        String notificationState = getNotificationState(sharedPreferences, cleaningType);

        sendCleaningType(cleaningType);
        sendNotificationState(notificationState);

        Logger.logInfo(logTag, "User properties sent to Firebase");
    }

    /**
     * Returns the cleaning type user property value. This property
     * indicates the type of cleaning schedule the user opted for
     * @param sharedPreferences the user's shared preferences
     * @return the user's chosen cleaning schedule as a String
     */
    private String getCleaningType(SharedPreferences sharedPreferences) {
        String cleaningType;

        // Flags are tested in this fixed order and the first true one wins. The key prefixes
        // differ from one another and must match where each flag is written.
        if (sharedPreferences.getBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", false)) {
            cleaningType = "no_schedule";
        } else if (sharedPreferences.getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false)) {
            cleaningType = "daily_schedule";
        } else if (sharedPreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false)) {
            cleaningType = "weekly_schedule";
        } else if (sharedPreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false)) {
            // The fourteen-day flag is reported as bi_weekly_schedule.
            cleaningType = "bi_weekly_schedule";
        } else if (sharedPreferences.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false)) {
            cleaningType = "thirty_day_schedule";
        } else {
            // If no schedule flag is set, this throws out of run.
            throw new IllegalArgumentException("Unknown Firebase Analytics User Properties cleaning_type value");
        }

        return cleaningType;
    }

    /**
     * Sends the user's chosen cleaning schedule as a Firebase Analytics User Property
     * @param cleaningType the name of the user's chosen cleaning schedule
     */
    private void sendCleaningType(String cleaningType) {
        String cleaningTypeUserProperty = "cleaning_type";
        analytics.setUserProperty(cleaningTypeUserProperty, cleaningType);
    }

    /**
     * Returns the notification state user property value.
     * This property indicates the importance value the user set for
     * the notification channel tied to the user's chosen cleaning
     * schedule.
     * @param sharedPreferences the user's shared preferences
     * @return {@code enabled} or {@code disabled} depending on whether
     * the notification channel is enabled
     */
    private String getNotificationState(SharedPreferences sharedPreferences, String cleaningType) {
        String notificationState;

        // Before O there are no channels, so a stored flag decides. A missing flag defaults to
        // true and reports enabled.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationState = "disabled";

            boolean notificationControls = sharedPreferences.getBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS", true);

            if (notificationControls) {
                notificationState = "enabled";
            }
        } else {
            notificationState = "enabled";

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel;

            // Only the five values from getCleaningType are handled here. Anything else throws.
            switch (cleaningType) {
                case "no_schedule":
                    NotificationChannels.createWhatsAppStorageUseChannel(context);
                    // getNotificationChannel returns null for an unknown id, and the channel is
                    // dereferenced below, so it must exist before this lookup.
                    notificationChannel = notificationManager.getNotificationChannel("dev.mark.timelycleaner.monitoring.PostWhatsAppStorageUseNotificationJobIntentService.whatsapp_storage_use_channel_id");
                    break;
                case "daily_schedule":
                case "weekly_schedule":
                case "bi_weekly_schedule":
                case "thirty_day_schedule":
                    NotificationChannels.createUpcomingCleaningChannel(context);
                    notificationChannel = notificationManager.getNotificationChannel("dev.mark.timelycleaner.cleaning.notifications.Notifications.upcoming_cleaning_channel_id");
                    break;
                default:
                    throw new IllegalArgumentException("Unknown Firebase Analytics User Properties cleaning_type value: " + cleaningType);
            }

            int importance = notificationChannel.getImportance();

            // A channel the user has blocked reports disabled.
            if (importance <= NotificationManager.IMPORTANCE_NONE) {
                notificationState = "disabled";
            }

        }

        return notificationState;
    }

    /**
     * Sends the current notification state as a Firebase Analytics User
     * Property
     * @param notificationState {@code enabled} if notifications are enabled, and
     * {@code disabled} if they're not
     */
    private void sendNotificationState(String notificationState) {
        String notificationStateUserProperty = "notification_state";
        analytics.setUserProperty(notificationStateUserProperty, notificationState);
    }
}
