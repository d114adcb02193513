/*
 * A fake ContentProvider for documents. install() makes a folder under the app's files dir and
 * registers the provider under AUTHORITY; query, call and openFile then map each document uri to a
 * file in that folder through file(), with a tree's own document mapped to the folder itself.
 * Tests steer it through the static folder and unwritable fields.
 */
package dev.mark.timelycleaner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stands in for a documents provider as the system's pickers hand out its folders and documents.
 * Every document is a file in one folder, which is also each tree's own document; an id is
 * "volume:name". A folder whose id starts with "locked:" takes no new documents; the document
 * named in {@link #unwritable} cannot be opened.
 */
public class DeviceDocuments extends ContentProvider {
    public static final String AUTHORITY = "dev.mark.timelycleaner.test.documents";
    /**
     * Static, so that the provider instance Robolectric creates and the tests share the same
     * folder.
     */
    public static File folder;
    public static String unwritable;

    /** Installs the provider with an empty folder, which it returns. */
    public static File install() {
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked");
        folder.mkdirs();
        // Reset on every install, so a name left over from an earlier test does not block opening.
        unwritable = "";
        Robolectric.setupContentProvider(DeviceDocuments.class, AUTHORITY);
        return folder;
    }

    public static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
    }

    private static String name(String id) {
        // Takes everything after the first colon: "primary:a.jpg" gives "a.jpg". An id with no
        // colon gives indexOf -1 + 1 = 0, which is the whole id.
        return id.substring(id.indexOf(':') + 1);
    }

    private static File file(Uri document) {
        String id = DocumentsContract.getDocumentId(document);
        // Only the tree's own document maps to the folder; a document under the tree, or any
        // non-tree uri, maps to a file named by its id.
        boolean treeFolder = DocumentsContract.isTreeUri(document)
                && id.equals(DocumentsContract.getTreeDocumentId(document));
        return treeFolder ? folder : new File(folder, name(id));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String id = DocumentsContract.getDocumentId(uri);
        // A missing file yields an empty cursor rather than null.
        if (file(uri).exists()) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                    .add(Document.COLUMN_DISPLAY_NAME, name(id))
                    .add(Document.COLUMN_FLAGS, id.startsWith("locked:") ? 0 : Document.FLAG_DIR_SUPPORTS_CREATE);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        Bundle out = new Bundle();
        try {
            if (method.equals("android:createDocument")) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                // The result of createNewFile is ignored, so an existing name is reused. The bare
                // name becomes the new document id, and name() returns it unchanged because it has
                // no colon.
                new File(folder, name).createNewFile();
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, name));
            } else if (method.equals("android:deleteDocument")) {
                file(uri).delete();
            }
        } catch (IOException e) {
            // An IOException from createNewFile reaches the caller as an unchecked exception.
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The match is on the file name only, and it is made before any open is tried.
        if (file(uri).getName().equals(unwritable)) {
            throw new FileNotFoundException("no space left");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
