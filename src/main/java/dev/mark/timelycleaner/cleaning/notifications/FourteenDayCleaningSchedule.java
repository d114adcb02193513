/*
 * Fourteen-day schedule. The first notification falls at day 12 (1,036,800 s) and the second at
 * day 13 (1,123,200 s). The cycle and configured values are both 1,209,600 s.
 */
package dev.mark.timelycleaner.cleaning.notifications;

import java.util.concurrent.TimeUnit;

/**
 * This schedule executes its notifications on a fourteen day basis.
 */
public final class FourteenDayCleaningSchedule implements CleaningSchedule {
    @Override
    public long getSecondNotificationSeconds() {
        return TimeUnit.DAYS.toSeconds(13);
    }

    @Override
    public long getFirstNotificationSeconds() {
        return TimeUnit.DAYS.toSeconds(12);
    }

    @Override
    public long getCycleSeconds() {
        return TimeUnit.DAYS.toSeconds(14);
    }
    
    public long getConfiguredSeconds(){
        return TimeUnit.DAYS.toSeconds(14);
    }
}
