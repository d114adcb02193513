package dev.mark.timelycleaner.ui.media.audio;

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

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ads.AdRequestScheduler;
import dev.mark.timelycleaner.ads.InterstitialAdLoader;
import dev.mark.timelycleaner.ads.SchedulerProvider;
import dev.mark.timelycleaner.ui.media.DateViewBinder;
import dev.mark.timelycleaner.ui.media.LoaderRestartListener;
import dev.mark.timelycleaner.ui.media.MediaActionModeCallback;
import dev.mark.timelycleaner.ui.media.MediaAppSuggestionSnackbar;
import dev.mark.timelycleaner.ui.media.MediaOpener;
import dev.mark.timelycleaner.utilities.SelectedImagesStateSaver;
import dev.mark.timelycleaner.utilities.StorageChecks;

/**
 * Lists the audio at contentUri, newest first, with multi-select actions and a clicked-item
 * highlight that both survive recreation.
 */
public final class AudioFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView listView;
    private SimpleCursorAdapter adapter;
    private MediaActionModeCallback choiceListener;
    private MediaActionModeCallback.SelectionStateSaver selectionState;
    private AudioItemClickListener clickListener;
    private LoaderRestartListener preferenceListener;
    private Uri contentUri;

    /**
     * Runs after onCreateView, so listView is already inflated when the adapter, the listeners and
     * the media opener use it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        contentUri = arguments.getParcelable("dev.example.timelycleaner.ui.media.audio.ViewAudioFragment.content_uri");
        // Null on the kept page itself, because AudioPagerAdapter sets it only for the sent and
        // received pages. Both keys must match the adapter's.
        Uri keptMediaContentUri = arguments.getParcelable("dev.example.timelycleaner.ui.media.audio.ViewAudioFragment.KEPT_MEDIA_CONTENT_URI");

        final String[] fromColumns = {"file_last_modified_time"};
        final int[] toViews = {R.id.fragment_view_audio_thumbnail_root_view};

        //Send an empty cursor to the cursor adapter for the temporary time the cursor loads the audio;
        adapter = new SimpleCursorAdapter(getContext(),
                R.layout.fragment_view_audio_thumbnail, null, fromColumns, toViews, 0);

        // The hosting activity must implement SchedulerProvider and every MediaActionModeCallback
        // callback interface cast below, or these casts throw ClassCastException.
        SchedulerProvider holder = (SchedulerProvider) getActivity();
        AdRequestScheduler adRequestScheduler = holder.getScheduler();
        InterstitialAdLoader adLoader = adRequestScheduler.getLoader();

        // Initialize and set the action mode choice listener
        if (keptMediaContentUri == null) {
            // Listener for the kept media page, with the activity's callbacks
            choiceListener = new MediaActionModeCallback(
                    adapter,
                    getContext(),
                    contentUri,
                    (MediaActionModeCallback.TaskExecutor) getActivity(),
                    (MediaActionModeCallback.MediaScanRequester) getActivity(),
                    (MediaActionModeCallback.ItemCallback) getActivity(),
                    (MediaActionModeCallback.CompletionCallback) getActivity(),
                    (MediaActionModeCallback.ArchiveCallback) getActivity(),
                    adLoader
            );
        } else {
            // Listener for the sent / received media pages, with the activity's callbacks
            choiceListener = new MediaActionModeCallback(
                    adapter,
                    getContext(),
                    contentUri,
                    keptMediaContentUri,
                    (MediaActionModeCallback.TaskExecutor) getActivity(),
                    (MediaActionModeCallback.ItemCallback) getActivity(),
                    (MediaActionModeCallback.CompletionCallback) getActivity(),
                    (MediaActionModeCallback.ArchiveCallback) getActivity(),
                    adLoader
            );
        }

        // Create a state helper object to save/restore state
        selectionState = new SelectedImagesStateSaver();

        //Create the media viewer used to open audio media in response to clicks
        MediaOpener mediaOpener = new MediaOpener(getContext(), new MediaAppSuggestionSnackbar(listView));

        // Initialize and set the click listener
        clickListener = new AudioItemClickListener(adRequestScheduler, mediaOpener, adapter);
        // The binder receives both the choice and the click listener, so both must exist before
        // any row is bound.
        adapter.setViewBinder(new DateViewBinder(getContext(), choiceListener, clickListener));
        listView.setAdapter(adapter);
        listView.setMultiChoiceModeListener(choiceListener);
        listView.setOnItemClickListener(clickListener);

        // Initialize loader
        getLoaderManager().initLoader(0, null, this);

        //Recreate any selection state i.e. after return from rotation flip
        // Check if onCreate() passed an existing state to restore from
        if (hasSavedState(savedInstanceState)) {
            // Restore any previous selection state
            selectionState.restoreSelection(choiceListener, savedInstanceState);
            // Restored only after the listeners exist, since the restore writes into
            // choiceListener and clickListener. The key must match the one in onSaveInstanceState.
            long previouslyClickedItemId = savedInstanceState.getLong("dev.example.timelycleaner.ui.media.audio.ViewAudioFragment.previously_clicked_audio_media_item_id");
            clickListener.setClickedItemId(previouslyClickedItemId);
        }
    }

    private boolean hasSavedState(Bundle savedInstanceState) {
        return savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_audio, container, false);

        TextView noMedia = rootView.findViewById(R.id.fragment_view_audio_textView_no_media);
        listView = rootView.findViewById(R.id.fragment_view_audio_list_view);
        // With no rows, or while storage is not ready, the list shows the no-media text instead.
        listView.setEmptyView(noMedia);

        return rootView;
    }

    /**
     * The selection is saved only when something is selected. The clicked item id is always saved,
     * under the key that onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Check that the listener exists and any items are selected
        if (choiceListener != null && selectionState != null && choiceListener.hasSelection()) {
            // Save the selected items
            selectionState.saveSelection(choiceListener, state);
        }
        // Save the last item clicked (to display its highlight)
        state.putLong("dev.example.timelycleaner.ui.media.audio.ViewAudioFragment.previously_clicked_audio_media_item_id", clickListener.getClickedItemId());
    }

    /**
     * Registered here and removed in onStop, so preference changes reach LoaderRestartListener
     * only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set up a preference change listener so this fragment can respond to changes made in
        // the settings
        preferenceListener = new LoaderRestartListener(this, this);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE
        );
        // SharedPreferences holds change listeners weakly, so the field keeps this one alive until
        // onStop removes it.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove the change listener registered in onStart()
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        // Must be the same listener instance that onStart registered, or it stays registered.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Builds the query on contentUri. The cleaning time constraint is read afresh on each call, so
     * a restarted loader picks up new settings.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Prepare media audio query
        String[] projection = new String[]{
                "_id",
                "file_last_modified_time",
                "parent_directory",
                "file_path"
        };

        SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE
        );
        // A value of 0, which is also the default when unset, means no time constraint.
        long deleteAfterTimeConstraint = sharedPreferences.getLong(
                "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                0L
        );

        String selection;
        String[] selectionArgs;
        if (deleteAfterTimeConstraint == 0) {
            selection = null;
            selectionArgs = null;
        } else {
            // Time constraint is set, select only media last modified at or before
            // deleteAfterTimeConstraint
            selection = "file_last_modified_time <= ?";
            // For example, a constraint of 5000 gives the argument "5000" and keeps rows whose
            // file_last_modified_time is 5000 or less.
            selectionArgs = new String[]{String.valueOf(deleteAfterTimeConstraint)};
        }

        // Newest media first.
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

    /**
     * Shows the loaded rows only while storage is ready. Otherwise the list is emptied and shows
     * the no-media text.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only show the media while the storage is ready
        if (StorageChecks.isStorageReady(getContext())) {
            // Swap the new cursor in.  (The framework will take care of closing the old cursor once we return.)
            adapter.swapCursor(data);
        } else {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.
        // We need to make sure we are no longer using it.
        adapter.swapCursor(null);
    }
}
