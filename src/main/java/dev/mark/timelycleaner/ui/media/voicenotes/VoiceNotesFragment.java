/*
 * Lists voice note rows from the content URI in its arguments, newest first, with multi-select
 * actions and audio clicks. onActivityCreated builds the adapter, a MediaActionModeCallback chosen
 * by the optional kept-URI argument, and an AudioItemClickListener that remembers the clicked item
 * id. It hands both to the DateViewBinder and the list, then starts loader 0, whose callbacks swap
 * cursors into the adapter. Saved state carries the selection and the clicked item id, and the
 * settings preferences filter the query and, while started, drive a LoaderRestartListener.
 */
package dev.mark.timelycleaner.ui.media.voicenotes;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ads.AdRequestScheduler;
import dev.mark.timelycleaner.ads.InterstitialAdLoader;
import dev.mark.timelycleaner.ads.SchedulerProvider;
import dev.mark.timelycleaner.ui.media.DateViewBinder;
import dev.mark.timelycleaner.ui.media.LoaderRestartListener;
import dev.mark.timelycleaner.ui.media.MediaActionModeCallback;
import dev.mark.timelycleaner.ui.media.MediaAppSuggestionSnackbar;
import dev.mark.timelycleaner.ui.media.MediaOpener;
import dev.mark.timelycleaner.ui.media.audio.AudioItemClickListener;
import dev.mark.timelycleaner.utilities.SelectedImagesStateSaver;
import dev.mark.timelycleaner.utilities.StorageChecks;

