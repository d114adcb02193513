/*
 * Drives the contextual action bar for multi-selecting media rows: each checked row is snapshotted
 * into a ContentValues keyed by row id, and the remove, save, archive and share actions work on
 * that snapshot. The constructor used decides the menu: without an archive URI rows are deleted
 * and a media scan is requested, with one each row is inserted at the archive URI before deletion.
 * Delete, archive and share tasks go to the supplied TaskExecutor, and deletion reports back on
 * the main thread through CompletionCallback. Each action is handed to the interstitial loader's
 * runWhenLoaded when an ad is loaded and run at once otherwise.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ShareActionProvider;
import android.widget.SimpleCursorAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ads.InterstitialAdLoader;
import dev.mark.timelycleaner.utilities.FileMimeTypes;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

public final class MediaActionModeCallback implements AbsListView.MultiChoiceModeListener, MediaIdPredicate{
    /**
     * Contract for writing this callback's selection into a Bundle and putting it back after
     * recreation.
     */
    public interface SelectionStateSaver{

        void saveSelection(MediaActionModeCallback mediaActionModeCallback, Bundle outState);

        void restoreSelection(MediaActionModeCallback mediaActionModeCallback, Bundle savedInstanceState);
    }
    private final SimpleCursorAdapter adapter;
    /**
     * Formats the selected count in the default locale's number style, e.g. 1234 becomes "1,234"
     * in an English locale.
     */
    private final NumberFormat countFormat = NumberFormat.getNumberInstance();
    private final ContentResolver resolver;
    private final TaskExecutor executor;
    private final ArchiveCallback archiveCallback;
    private final MediaActionModeCallback.CompletionCallback completionCallback;
    private final MediaActionModeCallback.ItemCallback itemCallback;
    /**
     * Maps adapter row id to a snapshot of that row's columns; it is replaced with a fresh array
     * rather than cleared, so a task still holding the old array keeps its entries.
     */
    private LongSparseArray<ContentValues> selection = new LongSparseArray<>();
    private final MediaScanRequester mediaScanRequester;
    private final Context context;
    /**
     * Last title shown, kept so onCreateActionMode can reapply it when the mode is created again;
     * null means none has been set.
     */
    private String title;
    private ShareActionProvider shareProvider;
    /**
     * Content URI whose rows are deleted by file_path; also passed to ArchiveCallback.
     */
    private final Uri mediaUri;
    /**
     * Null in remove mode; when non-null it selects the archive-mode menu and makes deletion
     * insert each row here first.
     */
    private final Uri archiveUri;
    private final InterstitialAdLoader interstitialLoader;
    /**
     * Column positions cached by createValues on first use and guarded by columnsResolved, so
     * every later cursor must keep the same column order.
     */
    private int filePathColumn, lastModifiedColumn, parentDirColumn;
    private boolean columnsResolved;

     /**
      * Background task that removes the selected rows; it holds the array passed in, not the outer
      * field, so replacing that field while it runs does not change what it processes.
      */
     private final class DeleteRunnable implements Runnable {

        final LongSparseArray<ContentValues> selection;
        final ContentResolver resolver;
        /**
         * One-element argument buffer reused for every delete, refilled with each row's path
         * before the call.
         */
        final String[] pathArgs = new String[1];
        private final CompletionCallback completionCallback;

        DeleteRunnable(@NonNull LongSparseArray<ContentValues> selection,
                               @NonNull ContentResolver contentResolver, CompletionCallback completionCallback){
                this.selection = selection;
                this.resolver = contentResolver;
                this.completionCallback = completionCallback;
        }

        @Override
        public void run() {
            // Archive mode: each row is inserted at archiveUri before its media row is deleted, so
            // the archive receives the full snapshot of path, modified time and parent directory.
            if(isNotNull(MediaActionModeCallback.this.archiveUri)){

                for(int position = 0; position < selection.size(); position++){

                    ContentValues selectedMedia = selection.valueAt(position);
                    insertInto(selectedMedia, MediaActionModeCallback.this.archiveUri);
                    deleteFile(selectedMedia);
                }
            }

            else if(isNotNull(MediaActionModeCallback.this.mediaScanRequester)){
                // Remove mode: a media scan is requested after each single deletion, so three
                // selected rows produce three requests.
                for (int position = 0; position < selection.size(); position++) {
                    ContentValues medium = selection.valueAt(position);
                    deleteFile(medium);
                    mediaScanRequester.requestMediaScan();
                }
            }
            // Reached after either branch, and also when both archiveUri and mediaScanRequester
            // are null.
            notifyFinished();
        }

        private void insertInto(ContentValues media, Uri archiveUri){
                resolver.insert(archiveUri,media);
        }
        private void deleteFile(ContentValues medium){
                String path = medium.getAsString("file_path");
                pathArgs[0] = path;
                // Deletes every media row whose file_path equals the path, bound through the ?
                // placeholder rather than joined into the clause.
                resolver.delete(MediaActionModeCallback.this.mediaUri, "file_path= ?", pathArgs);
        }
        private void notifyFinished(){
                // Posts to the main looper so onFinished runs on the main thread whichever thread
                // the executor used.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeleteRunnable.this.completionCallback.onFinished();
                    }
                });
        }
        private boolean isNotNull(@Nullable Object object){
            return object != null;
        }
    }

    /**
     * Gathers the selected paths and passes them with the media URI to ArchiveCallback, on
     * whatever thread the executor runs it.
     */
    private final class ArchiveRunnable implements Runnable{
        private final LongSparseArray<ContentValues> selection;
        private final Uri mediaUri;

        private ArchiveRunnable(LongSparseArray<ContentValues> selection, Uri mediaUri){
            this.selection = selection;
            this.mediaUri = mediaUri;
        }

        @Override
        public void run() {
            String[] paths = collectPaths();
            MediaActionModeCallback.this.archiveCallback.onArchive(paths, mediaUri);
        }
        private String[] collectPaths(){
            // Paths follow the selection's index order, which LongSparseArray keeps sorted by row
            // id.
            String[] paths = new String[selection.size()];

            for(int position = 0; position < selection.size(); position++){

                ContentValues medium = selection.valueAt(position);
                String path = medium.getAsString("file_path");
                paths[position] = path;
            }
            return paths;
        }
    }
    /**
     * Receives the selected file paths and the media URI when archive is chosen.
     */
    public interface ArchiveCallback{
        void onArchive(@NonNull String[] paths, @NonNull Uri mediaUri);
    }
    /**
     * Runs the delete, archive and share tasks; which thread it uses is up to the implementation.
     */
    public interface TaskExecutor{
        void execute(@NonNull Runnable task);
    }
    /**
     * Called after each deletion in remove mode.
     */
    public interface MediaScanRequester{
        void requestMediaScan();
    }
    /**
     * Called on the main thread once a DeleteRunnable has finished.
     */
    public interface CompletionCallback{
        void onFinished();
    }
    /**
     * Told the menu item id after share is chosen.
     */
    public interface ItemCallback{
        void onItemAction(int itemId);
    }
    /**
     * Builds a share intent from the selected paths and installs it on the ShareActionProvider,
     * which lists targets for it.
     */
    private class ShareRunnable implements Runnable{
        private final LongSparseArray<ContentValues> selection;
        private ShareActionProvider shareProvider;

        private ShareRunnable(@NonNull LongSparseArray<ContentValues> selectedMedia,
                                      @NonNull ShareActionProvider shareActionProvider){
                this.selection = selectedMedia;
                this.shareProvider = shareActionProvider;
        }
        @Override
        public void run() {
            String[] paths = collectPaths();
            Intent intent = new Intent();
            // Lets the receiving app read the content URIs without holding file permissions of its
            // own.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // One path uses ACTION_SEND with a single stream; any other count uses
            // ACTION_SEND_MULTIPLE, which reads paths[0], so the selection must not be empty.
            if (paths.length == 1)
                attachSingle(paths[0], intent);
            else
                attachMultiple(paths, intent);
            shareProvider.setShareIntent(intent);
        }

        private void attachSingle(String path, Intent intent){
            File file = new File(path);
            // FileProvider maps the path to a content URI under this authority; getUriForFile
            // throws IllegalArgumentException for a file outside the provider's configured paths.
            Uri uri = FileProvider.getUriForFile(context,
                    "dev.mark.timelycleaner.FileProvider", file);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(FileMimeTypes.getMimeType(file));
        }

        private void attachMultiple(String[] paths, Intent intent){
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : paths) {
                File file = new File(path);
                Uri uri = FileProvider.getUriForFile(context,
                        "dev.mark.timelycleaner.FileProvider", file);
                uris.add(uri);
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The MIME type comes from the first file only, so a selection of one image and one
            // video is labelled with the image's type.
            intent.setType(FileMimeTypes.getMimeType(new File(paths[0])));
        }

        /**
         * Same gathering as ArchiveRunnable.collectPaths, in row-id order.
         */
        private String[] collectPaths(){
            String[] paths = new String[selection.size()];

            for(int position = 0; position < selection.size(); position++){
                ContentValues medium = selection.valueAt(position);
                String path = medium.getAsString("file_path");
                paths[position] = path;
            }
            return paths;
        }
    }

    /**
     * Remove mode: archiveUri is null and callback becomes the media scan requester, so the menu
     * keeps remove and drops save and archive.
     */
    public MediaActionModeCallback(SimpleCursorAdapter adapter, Context context,
                                   Uri mediaUri, TaskExecutor taskExecutor, MediaScanRequester callback,
                                   ItemCallback itemCallback, CompletionCallback completionCallback,
                                   @Nullable MediaActionModeCallback.ArchiveCallback archiveCallback,
                                   InterstitialAdLoader interstitialLoader){

        this.adapter = adapter;
        this.resolver = context.getContentResolver();
        this.context = context;
        this.mediaUri = mediaUri;
        this.mediaScanRequester = callback;
        this.itemCallback = itemCallback;
        this.completionCallback = completionCallback;
        this.archiveCallback = archiveCallback;
        this.interstitialLoader = interstitialLoader;
        this.archiveUri = null;
        this.executor = taskExecutor;
    }

    /**
     * Archive mode: mediaScanRequester stays null, so the menu drops remove and keeps save and archive.
     */
    public MediaActionModeCallback(SimpleCursorAdapter adapter, Context context,
                                   Uri mediaUri, Uri archiveUri, TaskExecutor taskExecutor,
                                   ItemCallback itemCallback, CompletionCallback completionCallback,
                                   @Nullable MediaActionModeCallback.ArchiveCallback archiveCallback,
                                   InterstitialAdLoader interstitialLoader){

        this.adapter = adapter;
        this.resolver = context.getContentResolver();
        this.context = context;
        this.mediaUri = mediaUri;
        this.archiveUri = archiveUri;
        this.executor = taskExecutor;
        this.itemCallback = itemCallback;
        this.completionCallback = completionCallback;
        this.archiveCallback = archiveCallback;
        this.interstitialLoader = interstitialLoader;
        this.mediaScanRequester = null;
    }

    /**
     * Every action is wrapped in a Runnable that goes to runWhenLoaded when an interstitial ad is
     * loaded and runs directly otherwise. Returns true for any item id, including ids not handled
     * here.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final int itemId = item.getItemId();

        switch(itemId){

            // Remove and save share one path; DeleteRunnable picks archive-then-delete or
            // delete-then-scan from which constructor was used.
            case R.id.activity_view_media_contextual_action_bar_menu_item_remove:
            case R.id.activity_view_media_contextual_action_bar_menu_item_save:
                Runnable whenLoaded = () -> {
                    deleteEntries(selection, resolver);
                    // Finishing right after queuing works because the task holds its own reference
                    // to the selection array, which onDestroyActionMode then replaces.
                    mode.finish();
                };
                if(this.interstitialLoader.isAdLoaded())
                    this.interstitialLoader.runWhenLoaded(whenLoaded);
                else whenLoaded.run();
                break;

            case R.id.activity_view_media_contextual_action_bar_menu_item_archive:
                Runnable runWhenAdLoaded = () -> {
                    // The archive task only reports paths to ArchiveCallback and does not end the
                    // action mode.
                    ArchiveRunnable runnable = new ArchiveRunnable(selection, mediaUri);
                    this.executor.execute(runnable);
                };
                if(this.interstitialLoader.isAdLoaded())
                    this.interstitialLoader.runWhenLoaded(runWhenAdLoaded);
                else runWhenAdLoaded.run();
                break;

            case R.id.activity_view_media_contextual_action_bar_menu_item_share:
                Runnable r = () -> {
                    // Uses the provider created in onCreateActionMode for the current mode.
                    ShareRunnable runnable = new ShareRunnable(selection, shareProvider);
                    this.executor.execute(runnable);
                    this.itemCallback.onItemAction(itemId);
                };
                if(interstitialLoader.isAdLoaded())
                    interstitialLoader.runWhenLoaded(r);
                else
                    r.run();
                break;
        }
        return true;
    }

    /**
     * Inflates the full menu, then removes items by mode: save and archive go when there is no
     * archive URI, remove goes when there is one.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.activity_view_media_contextual_action_bar_menu, menu);

            if(archiveUri == null){
            menu.removeItem(R.id.activity_view_media_contextual_action_bar_menu_item_save);
            menu.removeItem(R.id.activity_view_media_contextual_action_bar_menu_item_archive);
        }

        else menu.removeItem(R.id.activity_view_media_contextual_action_bar_menu_item_remove);

            // A fresh provider is made per mode with a listener bound to that mode, so choosing a
            // share target finishes this mode.
            shareProvider = new ShareActionProvider(context);
            shareProvider.setOnShareTargetSelectedListener(new ShareTargetListener(mode));
            MenuItem shareItem = menu.findItem(R.id.activity_view_media_contextual_action_bar_menu_item_share);
            shareItem.setActionProvider(shareProvider);

            // Reapplies a title kept from earlier or set through setTitle; with none set the mode
            // keeps its default title.
            if(title != null)
                mode.setTitle(title);
            return true;
    }
    /**
     * Redraws the rows and drops the selection and title, so the next mode starts empty.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.notifyDataSetChanged();
        selection = new LongSparseArray<>();
        title = null;
    }

    /**
     * Records or drops the row's snapshot by id, redraws the list and sets the title from the new
     * count: with three rows checked the title is "3 " followed by the title string.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (checked) {
                selection.put(id, createValues(position));
                adapter.notifyDataSetChanged();
            }

            else{
                selection.delete(id);
                adapter.notifyDataSetChanged();
            }
            title = countFormat.format(selection.size()) + " " + context.getString(R.string.multi_choice_mode_listener_action_mode_title_text);
            mode.setTitle(title);
            // A share item shown in the bar is the provider's own button, which never reaches
            // onActionItemClicked and lists targets for the intent set here.
            if (selection.size() > 0) new ShareRunnable(selection, shareProvider).run();
    }

    /**
     * Archive is removed below Lollipop (API 21); returning true tells the framework the menu may
     * have changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            menu.removeItem(R.id.activity_view_media_contextual_action_bar_menu_item_archive);
        return true;
    }

    /**
     * Snapshots the row at position into ContentValues whose keys match the column names, so
     * archive insertion and deletion still work after the cursor changes.
     */
    private ContentValues createValues(int position){
            Cursor cursor = (Cursor) adapter.getItem(position);
            if(!columnsResolved){
                filePathColumn = cursor.getColumnIndexOrThrow("file_path");
                lastModifiedColumn = cursor.getColumnIndexOrThrow("file_last_modified_time");
                parentDirColumn = cursor.getColumnIndexOrThrow("parent_directory");
                columnsResolved = true;
            }
            ContentValues values = new ContentValues();
            values.put("file_path", cursor.getString(filePathColumn));
            values.put("file_last_modified_time", cursor.getLong(lastModifiedColumn));
            values.put("parent_directory", cursor.getString(parentDirColumn));
            return values;
    }

    public boolean hasSelection(){

        return selection.size() > 0;
    }
    public void setTitle(String title){
        this.title = title;
    }
    public String getTitle(){

        return title;
    }
    /**
     * Queues a DeleteRunnable on the executor with the current completion callback.
     */
    private void deleteEntries(LongSparseArray<ContentValues> selection, ContentResolver resolver){

            MediaActionModeCallback.DeleteRunnable runnable = new MediaActionModeCallback.DeleteRunnable(selection, resolver, this.completionCallback);
            this.executor.execute(runnable);
    }
    /**
     * Returns the live array, not a copy, so changes made through it change the selection.
     */
    public LongSparseArray<ContentValues> getSelection(){

        return selection;
    }

    /**
     * True when the row id is selected; LongSparseArray.get returns null for an absent id.
     */
    @Override
    public boolean matchesId(long id){
        return selection.get(id) != null;
    }

    /**
     * Replaces the selection without redrawing the list or updating the title or share intent.
     */
    public void setSelection(LongSparseArray<ContentValues> selection){
            this.selection = selection;
    }
    /**
     * Ends the action mode as soon as a share target is picked.
     */
    private class ShareTargetListener implements ShareActionProvider.OnShareTargetSelectedListener{
        private final ActionMode mode;
        private ShareTargetListener(@NonNull ActionMode mode){
            this.mode = mode;
        }
        @Override
        public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
            mode.finish();
            return false;
        }
    }
}
