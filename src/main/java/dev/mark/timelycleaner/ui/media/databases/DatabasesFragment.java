/*
 * Lists the rows behind the content URI passed in the fragment arguments, newest modification time
 * first, and opens a row when it is tapped. onCreateView finds the list and its empty view first.
 * onActivityCreated then builds the cursor adapter, wires the click listener and starts loader 0,
 * whose callbacks feed cursors into that adapter. While the fragment is started, a
 * LoaderRestartListener is registered on the same settings preferences file that onCreateLoader
 * reads its time filter from.
 */
package dev.mark.timelycleaner.ui.media.databases;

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
import dev.mark.timelycleaner.ads.SchedulerProvider;
import dev.mark.timelycleaner.ui.media.CursorItemClickListener;
import dev.mark.timelycleaner.ui.media.DateViewBinder;
import dev.mark.timelycleaner.ui.media.LoaderRestartListener;
import dev.mark.timelycleaner.ui.media.MediaAppSuggestionSnackbar;
import dev.mark.timelycleaner.ui.media.MediaOpener;
import dev.mark.timelycleaner.utilities.StorageChecks;

public final class DatabasesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key holding the content URI this fragment queries; onActivityCreated reads it back
     * with getParcelable.
     */
    public static String mediaContentUriKey = "dev.mark.timelycleaner.ui.media.databases.ViewDatabasesFragment.media_content_uri";

    private Uri contentUri;
    private ListView listView;
    /**
     * Held in a field so onStop unregisters the same instance that onStart registered; the field
     * also keeps it strongly reachable, which matters because SharedPreferences holds change
     * listeners only weakly.
     */
    private LoaderRestartListener preferenceListener;
    private SimpleCursorAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must carry this key; onCreateLoader queries whatever URI is stored here,
        // so it has to be set before initLoader runs below.
        contentUri = args.getParcelable(mediaContentUriKey);

        // Only the modification time column is mapped, and it goes to the row's root view, so
        // rendering is left to the DateViewBinder set below; the adapter starts with a null cursor
        // until onLoadFinished supplies one.
        String[] from = new String[]{"file_last_modified_time"};
        int[] to = new int[]{R.id.fragment_view_databases_database_thumbnail_root_view};
        adapter = new SimpleCursorAdapter(getContext(), R.layout.fragment_view_databases_thumbnail, null, from, to, 0);
        DateViewBinder viewBinder = new DateViewBinder(getContext());
        adapter.setViewBinder(viewBinder);
        // listView was assigned in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated.
        listView.setAdapter(adapter);

        MediaAppSuggestionSnackbar suggestApp = new MediaAppSuggestionSnackbar(listView);
        MediaOpener mediaOpener = new MediaOpener(getContext(), suggestApp);

        // The hosting activity must implement SchedulerProvider, or this cast throws
        // ClassCastException.
        AdRequestScheduler adRequestScheduler = ((SchedulerProvider) getActivity()).getScheduler();
        CursorItemClickListener itemClickHandler =
                new CursorItemClickListener(mediaOpener, adRequestScheduler);
        listView.setOnItemClickListener(itemClickHandler);

        // The adapter is attached before this call because the onLoadFinished/onLoaderReset overrides below swap cursors
        // into it.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_view_databases, container, false);
        TextView emptyTextView = root.findViewById(R.id.fragment_view_databases_textView_no_media);
        listView = root.findViewById(R.id.fragment_view_databases_list_view);
        listView.setEmptyView(emptyTextView);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new listener is built on each start and given this fragment both as the fragment and
        // as the loader callbacks.
        preferenceListener = new LoaderRestartListener(this, this);
        getContext().getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same preferences file and same listener instance as in onStart, so the registration is
        // undone symmetrically.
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
        // A stored 0, or no stored value at all, means no time limit.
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
        // Example: a stored constraint of 1700 gives the selection file_last_modified_time <= ?
        // with argument "1700", so only rows modified at or before 1700 are listed; with 0 both
        // stay null and no filter is applied.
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
        // When storage is not ready the loaded cursor is withheld; swapping in null empties the
        // list, so the empty-text view set in onCreateView shows instead.
        if (StorageChecks.isStorageReady(getContext())) {
            adapter.swapCursor(cursor);
        } else {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // swapCursor, unlike changeCursor, does not close the old cursor, which stays owned by the
        // loader; this only drops the adapter's reference before the loader releases it.
        adapter.swapCursor(null);
    }
}
