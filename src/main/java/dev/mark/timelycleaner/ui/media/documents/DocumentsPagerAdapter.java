/*
 * Supplies DocumentsFragment pages for sent, received and kept documents according to two flags
 * fixed at construction. getItem and getPageTitle map positions the same way: the sent page comes
 * before the received page, and the kept page is always last. Every page gets the kept URI as a
 * second argument, except the kept page, which gets null there.
 */
package dev.mark.timelycleaner.ui.media.documents;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.database.KeptDocumentsUri;
import dev.mark.timelycleaner.database.ReceivedDocumentsUris;
import dev.mark.timelycleaner.database.SentDocumentsUris;

public final class DocumentsPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final boolean includesSentMedia;
    private final int pageCount;

    /**
     * At least one of includeSent and includeReceived must be true. Both give 3 pages; a single one
     * gives 2, with its own page first.
     */
    public DocumentsPagerAdapter(FragmentManager fm, Context context, boolean includeSent, boolean includeReceived) {
        super(fm);
        // Rejects the case with neither flag set, so every adapter has at least one non-kept page.
        if (!includeSent && !includeReceived) {
            throw new IllegalArgumentException("Either sentMedia, receivedMedia, or both must be visible");
        }
        this.context = context;
        includesSentMedia = includeSent;
        // Example: includeSent true and includeReceived false gives 2 pages, sent then kept; both
        // true gives 3 pages, sent, received, kept.
        pageCount = includeSent && includeReceived ? 3 : 2;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    // Return the Fragment associated with a specified position
    @Override
    public Fragment getItem(int position) {
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle args = new Bundle();
        Uri keptMediaContentUri = KeptDocumentsUri.uri;
        Uri mediaContentUri;
        // Three pages: 0 is sent, 1 is received and 2 is kept.
        if (pageCount == 3) {
            if (position == 0) {
                mediaContentUri = SentDocumentsUris.uri;
            } else if (position == 1) {
                mediaContentUri = ReceivedDocumentsUris.uri;
            } else if (position == 2) {
                // On the kept page the kept URI becomes the queried URI and the kept argument is
                // nulled, which makes DocumentsFragment build its MediaScanRequester callback.
                mediaContentUri = keptMediaContentUri;
                keptMediaContentUri = null;
            } else {
                // Positions beyond getCount are not expected and fail fast.
                throw new RuntimeException("There are no known arguments for item at position"
                        + position);
            }
        } else {
            if (position == 0) {
                // With two pages, position 0 is whichever of sent or received was enabled, and
                // position 1 is kept.
                if (includesSentMedia) {
                    mediaContentUri = SentDocumentsUris.uri;
                } else {
                    mediaContentUri = ReceivedDocumentsUris.uri;
                }
            } else if (position == 1) {
                mediaContentUri = keptMediaContentUri;
                keptMediaContentUri = null;
            } else {
                throw new RuntimeException("There are no known arguments for item at position"
                        + position);
            }
        }
        // Both keys are always written; the kept one may be null.
        args.putParcelable(DocumentsFragment.mediaContentUriKey, mediaContentUri);
        args.putParcelable("dev.mark.timelycleaner.ui.media.documents.ViewVoiceDocumentsFragment.KEPT_MEDIA_CONTENT_URI",
                keptMediaContentUri);
        fragment.setArguments(args);
        return fragment;
    }

    // Titles of each page
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles mirror the page order used in getItem, so each tab title matches its fragment's
        // URI.
        if (pageCount == 3) {
            if (position == 0) {
                return context.getString(R.string.activity_view_media_tablayout_sent_media_tab_title);
            } else if (position == 1) {
                return context.getString(R.string.activity_view_media_tablayout_received_media_tab_title);
            } else if (position == 2) {
                return context.getString(R.string.activity_view_media_tablayout_saved_media_tab_title);
            } else {
                throw new RuntimeException("Unexpected adapter page");
            }
        }
        if (position == 0) {
            if (includesSentMedia) {
                return context.getString(R.string.activity_view_media_tablayout_sent_media_tab_title);
            }
            return context.getString(R.string.activity_view_media_tablayout_received_media_tab_title);
        } else if (position == 1) {
            return context.getString(R.string.activity_view_media_tablayout_saved_media_tab_title);
        } else {
            throw new RuntimeException("Unexpected adapter page");
        }
    }
}
