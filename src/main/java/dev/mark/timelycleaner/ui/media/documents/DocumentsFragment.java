/*
 * Lists document rows from the content URI in its arguments, newest first, with tap-to-open and
 * multi-select actions. onActivityCreated builds a SimpleCursorAdapter whose
 * DocumentThumbnailBinder asks the MediaActionModeCallback whether each row is selected. It
 * attaches that callback as the list's multi-choice listener and starts loader 0, whose callbacks
 * swap cursors into the adapter. The optional kept-URI argument decides which callback constructor
 * is used. The selection is saved only when something is selected and restored on recreation,
 * while the settings preferences both filter the query and, during start, drive a
 * LoaderRestartListener.
 */
package dev.mark.timelycleaner.ui.media.documents;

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
import dev.mark.timelycleaner.ui.media.CursorItemClickListener;
import dev.mark.timelycleaner.ui.media.LoaderRestartListener;
import dev.mark.timelycleaner.ui.media.MediaActionModeCallback;
import dev.mark.timelycleaner.ui.media.MediaAppSuggestionSnackbar;
import dev.mark.timelycleaner.ui.media.MediaOpener;
import dev.mark.timelycleaner.utilities.SelectedImagesStateSaver;
import dev.mark.timelycleaner.utilities.StorageChecks;

public final class DocumentsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the URI this tab queries; DocumentsPagerAdapter writes it together with the
     * kept-URI key read below.
     */
    static String mediaContentUriKey = "dev.mark.timelycleaner.ui.media.documents.ViewVoiceDocumentsFragment.media_content_uri";

    private Uri contentUri;
    private ListView listView;
    private LoaderRestartListener preferenceListener;
    /**
     * Saves and restores the callback's selection across recreation; the instance is a
     * SelectedImagesStateSaver.
     */
    private MediaActionModeCallback.SelectionStateSaver selectionHolder;
    private MediaActionModeCallback mediaActionCallback;
    private SimpleCursorAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        contentUri = args.getParcelable(mediaContentUriKey);
        // Null on the kept tab, because DocumentsPagerAdapter moves the kept URI into the content
        // URI there and stores null under this key.
        Uri keptMediaContentUri = args.getParcelable("dev.mark.timelycleaner.ui.media.documents.ViewVoiceDocumentsFragment.KEPT_MEDIA_CONTENT_URI");

        // Only file_path is mapped, to the row root, so DocumentThumbnailBinder receives that
        // column's index.
        String[] from = new String[]{"file_path"};
        int[] to = new int[]{R.id.fragment_view_documents_thumbnail_root_view};
        adapter = new SimpleCursorAdapter(getContext(), R.layout.fragment_view_documents_thumbnail, null, from, to, 0);

        AdRequestScheduler adRequestScheduler = ((SchedulerProvider) getActivity()).getScheduler();
        InterstitialAdLoader interstitialAdLoader = adRequestScheduler.getLoader();

        // With no kept URI this tab already lists kept documents, so the callback gets no second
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
            // On the sent or received tab, the kept URI is passed alongside contentUri, and this
            // constructor takes no MediaScanRequester.
            mediaActionCallback = new MediaActionModeCallback(adapter, getContext(), contentUri, keptMediaContentUri,
                    (MediaActionModeCallback.TaskExecutor) getActivity(),
                    (MediaActionModeCallback.ItemCallback) getActivity(),
                    (MediaActionModeCallback.CompletionCallback) getActivity(),
                    (MediaActionModeCallback.ArchiveCallback) getActivity(),
                    interstitialAdLoader);
        }
        selectionHolder = new SelectedImagesStateSaver();

        // The callback doubles as the binder's MediaIdPredicate, so row overlays reflect the
        // current selection.
        DocumentThumbnailBinder viewBinder = new DocumentThumbnailBinder(mediaActionCallback);
        adapter.setViewBinder(viewBinder);
        listView.setAdapter(adapter);
        // Multi-choice events go to the callback, while plain item clicks go to the
        // CursorItemClickListener set below.
        listView.setMultiChoiceModeListener(mediaActionCallback);

        MediaAppSuggestionSnackbar suggestApp = new MediaAppSuggestionSnackbar(listView);
        MediaOpener mediaOpener = new MediaOpener(getContext(), suggestApp);

        CursorItemClickListener itemClickHandler =
                new CursorItemClickListener(mediaOpener, adRequestScheduler);
        listView.setOnItemClickListener(itemClickHandler);

        // The adapter is attached before this call because the onLoadFinished/onLoaderReset overrides below swap cursors
        // into it.
        getLoaderManager().initLoader(0, null, this);

        // This runs for any saved state, including bundles in which onSaveInstanceState stored no
        // selection because nothing was selected.
        if (hasSavedState(savedInstanceState)) {
            // Restore the saved selection
            selectionHolder.restoreSelection(mediaActionCallback, savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_view_documents, container, false);
        TextView emptyTextView = root.findViewById(R.id.fragment_view_documents_textView_no_media);
        listView = root.findViewById(R.id.fragment_view_documents_list_view);
        listView.setEmptyView(emptyTextView);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item selection
        if (mediaActionCallback != null && selectionHolder != null) {
            if (mediaActionCallback.hasSelection()) {
                selectionHolder.saveSelection(mediaActionCallback, outState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new listener is built on each start and given this fragment both as the fragment and
        // as the loader callbacks; onStop unregisters this same instance.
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
        // A stored 0, or no value at all, leaves the query unfiltered.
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
        // Example: a constraint of 1700 limits the rows to file_last_modified_time <= 1700, passed
        // as the argument "1700"; with 0 the selection and its arguments stay null.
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
        // When storage is not ready, null is swapped in, so the list shows its empty-text view
        // instead of the loaded rows.
        if (StorageChecks.isStorageReady(getContext())) {
            adapter.swapCursor(cursor);
        } else {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // swapCursor leaves the old cursor open for the loader to release; this just detaches it
        // from the adapter.
        adapter.swapCursor(null);
    }

    private boolean hasSavedState(Bundle savedInstanceState) {
        return savedInstanceState != null;
    }
}
