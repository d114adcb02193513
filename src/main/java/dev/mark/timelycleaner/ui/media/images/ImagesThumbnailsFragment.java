package dev.mark.timelycleaner.ui.media.images;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ui.media.BaseImageBasedMediaFragment;
import dev.mark.timelycleaner.ui.media.ThumbnailViewBinder;

public final class ImagesThumbnailsFragment extends BaseImageBasedMediaFragment {

    public ImagesThumbnailsFragment() {
        preloadCount = 9;
        cornerRadiusResId = R.integer.image_thumbnail_corner_radius;
        itemLayoutId = R.layout.fragment_view_images_thumbnails;
        toViewId = R.id.fragment_view_images_thumbnails_layout_root_view;
        // Images get no type badge, unlike the GIF and video fragments, which each set one.
        badgeDrawableId = ThumbnailViewBinder.NO_BADGE;
    }
}
