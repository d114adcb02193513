package dev.mark.timelycleaner.cleaning.notifications;

import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * This {@link CleaningSchedule} implementation is responsible for defining
 * instructions to carry out a weekly cleaning schedule.
 */
public final class WeeklyCleaningSchedule implements CleaningSchedule {
    /**
     * Log tag for the message written by getConfiguredSeconds.
     */
    private final String tag = WeeklyCleaningSchedule.class.getSimpleName();

    @Override
    public long getSecondNotificationSeconds() {
        // Six days = 518,400 seconds. That is one day after the first notice and one day before
        // the 7-day cycle ends.
        return TimeUnit.DAYS.toSeconds(6);
    }

    @Override
    public long getFirstNotificationSeconds() {
        return TimeUnit.DAYS.toSeconds(5);
    }

    @Override
    public long getCycleSeconds() {
        return TimeUnit.DAYS.toSeconds(7);
    }

    /**
     * Logs on every call. The value equals getCycleSeconds: 604,800 seconds.
     */
    public long getConfiguredSeconds(){
        Log.i(tag, "User is on the weekly schedule");
        return TimeUnit.DAYS.toSeconds(7);
    }
}
