/*
 * Daily schedule. The first notification and the configured value are both days × 86,400 seconds,
 * which is 86,400 for one day.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import java.util.concurrent.TimeUnit;

/**
 * This schedule executes its notifications on a daily basis.
 */
public final class DailyCleaningSchedule implements CleaningSchedule {
    private int days = 1;
    
    @Override
    public long getSecondNotificationSeconds() {
        // Throws UnsupportedOperationException, so callers must not ask this schedule for a second
        // notification or cycle length.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getFirstNotificationSeconds() {
        return TimeUnit.DAYS.toSeconds(days);
    }

    @Override
    public long getCycleSeconds() {
        throw new UnsupportedOperationException();
    }
    
    public long getConfiguredSeconds(){
        return TimeUnit.DAYS.toSeconds(days);
    }
}
