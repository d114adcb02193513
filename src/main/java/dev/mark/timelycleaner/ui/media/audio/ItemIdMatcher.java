package dev.mark.timelycleaner.ui.media.audio;

/**
 * Interface to match itemIds
 */
public interface ItemIdMatcher {
    /**
     * True when itemId is the tracked id, such as the last clicked audio item.
     */
    boolean matches(long itemId);
}
