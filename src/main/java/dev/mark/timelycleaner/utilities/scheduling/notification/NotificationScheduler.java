/*
 * Reads the settings preferences and sends two explicit broadcasts. No alarm is set here, so
 * whether anything is re-armed depends entirely on the receivers that take them.
 */
package dev.mark.timelycleaner.utilities.scheduling.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationDisplayTimeValidationBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver;
import dev.mark.timelycleaner.utilities.Logger;

/**
 * Starts the daily display-time validation and the eligibility-check chains again, by sending the
 * same broadcasts CleaningScheduleSettingsActivity sends when a schedule is applied. Each receiver
 * then re-arms its own alarm, so the chains carry on from there. The stored schedule and display
 * times are left unchanged.
 */
public final class NotificationScheduler {

    /**
     * An instance field, unlike the static tag in CleanupScheduler; it is used only for the debug
     * log.
     */
    private final String tag = NotificationScheduler.class.getSimpleName();
    private final Context context;

    public NotificationScheduler(Context context) {
        this.context = context;
    }

    /**
     * The daily schedule uses the daily check; every other schedule uses the twice-daily check.
     * Both receivers stop the chain when no schedule is enabled.
     */
    public void schedule() {
        SharedPreferences preferences = context.getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

        // The validation broadcast goes out on every call, whatever the stored schedule flag says.
        Intent validateDailyNotificationEligibilityChecks = new Intent(context, ScheduleNotificationDisplayTimeValidationBroadcastReceiver.class)
                .setAction("dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationDisplayTimeValidationBroadcastReceiver.ACTION_VALIDATE_DAILY");
        context.sendBroadcast(validateDailyNotificationEligibilityChecks);

        // An explicit intent: the component is the receiver class, and only the action differs
        // between the two kinds of schedule.
        Intent eligibilityCheckIntent = new Intent(context, ScheduleNotificationEligibilityCheckBroadcastReceiver.class);
        // A missing daily_schedule key reads as false, so on a fresh install the twice-daily
        // action is sent.
        if (preferences.getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false)) {
            eligibilityCheckIntent.setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityDaily);
        } else {
            eligibilityCheckIntent.setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityTwiceDaily);
        }
        // Like the first broadcast, this returns at once and the receivers run later, so the log
        // line below records only that the requests were sent.
        context.sendBroadcast(eligibilityCheckIntent);

        Logger.logDebug(tag, " Requested the notification validation and eligibility checks");
    }
}
