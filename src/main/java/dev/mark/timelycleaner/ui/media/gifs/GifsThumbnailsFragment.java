/*
 * Sets the inherited thumbnail settings for GIF pages: a preload count of 9, the image corner
 * radius, the GIF item layout and root view, and a GIF badge.
 */
package dev.mark.timelycleaner.ui.media.gifs;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ui.media.BaseImageBasedMediaFragment;

public final class GifsThumbnailsFragment extends BaseImageBasedMediaFragment {

    public GifsThumbnailsFragment() {
        preloadCount = 9;
        cornerRadiusResId = R.integer.image_thumbnail_corner_radius;
        itemLayoutId = R.layout.fragment_view_gifs_thumbnails;
        toViewId = R.id.fragment_view_gifs_thumbnails_layout_root_view;
        badgeDrawableId = R.drawable.ic_gif_badge;
    }
}
