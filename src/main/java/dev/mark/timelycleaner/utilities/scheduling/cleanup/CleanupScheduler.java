/*
 * Works out when the cleaning eligibility constraint expires from a stored timestamp, then sets an
 * exact wall-clock alarm for that moment that broadcasts to a given receiver. The instance method
 * passes ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver and code 21, while the static
 * scheduleReset is also called by NewFilesIndicatorResetScheduler.
 */
package dev.mark.timelycleaner.utilities.scheduling.cleanup;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Sets the alarm that resets the cleaning eligibility time, as ViewMediaActivity does when it goes
 * to the background. Alarms do not survive a reboot, so this sets it again.
 */
public final class CleanupScheduler {

    private static final String tag = CleanupScheduler.class.getSimpleName();
    private final Context context;

    public CleanupScheduler(Context context) {
        this.context = context;
    }

    /**
     * Request code 21 must stay the same as in ViewMediaActivity, so the activity can cancel this
     * alarm.
     */
    public void schedule() {
        scheduleReset(context, ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class, 21);
    }

    /**
     * Sets an alarm for the stored eligibility time plus ten minutes, or for now once that time
     * has passed (a stored 0 counts as passed), that sends a broadcast to the receiver. The
     * receiver and request code must be those ViewMediaActivity cancels with.
     */
    public static void scheduleReset(Context context, Class<?> receiver, int requestCode) {
        SharedPreferences preferences = context.getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

        long now = System.currentTimeMillis();

        // A stored time of 1,000,000 ms gives 1,000,000 + 600,000 = 1,600,000 ms; a missing key
        // reads as 0 and gives 600,000 ms.
        long constraintExpiryTime = preferences.getLong(
                "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                0) + TimeUnit.MINUTES.toMillis(10);

        // With now at 2,000,000 ms, the 1,600,000 ms result is moved up to 2,000,000, so the alarm
        // time never lies before now.
        if (constraintExpiryTime < now) {
            constraintExpiryTime = now;
        }

        Logger.logDebug(tag, " Scheduling the reset by " + receiver.getSimpleName());
        // RTC_WAKEUP takes wall-clock milliseconds, the same base as the System.currentTimeMillis
        // value used above, and the intent names the receiver class explicitly.
        new AlarmScheduler(context)
                .scheduleAlarm(AlarmManager.RTC_WAKEUP, AlarmScheduler.AlarmType.EXACT,
                        new Intent(context, receiver), requestCode, constraintExpiryTime);
    }
}
