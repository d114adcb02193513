/*
 * Defines the two events a cleaning run reports, one per deleted file and one giving the number of
 * files to clean, plus a task that supplies that number. FileCountTask runs the same cutoff query
 * as MediaFileDeleter, so with the same uri and cutoff it counts the rows the deleter walks.
 */
package dev.mark.timelycleaner.cleaning;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public interface CleaningCallback {
    void onFileDeleted();
    void onFileCountKnown(int count);

    class FileCountTask implements Runnable {
        private final CleaningCallback callback;
        private final ContentResolver resolver;
        private final Uri uri;
        private final long cutoffTime;

        public FileCountTask(CleaningCallback callback,
                             ContentResolver resolver,
                             Uri uri,
                             long cutoffTime) {
            this.callback = callback;
            this.resolver = resolver;
            this.uri = uri;
            this.cutoffTime = cutoffTime;
        }

        /**
         * Selects rows last modified at or before the cutoff, oldest first. Only the path column
         * is projected, because only the row count is used.
         */
        private Cursor queryFilesToClean() {
            String selection = "file_last_modified_time <= ?";
            String[] selectionArgs = { String.valueOf(this.cutoffTime) };
            String[] projection = { "file_path" };
            String sortOrder = "file_last_modified_time ASC";

            // Query for files to clean
            return this.resolver
                    .query(this.uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void run() {
            Cursor cursor = queryFilesToClean();

            // A null cursor from the resolver means onFileCountKnown is never called for this run.
            if (cursor != null) {
                this.callback.onFileCountKnown(cursor.getCount());
                cursor.close();
            }
        }
    }
}