public final class VoiceNotesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the URI this tab queries; VoiceNotesPagerAdapter writes it together with
     * the kept-URI key read below.
     */
    static String mediaContentUriKey = "dev.mark.timelycleaner.ui.media.audio.voicenotes.ViewVoiceNotesFragment.media_content_uri";

    private Uri contentUri;
    private ListView listView;
    private LoaderRestartListener preferenceListener;
    private MediaActionModeCallback.SelectionStateSaver selectionHolder;
    private MediaActionModeCallback mediaActionCallback;
    private SimpleCursorAdapter adapter;
    /**
     * Kept as a field because onSaveInstanceState reads its clicked item id.
     */
    private AudioItemClickListener itemClickHandler;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        contentUri = args.getParcelable(mediaContentUriKey);
        // Null on the kept tab, because VoiceNotesPagerAdapter moves the kept URI into the content
        // URI there and stores null under this key.
        Uri keptMediaContentUri = args.getParcelable("dev.mark.timelycleaner.ui.media.audio.voicenotes.ViewVoiceNotesFragment.KEPT_MEDIA_CONTENT_URI");

        // Only the modification time column is mapped, to the row root, so the DateViewBinder set
        // below controls what each row shows.
        String[] from = new String[]{"file_last_modified_time"};
        int[] to = new int[]{R.id.fragment_view_voice_notes_voice_note_thumbnail_root_view};
        adapter = new SimpleCursorAdapter(getContext(), R.layout.fragment_view_voice_note_thumbnail, null, from, to, 0);

        AdRequestScheduler adRequestScheduler = ((SchedulerProvider) getActivity()).getScheduler();
        InterstitialAdLoader interstitialAdLoader = adRequestScheduler.getLoader();

        // With no kept URI this tab already lists kept items, so the callback gets no second
        // destination and takes the MediaScanRequester variant.
        if (keptMediaContentUri == null) {
            // The activity is cast to each callback interface, so it must implement all of them or
            // this throws ClassCastException.
            mediaActionCallback = new MediaActionModeCallback(adapter, getContext(), contentUri,
                    (MediaActionModeCallback.TaskExecutor) getActivity(),
                    (MediaActionModeCallback.MediaScanRequester) getActivity(),
                    (MediaActionModeCallback.ItemCallback) getActivity(),
                    (MediaActionModeCallback.CompletionCallback) getActivity(),
                    (MediaActionModeCallback.ArchiveCallback) getActivity(),
                    interstitialAdLoader);
        } else {
            // On the first tab the kept URI is passed alongside contentUri, and this constructor
            // takes no MediaScanRequester.
            mediaActionCallback = new MediaActionModeCallback(adapter, getContext(), contentUri, keptMediaContentUri,
                    (MediaActionModeCallback.TaskExecutor) getActivity(),
                    (MediaActionModeCallback.ItemCallback) getActivity(),
                    (MediaActionModeCallback.CompletionCallback) getActivity(),
                    (MediaActionModeCallback.ArchiveCallback) getActivity(),
                    interstitialAdLoader);
        }
        // Saves and restores the callback's selection across recreation.
        selectionHolder = new SelectedImagesStateSaver();

        MediaAppSuggestionSnackbar suggestApp = new MediaAppSuggestionSnackbar(listView);
        MediaOpener mediaOpener = new MediaOpener(getContext(), suggestApp);

        // The listener gets the adapter as well as the ad scheduler and opener.
        itemClickHandler = new AudioItemClickListener(adRequestScheduler, mediaOpener, adapter);

        // Unlike the databases tab, this binder also receives the selection callback and the click
        // handler, so each bound row has access to the selection and the remembered clicked item.
        DateViewBinder viewBinder = new DateViewBinder(getContext(), mediaActionCallback, itemClickHandler);
        adapter.setViewBinder(viewBinder);
        listView.setAdapter(adapter);
        listView.setMultiChoiceModeListener(mediaActionCallback);
        // Multi-choice events go to the callback and plain item clicks go to the audio listener.
        listView.setOnItemClickListener(itemClickHandler);

        // The adapter must exist before this call, because the onLoadFinished/onLoaderReset overrides below swap cursors
        // into it.
        getLoaderManager().initLoader(0, null, this);

        // This runs for any saved state, including bundles without a stored selection.
        if (hasSavedState(savedInstanceState)) {
            // Restore the saved selection and the previously clicked item
            selectionHolder.restoreSelection(mediaActionCallback, savedInstanceState);
            // Bundle.getLong returns 0 when the key is absent, so the clicked id then becomes 0.
            long clickedItemId =
                    savedInstanceState.getLong("dev.mark.timelycleaner.ui.media.audio.voicenotes.ViewVoiceNotesFragment.previously_clicked_audio_media_item_id");
            itemClickHandler.setClickedItemId(clickedItemId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_view_voice_notes, container, false);
        TextView emptyTextView = root.findViewById(R.id.fragment_view_voice_notes_textView_no_media);
        listView = root.findViewById(R.id.fragment_view_voice_notes_list_view);
        listView.setEmptyView(emptyTextView);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item selection and the previously clicked item
        if (mediaActionCallback != null && selectionHolder != null) {
            // The selection is written only when one exists.
            if (mediaActionCallback.hasSelection()) {
                selectionHolder.saveSelection(mediaActionCallback, outState);
            }
        }
        // Unlike the selection, the clicked id is written on every save.
        outState.putLong("dev.mark.timelycleaner.ui.media.audio.voicenotes.ViewVoiceNotesFragment.previously_clicked_audio_media_item_id",
                itemClickHandler.getClickedItemId());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new listener is built on each start; onStop unregisters this same instance.
        preferenceListener = new LoaderRestartListener(this, this);
        getContext().getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        SharedPreferences sharedPreferences =
                getContext().getSharedPreferences(
                        "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                        Context.MODE_PRIVATE
                );
        // A stored 0, or no value, leaves the query unfiltered.
        long timeConstraint = sharedPreferences.getLong(
                "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint", 0);

        String[] projection = {
                "file_path",
                "parent_directory",
                "file_last_modified_time",
                "_id"
        };
        String selection = null;
        String[] selectionArgs = null;
        // Example: a constraint of 1700 keeps only rows with file_last_modified_time <= 1700; with
        // 0 the selection and its arguments stay null.
        if (timeConstraint != 0) {
            selectionArgs = new String[]{
                    String.valueOf(timeConstraint)
            };
            selection = "file_last_modified_time <= ?";
        }
        String sortOrder = "file_last_modified_time DESC";
        return new CursorLoader(
                getContext(),
                contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // When storage is not ready, null is swapped in, so the empty-text view shows.
        if (StorageChecks.isStorageReady(getContext())) {
            adapter.swapCursor(cursor);
        } else {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // swapCursor leaves the old cursor for the loader to release.
        adapter.swapCursor(null);
    }

    private boolean hasSavedState(Bundle savedInstanceState) {
        return savedInstanceState != null;
    }
}
