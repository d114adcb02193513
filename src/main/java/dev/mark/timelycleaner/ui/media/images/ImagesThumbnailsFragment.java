package dev.mark.timelycleaner.ui.media.images;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ui.media.BaseImageBasedMediaFragment;
import dev.mark.timelycleaner.ui.media.ThumbnailViewBinder;

public final class ImagesThumbnailsFragment extends BaseImageBasedMediaFragment {

    public ImagesThumbnailsFragment() {
        preloadCount = 9;
        thumbnailSizeResId = 2131296266;
        itemLayoutId = R.layout.fragment_view_images_thumbnails;
        toViewId = R.id.fragment_view_images_thumbnails_layout_root_view;
        // Images get no selection highlight drawable, unlike the GIF and video fragments, which
        // each set one.
        highlightDrawableId = ThumbnailViewBinder.NO_SELECTION;
    }
}
