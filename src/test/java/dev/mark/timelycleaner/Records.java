/*
 * Inserts rows and reads them back through the app's ContentResolver for a given table uri, so
 * tests can seed records and check which paths remain.
 */
package dev.mark.timelycleaner;

import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Rows of the app's records, made as the scan or an earlier Save makes them, and read back. */
public final class Records {
    private Records() {
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static void add(Uri table, File file) {
        ContentValues row = new ContentValues();
        row.put("file_path", file.getAbsolutePath());
        row.put("parent_directory", file.getParent());
        // Uses the file's real modification time, which is 0 if the file does not exist.
        row.put("file_last_modified_time", file.lastModified());
        // A null uri from insert fails the test at once.
        assertNotNull(resolver().insert(table, row));
    }

    /** The file paths in the table, sorted. */
    public static List<String> paths(Uri table) {
        List<String> paths = new ArrayList<>();
        // Only file_path is read, and the column itself is the sort order; try-with-resources
        // closes the cursor.
        try (Cursor cursor = resolver().query(table, new String[]{"file_path"}, null, null, "file_path")) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }
}
