/*
 * Tests the records content provider directly through the content resolver. Rows go into several
 * tables addressed by URI, and each table is counted, filtered and cleared on its own. Every row
 * has a file path, a last-modified time and a parent directory. An unknown path under the
 * provider's authority is refused with IllegalArgumentException on query, insert and delete alike.
 */
package dev.mark.timelycleaner.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppMediaRecordsContentProviderTest {
    private final ContentResolver resolver =
          RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * A non-null returned URI is the only sign that the provider stored the row.
     */
    private void insert(Uri uri, String path, long modified) {
        ContentValues values = new ContentValues();
        values.put("file_path", path);
        values.put("file_last_modified_time", modified);
        values.put("parent_directory", "/media");
        assertNotNull(resolver.insert(uri, values));
    }

    /**
     * A null projection and sort order are enough, because only the row count is read. The cursor
     * is closed by try-with-resources.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void insertQueryAndDeleteAcrossTheThreeDatabaseFiles() {
        insert(SentImagesUris.uri, "/media/a.jpg", 1);
        insert(SentImagesUris.uri, "/media/b.jpg", 2);
        insert(ReceivedVideosUris.uri, "/media/c.mp4", 3);
        insert(KeptDocumentsUri.uri, "/media/d.pdf", 4);
        insert(KeptDocumentsUri.uri, "/media/e.pdf", 5);
        insert(CreatedDatabasesUri.uri, "/media/msgstore.db.crypt14", 6);

        // ReceivedImagesUris gets no insert and counts 0, which shows that sent and received
        // images are kept apart.
        assertEquals(2, count(SentImagesUris.uri, null));
        assertEquals(0, count(ReceivedImagesUris.uri, null));
        assertEquals(1, count(ReceivedVideosUris.uri, null));
        assertEquals(2, count(KeptDocumentsUri.uri, null));
        assertEquals(1, count(CreatedDatabasesUri.uri, null));
        // The placeholder is bound to "1", so only b.jpg, modified at 2, passes the filter; a.jpg,
        // modified at 1, does not.
        try (Cursor cursor = resolver.query(SentImagesUris.uri, new String[]{"file_path"},
              "file_last_modified_time > ?", new String[]{"1"}, null)) {
            cursor.moveToFirst();
            assertEquals("/media/b.jpg", cursor.getString(0));
        }

        // Delete returns the number of rows removed: one matched path here.
        assertEquals(1, resolver.delete(KeptDocumentsUri.uri, "file_path = ?", new String[]{"/media/d.pdf"}));
        assertEquals(1, count(KeptDocumentsUri.uri, null));
        // A null selection removes every row in that table, 2 here, while ReceivedVideosUris keeps
        // its row.
        assertEquals(2, resolver.delete(SentImagesUris.uri, null, null));
        assertEquals(0, count(SentImagesUris.uri, null));
        assertEquals(1, count(ReceivedVideosUris.uri, null));
    }

    @Test
    public void unknownUriIsRejected() {
        // The authority is the provider's own, but the path matches none of its tables.
        Uri unknown = Uri.parse("content://dev.mark.timelycleaner.database.WhatsAppMediaRecordsContentProvider/sent/unknown");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }
}
