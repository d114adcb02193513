package dev.mark.timelycleaner.ads;

/**
 * A listener for notifying of changes in time
 */
public interface TimeListener {

    /**
     * Notified when time is changed
     */
    void onTimeChanged(long newTime);

}
