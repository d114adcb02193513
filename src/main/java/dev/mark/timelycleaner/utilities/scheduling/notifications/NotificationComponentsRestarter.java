/*
 * Restarting means building a NotificationScheduler on the stored context and calling schedule(),
 * which sends the validation broadcast and the eligibility-check broadcast; the class keeps no
 * state of its own.
 */
package dev.mark.timelycleaner.utilities.scheduling.notifications;

import android.content.Context;

import dev.mark.timelycleaner.utilities.scheduling.notification.NotificationScheduler;

/**
 * Restarts the notification chains whose last eligibility check looks stale. Restarting sends the
 * same broadcasts as scheduling them after a reboot.
 */
public final class NotificationComponentsRestarter {

    private final Context context;

    public NotificationComponentsRestarter(Context context) {
        this.context = context;
    }

    public void restart() {
        new NotificationScheduler(context).schedule();
    }
}
