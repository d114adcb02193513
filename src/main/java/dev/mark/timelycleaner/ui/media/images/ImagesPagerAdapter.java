/*
 * Supplies the tab pages of the image screen. With both sources included, the pages are sent,
 * received and kept images; otherwise they are the one included source followed by kept images.
 * getItem creates an ImagesThumbnailsFragment for each page with a bundle from createArguments
 * holding the URI to query, the kept-media URI and the image page layout. On the kept page the
 * kept-media URI is null. getPageTitle uses the same position order as createArguments.
 */
package dev.mark.timelycleaner.ui.media.images;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.ReceivedImagesUris;
import dev.mark.timelycleaner.database.SentImagesUris;

public class ImagesPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    /**
     * Only consulted when pageCount is 2, to decide whether position 0 shows sent or received
     * images.
     */
    private final boolean includeSent;
    /**
     * Either 3 or 2, fixed at construction; it selects the position map used by createArguments
     * and getPageTitle.
     */
    private final int pageCount;

    public ImagesPagerAdapter(FragmentManager fragmentManager,
                               Context context,
                               boolean includeSent,
                               boolean includeReceived) {
        super(fragmentManager);

        // At least one of the sent or received images must be shown
        if (!includeSent && !includeReceived) {
            // With both flags false there would be no sent or received page, so construction fails
            // rather than building a pager with only kept images.
            throw new IllegalArgumentException("Either sentMedia, receivedMedia, or both must be visible");
        }

        this.context = context;
        this.includeSent = includeSent;

        // All 3 pages (sent images, received images, and kept images) are only shown when both
        // sent and received images are included
        // Otherwise, just include the included images + the kept images
        pageCount = (includeSent && includeReceived) ? 3 : 2;
    }

    /**
     * Maps a page position to its query URI and kept-media URI and adds the layout id; positions
     * outside 0 to pageCount minus 1 throw.
     */
    private Bundle createArguments(int position) {
        final Bundle arguments = new Bundle();

        Uri mediaContentUri;
        // Starts as the kept URI for every page; only the kept page clears it to null, so that
        // page's fragment receives a null kept-media URI.
        Uri keptMediaContentUri = KeptImagesUri.uri;

        if (pageCount == 3) {
            // Sent, received and kept images
            if (position == 0) {
                mediaContentUri = SentImagesUris.uri;
            } else if (position == 1) {
                mediaContentUri = ReceivedImagesUris.uri;
            } else if (position == 2) {
                mediaContentUri = keptMediaContentUri;
                keptMediaContentUri = null;
            } else {
                throw new RuntimeException("There are no known arguments for item at position" + position);
            }
        } else {
            // Otherwise, just include the included images + the kept images
            if (position == 0) {
                // Example: includeSent false and includeReceived true gives pageCount 2, so
                // position 0 queries ReceivedImagesUris and position 1 queries kept images.
                mediaContentUri = includeSent ? SentImagesUris.uri : ReceivedImagesUris.uri;
            } else if (position == 1) {
                mediaContentUri = keptMediaContentUri;
                keptMediaContentUri = null;
            } else {
                throw new RuntimeException("There are no known arguments for item at position" + position);
            }
        }

        arguments.putParcelable("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.MEDIA_CONTENT_URI", mediaContentUri);
        arguments.putParcelable("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.KEPT_MEDIA_CONTENT_URI", keptMediaContentUri);
        // Every image page gets the same page layout; the layout key uses a different prefix from
        // the two URI keys above, so it must be read with this exact string.
        arguments.putInt("dev.mark.timelycleaner.ui.ViewImageBasedMediaFragment.fragment_layout_id", R.layout.fragment_view_image_based_media_images);

        return arguments;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment selectedFragment;
        // A fresh fragment per call, configured only through the arguments bundle attached below.
        selectedFragment = new ImagesThumbnailsFragment();
        final Bundle arguments = createArguments(position);
        selectedFragment.setArguments(arguments);
        return selectedFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Mirrors the position map in createArguments; reordering one without the other mislabels
        // the tabs.
        if (pageCount == 3) {
            // Sent, received and kept images
            if (position == 0) {
                return context.getString(R.string.activity_view_media_tablayout_sent_media_tab_title);
            } else if (position == 1) {
                return context.getString(R.string.activity_view_media_tablayout_received_media_tab_title);
            } else if (position == 2) {
                return context.getString(R.string.activity_view_media_tablayout_saved_media_tab_title);
            } else {
                throw new RuntimeException("Unexpected adapter page");
            }
        } else {
            // Otherwise, just include the included images + the kept images
            if (position == 0) {
                return includeSent
                        ? context.getString(R.string.activity_view_media_tablayout_sent_media_tab_title)
                        : context.getString(R.string.activity_view_media_tablayout_received_media_tab_title);
            } else if (position == 1) {
                return context.getString(R.string.activity_view_media_tablayout_saved_media_tab_title);
            } else {
                throw new RuntimeException("Unexpected adapter page");
            }
        }
    }
}
