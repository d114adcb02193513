package dev.mark.timelycleaner.cleaning;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import dev.mark.timelycleaner.utilities.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the media files of a category and sub category that were last modified
 * at or before the cutoff time. Files are deleted from the file system and their
 * records are removed from the queried table. The callback is notified on each
 * file deletion.
 */
public final class MediaFileDeleter implements Runnable {
    private final CleaningCallback callback;
    private final ContentResolver resolver;
    private final Context context;
    private final Uri queryUri;
    private final Uri deleteUri;
    private final Runnable onComplete;
    private final String column;
    private final long cutoffTime;
    /**
     * Collects the paths deleted in this run so their records can also be removed from deleteUri.
     * It is cleared after that removal.
     */
    private final ArrayList<String> deletedPaths = new ArrayList<>();
    private final String tag = MediaFileDeleter.class.getSimpleName();

    /**
     * The queryUri is queried for the paths of the files to delete; their records are
     * also removed from deleteUri, matched on column, if both are provided. onComplete,
     * if provided, runs after the deletion.
     */
    MediaFileDeleter(Context context,
                     Uri queryUri,
                     Uri deleteUri,
                     String column,
                     CleaningCallback callback,
                     long cutoffTime,
                     Runnable onComplete) {
        this.resolver = context.getContentResolver();
        this.context = context;
        this.queryUri = queryUri;
        this.deleteUri = deleteUri;
        this.column = column;
        this.callback = callback;
        this.cutoffTime = cutoffTime;
        this.onComplete = onComplete;
    }

    private void deleteExpiredMedia() {
        String sharedPreferenceName =
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
        SharedPreferences preferences =
                context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);

        Cursor cursor = queryExpiredMedia(queryUri);

        if (cursor != null) {
            Logger.logInfo(
                    tag,
                    " Preparing to delete specified media files");
            // The returned count includes only files whose File.delete succeeded.
            int totalDeletedInRun = deleteMediaFiles(cursor, this.queryUri);

            // The files deleted so far lose their records even after an interrupt.
            removeDeletedRecords();
            deletedPaths.clear();

            // Only record the results if the thread was not interrupted.
            if (!Thread.currentThread().isInterrupted()) {
                String incompleteTotalDeletedFilesCountKey =
                        "dev.mark.timelycleaner.cleaning.UpdateMediaCleaningProgressRunnable.incomplete_total_deleted_file_count";

                int incompleteTotalDeletedFilesCount =
                        preferences.getInt(incompleteTotalDeletedFilesCountKey, 0);

                // Keeps a running total of deleted files; it is cleared once media
                // cleaning has completed.
                preferences.edit()
                        .putInt(
                                incompleteTotalDeletedFilesCountKey,
                                incompleteTotalDeletedFilesCount + totalDeletedInRun
                        )
                        .apply();

            }
            cursor.close();
        }
    }

    private void removeDeletedRecords() {
        // Both deleteUri and column must be present. The factory passes null for documents, voice
        // notes and databases, so nothing is removed there.
        if (this.deleteUri != null && this.column != null) {
            String deleteQuery = this.column + " = ?";
            String[] selectionArgs = new String[1];

            for (String path : deletedPaths) {
                selectionArgs[0] = path;
                this.resolver.delete(this.deleteUri, deleteQuery, selectionArgs);
            }
        }
    }

    @Override
    public void run() {
        deleteExpiredMedia();

        if (this.onComplete != null) {
            this.onComplete.run();
        }
    }

    /**
     * The cutoff is inclusive and compared in the units of the stored column. Example: with cutoff
     * 5000, a file at 5000 is deleted and one at 5001 is kept.
     */
    private Cursor queryExpiredMedia(Uri queryUri) {
        String selection = "file_last_modified_time <= ?";
        String[] selectionArgs = { String.valueOf(this.cutoffTime) };
        String[] projection = { "file_path" };
        String sortOrder = "file_last_modified_time ASC";

        // Query for files to clean
        return this.resolver
                .query(queryUri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * The 200 ms pause between rows throttles deletion, so 100 rows take at least 20 seconds. An
     * interrupt during the pause restores the flag and ends the loop, and deleteExpiredMedia
     * checks that flag.
     */
    private int deleteMediaFiles(Cursor cursor, Uri baseUri) {
        String[] selectionArgs = new String[1];
        int deletedFiles = 0;
        final int COLUMN_INDEX = 0;
        final long THREAD_SLEEP_DURATION_MILLIS = 200;
        String selection = "file_path = ?";

        // This relies on a fresh cursor sitting before the first row, so the first moveToNext
        // lands on row 0.
        for (int i = 0; i < cursor.getCount(); ++i) {
            cursor.moveToNext();
            String path = cursor.getString(COLUMN_INDEX);
            File file = new File(path);

            // A row is removed from the queried table only when its file was deleted. A file that
            // could not be deleted stays listed and is selected again on the next run.
            if (file.delete()) {
                ++deletedFiles;
                this.callback.onFileDeleted();
                selectionArgs[0] = path;
                this.resolver.delete(baseUri, selection, selectionArgs);
                deletedPaths.add(path);
            }

            try {
                Thread.sleep(THREAD_SLEEP_DURATION_MILLIS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return deletedFiles;
    }
}
