/*
 * Sets the inherited thumbnail settings for video pages: a preload count of 4 rather than the 9
 * used for images and GIFs, the video corner radius, the video item layout and root view, and a
 * video badge.
 */
package dev.mark.timelycleaner.ui.media.videos;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ui.media.BaseImageBasedMediaFragment;

public final class VideosThumbnailsFragment extends BaseImageBasedMediaFragment {

    public VideosThumbnailsFragment() {
        preloadCount = 4;
        cornerRadiusResId = R.integer.video_thumbnail_corner_radius;
        itemLayoutId = R.layout.fragment_view_videos_thumbnails;
        toViewId = R.id.fragment_view_videos_thumbnails_layout_root_view;
        badgeDrawableId = R.drawable.ic_video_badge;
    }
}
