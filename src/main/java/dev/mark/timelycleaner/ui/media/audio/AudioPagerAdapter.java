/*
 * Supplies the tab pages of the audio screen. With both sources included, the pages are sent,
 * received and kept audio; otherwise they are the one included source followed by kept audio. Each
 * page is a new AudioFragment whose arguments carry the URI to query and the kept-media URI. The
 * kept page gets a null kept-media URI, which AudioFragment checks to choose the kept-page form of
 * its action mode callback. getItem and getPageTitle follow the same position order.
 */
package dev.mark.timelycleaner.ui.media.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.database.ReceivedAudioUris;
import dev.mark.timelycleaner.database.SentAudioUris;

/**
 * Pager adapter for the tab layout that switches between sent, received and kept audio
 */
public final class AudioPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    /**
     * Only consulted when pageCount is 2, to decide whether position 0 is sent or received audio.
     */
    private final boolean includeSent;
    /**
     * Either 3 or 2, fixed at construction; it selects which position map getItem and getPageTitle
     * use.
     */
    private final int pageCount;

    public AudioPagerAdapter(FragmentManager fragmentManager,
                           Context context,
                           boolean includeSent,
                           boolean includeReceived) {
        super(fragmentManager);

        // At least one of the sent or received audio must be shown
        if (!includeSent && !includeReceived) {
            // With both flags false there would be no sent or received page, so construction fails
            // instead of building a pager with only kept audio.
            throw new IllegalArgumentException("Either sentMedia, receivedMedia, or both must be visible");
        }

        this.context = context;
        this.includeSent = includeSent;

        // All 3 pages (sent, received, and kept audio) are only shown when both sent and
        // received audio are included
        // Otherwise, just include the included audio + the kept audio
        pageCount = (includeSent && includeReceived) ? 3 : 2;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built on each call and learns which URI to load only from the bundle
        // set below.
        Fragment selectedFragment = new AudioFragment();
        Bundle audioBundle = new Bundle();
        Uri mediaContentUri;
        // Starts as the kept URI for every page; only the kept page clears it to null.
        Uri keptMediaContentUri = KeptAudioUri.uri;

        if (pageCount == 3) {
            // Sent, received and kept audio
            if (position == 0) {
                mediaContentUri = SentAudioUris.uri;
            } else if (position == 1) {
                mediaContentUri = ReceivedAudioUris.uri;
            } else if (position == 2) {
                mediaContentUri = keptMediaContentUri;
                keptMediaContentUri = null;
            } else {
                throw new RuntimeException("There are no known arguments for item at position" + position);
            }
        } else {
            // Otherwise, just include the included audio + the kept audio
            if (position == 0) {
                // Example: includeSent false and includeReceived true gives pageCount 2, so
                // position 0 queries ReceivedAudioUris and position 1 queries kept audio.
                mediaContentUri = includeSent ? SentAudioUris.uri : ReceivedAudioUris.uri;
            } else if (position == 1) {
                mediaContentUri = keptMediaContentUri;
                keptMediaContentUri = null;
            } else {
                throw new RuntimeException("There are no known arguments for item at position " + position);
            }
        }

        // These keys must match the ones AudioFragment reads in onActivityCreated, or
        // getParcelable there returns null.
        audioBundle.putParcelable("dev.example.timelycleaner.ui.media.audio.ViewAudioFragment.content_uri", mediaContentUri);
        audioBundle.putParcelable("dev.example.timelycleaner.ui.media.audio.ViewAudioFragment.KEPT_MEDIA_CONTENT_URI", keptMediaContentUri);
        selectedFragment.setArguments(audioBundle);
        return selectedFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Mirrors the position map in getItem; reordering one method without the other mislabels
        // the tabs.
        if (pageCount == 3) {
            // Sent, received and kept audio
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
            // Otherwise, just include the included audio + the kept audio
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
