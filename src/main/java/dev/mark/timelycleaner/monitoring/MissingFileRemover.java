/*
 * Queries the file_path column of one content URI and collects every path whose file is absent. It
 * then deletes the rows matching each collected path. Both the scan and the delete loop stop early
 * if the current thread is interrupted. The cursor is closed in finally, so it is released even
 * when deletion throws.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
Scan database and remove file information if the file doesn't exist
 */
class MissingFileRemover implements Runnable {
    private final Context context;
    private final Uri uri;

    MissingFileRemover(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    private boolean isNotNull(Object object) {
        return object != null;
    }

    /**
     * Column 0 is file_path because the projection has a single column. The interrupt check
     * happens after each row, so at least the first row is always examined before the scan can
     * stop.
     */
    private List<String> collectMissingPaths(Cursor cursor) {
        List<String> missingPaths = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                String path = cursor.getString(0);
                if (!(new File(path).exists())) {
                    missingPaths.add(path);
                }
                cursor.moveToNext();
            } while (!cursor.isAfterLast() && !Thread.currentThread().isInterrupted());
        }

        return missingPaths;
    }

    @Override
    public void run() {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {"file_path"};
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        // query() may return null, for example when no provider serves the URI. In that case
        // nothing is scanned or deleted.
        if (isNotNull(cursor)) {
            try {
                List<String> missingPaths = collectMissingPaths(cursor);
                deleteRecords(missingPaths, contentResolver);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A single args array is reused for every delete. A path listed twice just causes a second
     * delete that matches no rows. On interruption the loop breaks and the remaining records stay
     * in place.
     */
    private void deleteRecords(List<String> missingPaths, ContentResolver contentResolver) {
        String selection = "file_path = ?";
        String[] selectionArgs = new String[1];

        for (String path : missingPaths) {
            selectionArgs[0] = path;
            if (!Thread.currentThread().isInterrupted()) {
                contentResolver.delete(uri, selection, selectionArgs);
            } else {
                break;
            }
        }
    }
}
