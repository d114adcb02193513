/*
 * Re-arms the exact alarm that broadcasts to ResetNewFilesIndicatorPreferencesBroadcastReceiver.
 * It reuses CleanupScheduler.scheduleReset, so the alarm fires at the same moment as the
 * eligibility reset but under its own receiver and request code.
 */
package dev.mark.timelycleaner.utilities.scheduling;

import android.content.Context;

import dev.mark.timelycleaner.utilities.ResetNewFilesIndicatorPreferencesBroadcastReceiver;
import dev.mark.timelycleaner.utilities.scheduling.cleanup.CleanupScheduler;

/**
 * Sets the alarm that resets the new-files indicator preferences, as ViewMediaActivity does when
 * it goes to the background. Alarms do not survive a reboot, so this sets it again.
 */
public final class NewFilesIndicatorResetScheduler {

    private final Context context;

    public NewFilesIndicatorResetScheduler(Context context) {
        this.context = context;
    }

    /**
     * The same timing as the eligibility reset. Request code 22 must stay the same as in
     * ViewMediaActivity, so the activity can cancel this alarm.
     */
    public void scheduleIndicatorReset() {
        // Only the receiver class and the request code differ from CleanupScheduler.schedule(),
        // and a matching cancel must use both.
        CleanupScheduler.scheduleReset(context, ResetNewFilesIndicatorPreferencesBroadcastReceiver.class, 22);
    }
}
