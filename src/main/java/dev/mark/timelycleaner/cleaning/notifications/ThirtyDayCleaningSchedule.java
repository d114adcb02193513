package dev.mark.timelycleaner.cleaning.notifications;

import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * This {@link CleaningSchedule} implementation is responsible for defining
 * instructions to carry out a thirty day cleaning schedule.
 */
public final class ThirtyDayCleaningSchedule implements CleaningSchedule {
    /**
     * Log tag for the message written by getConfiguredSeconds.
     */
    private final String tag = ThirtyDayCleaningSchedule.class.getSimpleName();

    @Override
    public long getSecondNotificationSeconds() {
        // 29 days = 2,505,600 seconds. That is one day after the first notice (28 days) and one
        // day before the 30-day cycle ends.
        return TimeUnit.DAYS.toSeconds(29);
    }

    @Override
    public long getFirstNotificationSeconds() {
        return TimeUnit.DAYS.toSeconds(28);
    }

    @Override
    public long getCycleSeconds() {
        return TimeUnit.DAYS.toSeconds(30);
    }

    /**
     * Logs on every call. The value equals getCycleSeconds: 2,592,000 seconds.
     */
    public long getConfiguredSeconds(){
        Log.i(tag, "User is on the Thirty Day schedule");
        return TimeUnit.DAYS.toSeconds(30);
    }
}
