/*
 * Moves a batch of files into a user-granted document tree by copying each one through
 * DocumentsContract and then removing the originals. run() first checks for a persisted write
 * grant on the tree and that the tree's root document can be queried. If either check fails, it
 * releases any persisted grant on that tree and copies nothing. Each fully copied file is
 * collected in filesToDelete. Only after the loop are their media database records removed and the
 * files themselves deleted, so a failed or partial copy leaves its source in place.
 */
package dev.mark.timelycleaner.moving;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.media.MediaFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

final class MoveFilesRunnable implements Runnable {

    private final String tag = MoveFilesRunnable.class.getSimpleName();

    private final Context context;

    private final String[] filePaths;

    private final Uri mediaUri;

    private final Uri treeUri;

    /**
     * Files whose copy completed. The loop fills it, and it is read only after the loop, by both
     * media record deletions and by deleteQueuedFiles.
     */
    private final ArrayList<File> filesToDelete = new ArrayList<>();

    private final Uri mediaStoreUri;

    private final String dataColumn;

    MoveFilesRunnable(Context context, String[] filePaths, Uri mediaUri, Uri treeUri, Uri mediaStoreUri, String dataColumn) {
        this.context = context;
        this.filePaths = filePaths;
        this.mediaUri = mediaUri;
        this.treeUri = treeUri;
        this.mediaStoreUri = mediaStoreUri;
        this.dataColumn = dataColumn;
    }

    /**
     * Matches the exact Uri against every persisted grant, whether read or write. Its only use is
     * deciding whether there is a grant to release.
     */
    private boolean hasPersistedPermission(ContentResolver contentResolver, Uri uri) {
        boolean hasPersistedPermission = false;

        List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
        for (UriPermission uriPermission : uriPermissions) {
            if (uriPermission.getUri().equals(uri)) {
                hasPersistedPermission = true;
                break;
            }
        }

        return hasPersistedPermission;
    }

    /**
     * Treats the document as present when a query for its ID returns at least one row. A null
     * cursor counts as absent. The cursor is closed before returning.
     */
    private boolean documentExists(ContentResolver contentResolver, Uri documentUri) {
        boolean documentExists = false;
        String[] projection = new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID};
        Cursor cursor = contentResolver.query(documentUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                documentExists = true;
            }
            cursor.close();
        }

        return documentExists;
    }

    /**
     * Unlike hasPersistedPermission, this also requires the matching grant to include write
     * access, which creating and deleting documents in the tree needs.
     */
    private boolean hasWritePermission(ContentResolver contentResolver, Uri treeUri) {
        boolean hasWritePermission = false;
        List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
        for (UriPermission uriPermission : uriPermissions) {
            if (treeUri.equals(uriPermission.getUri()) && uriPermission.isWritePermission()) {
                hasWritePermission = true;
                break;
            }
        }

        return hasWritePermission;
    }

    @Override
    public void run() {
        ContentResolver contentResolver = context.getContentResolver();
        // Build a Uri that can be used to perform document operations
        String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocumentId);
        // Both checks run before anything is copied. Because && short-circuits, documentExists is
        // queried only when the write grant is present.
        if (hasWritePermission(contentResolver, treeUri) && documentExists(contentResolver, documentUri)) {
            try {
                for (String filePath : filePaths) {
                    // Checked between files, so an interrupt stops the batch before the next copy
                    // starts. Files already copied are still cleaned up after the loop.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    File file = new File(filePath);
                    Uri newFileUri;

                    boolean copySucceeded = false;
                    // A path that no longer exists is skipped without logging and leaves
                    // copySucceeded false, so nothing is queued for it.
                    if (file.exists()) {
                        String mimeType = getMimeType(filePath);
                        String displayName = file.getName();
                        Logger.logInfo(tag, "Moving file: " + displayName);
                        Logger.logInfo(tag, "Mime type " + mimeType);

                        // The mime type is derived from the file extension
                        try {
                            newFileUri = DocumentsContract.createDocument(contentResolver, documentUri, mimeType,
                                    displayName);
                            // When createDocument returns null, no destination exists, so there is
                            // nothing to copy into or remove.
                            if (!isNull(newFileUri)) {
                                copySucceeded = MediaFiles.copyFileToUri(context, file, newFileUri);

                                if (!copySucceeded) {
                                    // Attempt to delete what's left of the file that was copied
                                    DocumentsContract.deleteDocument(contentResolver, newFileUri);
                                }
                            } else {
                                Logger.logInfo(tag, "New file Uri wasn't created");
                            }
                        } catch (FileNotFoundException e) {
                            Logger.logError(tag, "Unable to create new file", e);
                        }
                    }

                    // Only a completed copy is queued, so the original survives any failure at
                    // creation or copy time.
                    if (copySucceeded) {
                        queueForDeletion(file);
                    }

                    // Pause briefly between files
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                // An interrupt during Thread.sleep lands here and ends the whole loop. The code
                // below still runs, so files already copied still get their records and originals
                // removed.
                Logger.logInfo(tag, "Thread interrupted");
            }
            // Remove the moved files from the media database
            MediaFiles.deleteFilesByPath(mediaUri, filesToDelete, contentResolver);

            // If a MediaStore table and data column were given, remove the moved files' records there as well
            if (!isNull(mediaStoreUri) && !isNull(dataColumn)) {
                MediaFiles.deleteFilesByColumn(mediaStoreUri, dataColumn, filesToDelete, contentResolver);
            }
            // Runs after both record deletions, so each file is still on disk while its records
            // are removed.
            deleteQueuedFiles();
        } else {
            // Reached when the write grant is missing or the tree root can't be found. Any
            // persisted grant on the tree, even a read-only one, is released with both the read
            // and write flags.
            if (hasPersistedPermission(contentResolver, treeUri)) {
                contentResolver.releasePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    private void queueForDeletion(File file) {
        filesToDelete.add(file);
    }

    private void deleteQueuedFiles() {
        for (File file : filesToDelete) {
            file.delete();
        }
    }

    private String getMimeType(String filePath) {
        String mimeType;

        // Takes everything after the last dot, lowercased; for example, "/x/Clip.MP4" gives "mp4".
        // With no dot, lastIndexOf returns -1, so the substring starts at 0 and the whole path
        // becomes the extension.
        String extension = filePath.substring((filePath.lastIndexOf('.') + 1)).toLowerCase();
        // Handle opus explicitly instead of relying on MimeTypeMap
        if (extension.equals("opus")) {
            mimeType = "audio/opus";
        } else {
            // MimeTypeMap returns null for an extension it has no mapping for.
            mimeType = MimeTypeMap.getSingleton().
                    getMimeTypeFromExtension(extension);
        }

        return mimeType;
    }

    private boolean isNull(Object object) {
        return object == null;
    }
}
