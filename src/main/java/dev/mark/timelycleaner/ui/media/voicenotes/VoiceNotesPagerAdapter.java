/*
 * Supplies two VoiceNotesFragment pages with their arguments and titles. Position 0 queries the
 * sent and received voice notes URI and carries the kept URI as a second argument. Any other
 * position queries the kept URI and stores null as the kept argument.
 */
package dev.mark.timelycleaner.ui.media.voicenotes;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.database.KeptVoiceNotesUris;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;

public final class VoiceNotesPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;

    public VoiceNotesPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    private Bundle createArguments(int position) {
        Bundle args = new Bundle();
        Uri keptMediaContentUri = KeptVoiceNotesUris.uri;
        Uri mediaContentUri;
        // Example: position 0 gets both URIs; position 1 gets the kept URI as its content and null
        // under the kept key, which makes VoiceNotesFragment use its MediaScanRequester callback.
        if (position == 0) {
            mediaContentUri = SentAndReceivedVoiceNotesUris.uri;
        } else {
            mediaContentUri = keptMediaContentUri;
            keptMediaContentUri = null;
        }
        args.putParcelable(VoiceNotesFragment.mediaContentUriKey, mediaContentUri);
        args.putParcelable("dev.mark.timelycleaner.ui.media.audio.voicenotes.ViewVoiceNotesFragment.KEPT_MEDIA_CONTENT_URI",
                keptMediaContentUri);
        return args;
    }

    @Override
    public Fragment getItem(int position) {
        VoiceNotesFragment fragment = new VoiceNotesFragment();
        Bundle args = createArguments(position);
        fragment.setArguments(args);
        return fragment;
    }

    // Titles of each page
    @Override
    public CharSequence getPageTitle(int position) {
        // The titles follow the same split as createArguments: position 0 is the combined list and
        // every other position is the saved tab.
        if (position == 0) {
            return context.getString(R.string.activity_view_media_voice_notes_tablayout_first_title);
        }
        return context.getString(R.string.activity_view_media_tablayout_saved_media_tab_title);
    }

    @Override
    public int getCount() {
        // The count is fixed at two, so getItem and getPageTitle only receive positions 0 and 1.
        return 2;
    }
}
