/*
 * Shows the media rows behind a content URI as a grid of rounded thumbnails, with multi-select and
 * tap-to-open. onCreateView inflates the layout named in the arguments and finds the grid.
 * onActivityCreated then builds one shared Glide request, the cursor adapter, a scroll preloader,
 * the selection callback and the thumbnail binder, wires them to the grid and starts loader 0. The
 * loader lists rows newest first, optionally capped by a modification-time limit read from the
 * settings preferences, and each result is shown only while storage is ready. A preference
 * listener is registered between onStart and onStop, and a non-empty selection is saved with the
 * instance state and restored on re-creation.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SimpleCursorAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ads.AdRequestScheduler;
import dev.mark.timelycleaner.ads.InterstitialAdLoader;
import dev.mark.timelycleaner.ads.SchedulerProvider;
import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.SelectedImagesStateSaver;
import dev.mark.timelycleaner.utilities.StorageChecks;

/**
 * Grid of media thumbnails loaded through a CursorLoader. Subclasses must set the protected fields
 * before onActivityCreated. Fields left unset stay 0, and a badgeDrawableId of 0 does not
 * disable the badge; use ThumbnailViewBinder.NO_BADGE for that.
 */
public abstract class BaseImageBasedMediaFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Used only as the tag of the log line in onSaveInstanceState.
     */
    private final String logTag = BaseImageBasedMediaFragment.class.getSimpleName();

    /**
     * Holds the id of an integer resource, not the radius itself; onActivityCreated reads it with
     * getResources().getInteger.
     */
    protected int cornerRadiusResId;
    /**
     * Passed to ListPreloader as how many items ahead of the visible ones it loads while
     * scrolling.
     */
    protected int preloadCount;
    protected int badgeDrawableId;

    /**
     * Layout that SimpleCursorAdapter inflates for each grid cell.
     */
    protected int itemLayoutId;
    /**
     * SimpleCursorAdapter hands the view with this id to ThumbnailViewBinder, which casts it to
     * FrameLayout and looks up the thumbnail ImageView inside it, so it must be a FrameLayout that
     * contains that ImageView.
     */
    protected int toViewId;

    /**
     * Set in onCreateView, which the fragment lifecycle runs before onActivityCreated dereferences
     * it.
     */
    private AbsListView gridView;
    /**
     * Read from the arguments; used both as the loader's query URI and by the selection callback.
     */
    private Uri mediaContentUri;
    /**
     * Built with a null cursor; rows appear only once onLoadFinished swaps a cursor in.
     */
    private SimpleCursorAdapter cursorAdapter;
    private SelectedImagesStateSaver selectionStateSaver;

    /**
     * Stays null until onActivityCreated, which is why onSaveInstanceState checks it first.
     */
    private MediaActionModeCallback selectionModeListener;

    /**
     * Keeps a strong reference to the listener, because SharedPreferences does not hold registered
     * listeners strongly; onStop must unregister this same instance.
     */
    private LoaderRestartListener preferenceListener;

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle bundle = getArguments();

        mediaContentUri = bundle.getParcelable("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.MEDIA_CONTENT_URI");

        // Optional. When it is null, the callback is built with a MediaScanRequester instead of a
        // kept-media URI.
        final Uri keptMediaUri = bundle.getParcelable("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.KEPT_MEDIA_CONTENT_URI");
        // Resolved from a subclass-supplied resource id and fed to the Glide transformation as the
        // radius of the rounded corners.
        final Integer cornerRadius = getResources().getInteger(cornerRadiusResId);

        // CenterCrop runs first, so the corners are rounded on the already cropped image;
        // DiskCacheStrategy.ALL caches both the source and the transformed result.
        final RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new RoundedCorners(cornerRadius))
                .placeholder(new ColorDrawable(Color.LTGRAY));

        // Glide.with(this) ties every request to this fragment's lifecycle, so loads pause and
        // clear with it.
        final RequestManager glideRequestManager = Glide.with(this);

        // The preload provider and the view binder both get this one builder, so preloaded
        // requests carry the same options as displayed ones and can be served from Glide's cache.
        final RequestBuilder<Drawable> requestBuilder = glideRequestManager.asDrawable()
                .apply(requestOptions);

        // Gets its dimensions from the ImageView that ThumbnailViewBinder hands it on bind.
        final ViewPreloadSizeProvider<String> sizeProvider = new ViewPreloadSizeProvider<>();

        // Only file_path is bound; the binder gets that column's index and reads _id on its own,
        // so the loader projection must also contain _id.
        final String[] columnsToBeBound = {"file_path"};
        final int[] viewsToBindTo = {toViewId};

        // The adapter that binds the thumbnails to grid view
        cursorAdapter = new SimpleCursorAdapter(
                getContext(),
                itemLayoutId,
                null,
                columnsToBeBound,
                viewsToBindTo,
                0
        );

        final MediaPreloadProvider preloaderProvider = new MediaPreloadProvider(cursorAdapter, requestBuilder);

        // The scroll listener that triggers preloading
        final ListPreloader preloader = new ListPreloader<>(

                glideRequestManager,
                preloaderProvider,
                sizeProvider,
                preloadCount
        );

        // The host activity must implement SchedulerProvider and every MediaActionModeCallback
        // interface cast below, or these casts throw ClassCastException.
        final SchedulerProvider schedulerProvider = (SchedulerProvider) getActivity();
        final AdRequestScheduler adRequestScheduler = schedulerProvider.getScheduler();
        final InterstitialAdLoader interstitialLoader = adRequestScheduler.getLoader();

        // Setup the CAB callback, keyed into context of the activity of this fragment
        if (keptMediaUri == null) {
            selectionModeListener = new MediaActionModeCallback(
                    cursorAdapter,
                    getContext(),
                    mediaContentUri,
                    (MediaActionModeCallback.TaskExecutor) getActivity(),
                    (MediaActionModeCallback.MediaScanRequester) getActivity(),
                    (MediaActionModeCallback.ItemCallback) getActivity(),
                    (MediaActionModeCallback.CompletionCallback) getActivity(),
                    (MediaActionModeCallback.ArchiveCallback) getActivity(),
                    interstitialLoader
            );
        } else {
            // Kept-media variant: it takes the extra URI and no MediaScanRequester.
            selectionModeListener = new MediaActionModeCallback(
                    cursorAdapter,
                    getContext(),
                    mediaContentUri,
                    keptMediaUri,
                    (MediaActionModeCallback.TaskExecutor) getActivity(),
                    (MediaActionModeCallback.ItemCallback) getActivity(),
                    (MediaActionModeCallback.CompletionCallback) getActivity(),
                    (MediaActionModeCallback.ArchiveCallback) getActivity(),
                    interstitialLoader
            );
        }

        // Created before the restore at the end of this method, which needs it.
        selectionStateSaver = new SelectedImagesStateSaver();

        // Custom view binder to set the thumbnails as view's bitmap
        final ThumbnailViewBinder viewBinder = new ThumbnailViewBinder(
                requestBuilder,
                sizeProvider,
                selectionModeListener,
                badgeDrawableId
        );

        // Set before the adapter is attached, so even the first cells go through the thumbnail
        // binder.
        cursorAdapter.setViewBinder(viewBinder);

        gridView.setAdapter(cursorAdapter);
        // AbsListView keeps a single scroll listener, so the preloader takes that slot.
        gridView.setOnScrollListener(preloader);
        final MediaAppSuggestionSnackbar suggestionSnackbar = new MediaAppSuggestionSnackbar(gridView);

        final MediaOpener mediaOpener = new MediaOpener(getContext(), suggestionSnackbar);
        final CursorItemClickListener itemClickListener = new CursorItemClickListener(mediaOpener, adRequestScheduler);

        gridView.setOnItemClickListener(itemClickListener);
        // The same callback object also goes to the binder, so the overlay drawn on each cell
        // follows this callback's selection.
        gridView.setMultiChoiceModeListener(selectionModeListener);

        // initLoader with id 0 reuses a loader that survived a configuration change and calls
        // onCreateLoader only when none exists.
        getLoaderManager().initLoader(0, null, this);

        // Runs after the adapter, listeners and loader are wired, so the restored selection lands
        // on a fully set-up callback.
        if (hasSavedState(savedInstanceState)) selectionStateSaver.restoreState(selectionModeListener, savedInstanceState);
    }

    private boolean hasSavedState(@Nullable final Bundle savedInstanceState) {
        return savedInstanceState != null;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        // This key's prefix lacks the ".media" segment used by the URI keys, so callers must
        // supply exactly this string.
        final int fragmentLayoutId = bundle.getInt("dev.mark.timelycleaner.ui.ViewImageBasedMediaFragment.fragment_layout_id");

        final View rootView = inflater.inflate(fragmentLayoutId, container, false);

        gridView = rootView.findViewById(R.id.fragment_view_image_based_media_abslistview);

        // The text view shows whenever the adapter is empty, including when onLoadFinished swaps
        // in null because storage is not ready.
        gridView.setEmptyView(rootView.findViewById(R.id.fragment_view_image_based_media_textView_no_media));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectionModeListener != null && selectionStateSaver != null) {
            Logger.logInfo(logTag, "multiChoiceModeListener was NOT null. Fragment hashcode: " + this.hashCode());
            // The bundle gets selection data only when something is selected.
            if (selectionModeListener.hasSelection()) selectionStateSaver.saveState(selectionModeListener, outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh listener is built on each start and kept in the field for onStop.
        preferenceListener = new LoaderRestartListener(this, this);

        final Context context = getContext();

        context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        final Context context = getContext();

        // Unregisters the instance stored by onStart; a different instance would stay registered.
        context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // _id is needed by SimpleCursorAdapter and by the binders; file_path feeds the thumbnails.
        final String[] projection = {"file_path", "_id", "file_last_modified_time", "parent_directory"};

        final Context context = getContext();

        final SharedPreferences preferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        // A stored 0, or a missing key, means no time limit.
        final long eligibilityTime = preferences.getLong("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint", 0);

        final String selection;
        final String[] selectionArgs;

        // With eligibilityTime 0 every row is listed; with 5000 only rows whose
        // file_last_modified_time is at most 5000 are listed.
        if (eligibilityTime == 0) {
            selection = null;
            selectionArgs = null;
        } else {
            selection = "file_last_modified_time <= ?";
            selectionArgs = new String[]{String.valueOf(eligibilityTime)};
        }

        // The query is sorted by file_last_modified_time descending, so the most recently modified
        // file comes first.
        return new CursorLoader(
                context,
                mediaContentUri,
                projection,
                selection,
                selectionArgs,
                "file_last_modified_time DESC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // swapCursor, unlike changeCursor, leaves the old cursor open, which the loader owns and
        // closes itself; when storage is not ready the grid is emptied and the new cursor is not
        // shown.
        if (StorageChecks.isStorageReady(getContext())) cursorAdapter.swapCursor(data);
        else cursorAdapter.swapCursor(null);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        cursorAdapter.swapCursor(null);
    }
}
