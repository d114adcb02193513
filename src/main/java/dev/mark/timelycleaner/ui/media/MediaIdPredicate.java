/*
 * Tests whether a media item's numeric ID satisfies some condition.
 */
package dev.mark.timelycleaner.ui.media;

public interface MediaIdPredicate {

    boolean matchesId(long id);
}
