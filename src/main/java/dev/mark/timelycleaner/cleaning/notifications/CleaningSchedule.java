package dev.mark.timelycleaner.cleaning.notifications;

/**
 * Represents a file cleaning schedule.
 * All durations are expressed in seconds.
 */
public interface CleaningSchedule {
    /**
     * Offsets in seconds. The shown schedules keep first < second < cycle, e.g. 5, 6 and 7 days.
     */
    long getSecondNotificationSeconds();

    long getFirstNotificationSeconds();

    long getCycleSeconds();
}
