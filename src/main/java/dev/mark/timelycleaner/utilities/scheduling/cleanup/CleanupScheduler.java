package dev.mark.timelycleaner.utilities.scheduling.cleanup;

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

    private final String tag = CleanupScheduler.class.getSimpleName();
    private final Context context;

    public CleanupScheduler(Context context) {
        this.context = context;
    }

    /**
     * The alarm is set for the stored eligibility time plus ten minutes, or for now once that
     * time has passed (a stored 0 counts as passed). Request code 21 must stay the same as in
     * ViewMediaActivity, so the activity can cancel this alarm, and the intent must be equal to
     * the one it cancels.
     */
    public void schedule() {
        SharedPreferences preferences = context.getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

        long now = System.currentTimeMillis();

        long constraintExpiryTime = preferences.getLong(
                "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                0) + TimeUnit.MINUTES.toMillis(10);

        if (constraintExpiryTime < now) {
            constraintExpiryTime = now;
        }

        Intent resetEligibilityIntent = new Intent(context,
                ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class);

        Logger.logDebug(tag, " Scheduling the reset of the cleaning eligibility constraint");
        new AlarmScheduler(context)
                .scheduleAlarm(0, AlarmScheduler.AlarmType.EXACT,
                        resetEligibilityIntent, 21, constraintExpiryTime);
    }
}
