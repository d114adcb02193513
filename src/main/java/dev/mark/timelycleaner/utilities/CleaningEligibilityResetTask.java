/*
 * run reads one long from the settings preference file and adds a ten-minute margin to it. If that
 * sum is already past the current wall-clock time, run removes the key. No other state is read or
 * changed, so running it again is harmless.
 */
package dev.mark.timelycleaner.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Clears the cleaning eligibility time once it has expired, so a reset that fell due while the
 * app was closed is not missed. This is the foreground twin of
 * ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.
 */
public final class CleaningEligibilityResetTask implements Runnable {

    private final String tag = CleaningEligibilityResetTask.class.getSimpleName();
    private final Context context;

    public CleaningEligibilityResetTask(Context context) {
        this.context = context;
    }

    /**
     * Expired means the stored time plus ten minutes lies before now. A stored 0 (never set)
     * counts as expired, and removing the missing key changes nothing.
     */
    private boolean isEligibilityExpired(SharedPreferences sharedPreferences, String key) {
        long cleaningEligibilityConstraint = sharedPreferences.getLong(key, 0);
        // E.g. a stored 1,000,000 gives 1,600,000, and the key is removed only once
        // currentTimeMillis exceeds 1,600,000.
        long currentConstraintPlus10 = cleaningEligibilityConstraint + TimeUnit.MINUTES.toMillis(10);
        return currentConstraintPlus10 < System.currentTimeMillis();
    }

    @Override
    public void run() {
        // The file and key names must match where the constraint is written exactly, or the
        // removal clears nothing.
        SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        String cleaningEligibilityTimeConstraintSharedPrefKey = "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";

        if (isEligibilityExpired(sharedPreferences, cleaningEligibilityTimeConstraintSharedPrefKey)) {
            Logger.logDebug(tag, " Resetting the expired cleaning eligibility constraint");
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after this sees the key gone.
            sharedPreferences.edit().remove(cleaningEligibilityTimeConstraintSharedPrefKey).apply();
        }
    }
}
