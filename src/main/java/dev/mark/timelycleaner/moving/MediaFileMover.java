package dev.mark.timelycleaner.moving;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * This class moves media files to a user specified directory.
 *
 */
final class MediaFileMover implements Runnable {
    /**
     * Copies every file listed at fileListUri into the folder stored under targetDirectoryPrefKey.
     * Then it removes only the successfully copied files from the list provider, MediaStore and
     * disk.
     */
    private final Context context;
    private final Uri fileListUri;
    private final Uri mediaStoreUri;
    private final String dataColumn;
    private final String targetDirectoryPrefKey;
    private final String directoryNamePrefKey;
    private final String logTag = MediaFileMover.class.getSimpleName();
    /**
     * Only files whose copy succeeded. All deletion at the end of run works from this list.
     */
    private final ArrayList<File> movedFiles = new ArrayList<>();

    MediaFileMover(Context context, Uri fileListUri, Uri mediaStoreUri, String dataColumn,
                   String targetDirectoryPrefKey, String directoryNamePrefKey) {
        this.context = context;
        this.fileListUri = fileListUri;
        this.mediaStoreUri = mediaStoreUri;
        this.dataColumn = dataColumn;
        this.targetDirectoryPrefKey = targetDirectoryPrefKey;
        this.directoryNamePrefKey = directoryNamePrefKey;
    }

    /**
     * Records that a folder is not accessible and clears the stored folder choice.
     *
     * @param preferences the SharedPreferences to update
     */
    private void markInaccessibleFolder(SharedPreferences preferences) {
        // Sets the flag the service reads in onDestroy. Removing both folder keys makes
        // MoveFilesIntentHelper report no folder chosen. apply writes asynchronously.
        preferences
                .edit()
                .putBoolean("dev.mark.timelycleaner.moving.MoveFilesRunnable.inaccessible_folder_found", true)
                .remove(directoryNamePrefKey)
                .remove(targetDirectoryPrefKey)
                .apply();
    }

    /**
     * Checks if a document exists in the document content provider.
     *
     * @param contentResolver the content resolver used to access the content provider
     * @param uri the Uri of the document
     * @return true if the document exists, false otherwise
     */
    private boolean documentExists(ContentResolver contentResolver, Uri uri) {
        boolean exists = false;
        Cursor cursor = contentResolver.query(uri,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                null, null, null);
        // A null cursor or zero rows both mean the document doesn't exist.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }

    /**
     * Checks whether a persisted write permission is held for the document or branch of documents
     * represented by uri.
     *
     * @param contentResolver the contentResolver object used to access the content provider
     * @param uri a Uri for a folder
     * @return true if it was given the write permission, false otherwise
     */
    private boolean hasWritePermission(ContentResolver contentResolver, Uri uri) {
        // Needs a write grant on exactly this tree Uri; a grant on any other Uri doesn't match.
        List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
        for (UriPermission permission : uriPermissions) {
            if (uri.equals(permission.getUri()) && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        SharedPreferences preferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE);
        ContentResolver contentResolver = context.getContentResolver();
        // Get the folder uri
        String treeUriString = preferences.getString(targetDirectoryPrefKey,
                null);
        // With no folder stored, nothing is moved and the counters stay unchanged.
        if (!isNull(treeUriString)) {

            Uri targetFolderUri = Uri.parse(treeUriString);
            // createDocument needs a document Uri as parent, so the tree Uri is turned into the
            // Uri of its root document.
            String documentID = DocumentsContract.getTreeDocumentId(targetFolderUri);
            Uri targetDocumentUri = DocumentsContract.buildDocumentUriUsingTree(targetFolderUri, documentID);
            boolean manageFiles;
            // Check if the folder exists and whether the app has permission to write to it
            if (!hasWritePermission(contentResolver, targetFolderUri) || !documentExists(contentResolver, targetDocumentUri)) {
                manageFiles = false;
                markInaccessibleFolder(preferences);
                // Drops the grant on the unusable folder, only if it is still persisted.
                if (hasPersistedPermission(contentResolver, targetFolderUri)) {
                    contentResolver.releasePersistableUriPermission(targetFolderUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                manageFiles = true;
            }
            if (manageFiles) {
                String[] projection = {"file_path"};
                // Sort files by date modified
                String sortOrder = "file_last_modified_time DESC";
                Cursor cursor = contentResolver.query(fileListUri, projection, null,
                        null, sortOrder);

                if (!isNull(cursor)) {
                    try {
                        if (cursor.moveToFirst()) {
                            while (true) {
                                // Checked once per file so shutdownNow stops the loop between
                                // files. The sleep below also ends it by throwing
                                // InterruptedException.
                                if ((cursor.isAfterLast() || Thread.currentThread().isInterrupted())) {
                                    break;
                                }
                                // Move the file
                                String filePath = cursor.getString(0);
                                File file = new File(filePath);
                                boolean isMoved;
                                // A path that no longer exists on disk is skipped and not counted.
                                if (file.exists()) {
                                    String mimeType = getMimeType(filePath);
                                    String fileDisplayName = file.getName();
                                    Logger.logInfo(logTag, "Moving file: " + fileDisplayName);
                                    Logger.logInfo(logTag, "Mime type " + mimeType);
                                    try {
                                        Uri newFileUri
                                                = DocumentsContract.createDocument(contentResolver,
                                                targetDocumentUri, mimeType, fileDisplayName);
                                        if (!isNull(newFileUri)) {
                                            isMoved
                                                    = MediaFiles.copyFileToUri(context, file, newFileUri);
                                            // Removes the new document so a failed copy leaves
                                            // nothing behind in the target folder.
                                            if (!isMoved) {
                                                try {
                                                    // Delete the Uri since the file failed to copy to it
                                                    DocumentsContract.deleteDocument(contentResolver,
                                                            newFileUri);
                                                } catch (FileNotFoundException e) {
                                                    Logger.logError(logTag, "Unable to create new file", e);
                                                }
                                            }
                                        } else {
                                            Logger.logInfo(logTag, "New file Uri wasn't created");
                                            isMoved = false;
                                        }
                                    } catch (FileNotFoundException e) {
                                        Logger.logError(logTag, "Unable to create new file", e);
                                        isMoved = false;
                                    }
                                } else {
                                    isMoved = false;
                                }
                                // Only successful copies are counted and later deleted from the
                                // source.
                                if (isMoved) {
                                    recordMovedFile(preferences, file);
                                }
                                cursor.moveToNext();
                                // Pause briefly between files
                                Thread.sleep(200);
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.logInfo(logTag, "Thread interrupted");
                    } finally {
                        cursor.close();
                    }
                }
                // Runs even after an interruption, so every file already copied is removed from
                // the list provider.
                MediaFiles.deleteFilesByPath(fileListUri, movedFiles, contentResolver);
                // Voice notes and documents have no MediaStore table, so both arguments are null
                // for them.
                if (!isNull(mediaStoreUri) && !isNull(dataColumn)) {
                    MediaFiles.deleteFilesByColumn(mediaStoreUri, dataColumn,
                            movedFiles, contentResolver);
                }
                // Originals are deleted last, after their copies exist. Each delete's result is
                // ignored.
                deleteMovedFiles();
            }
        }
    }

    private boolean hasPersistedPermission(ContentResolver contentResolver, Uri uri) {
        List<UriPermission> uriPermissions = contentResolver.getPersistedUriPermissions();
        for (UriPermission permission : uriPermissions) {
            Uri permissionUri = permission.getUri();
            if (permissionUri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Increments the number of files moved and adds the file to movedFiles list.
     *
     * @param preferences the SharedPreferences used to manage the data
     * @param file the file this class has copied to a user specified folder
     */
    private void recordMovedFile(SharedPreferences preferences, File file) {
        // Increment files moved
        int currentCount = preferences.getInt("dev.mark.timelycleaner.moving.MoveFilesRunnable.files_moved_count", 0);
        // The count keeps growing across runs until OnMediaMovingCompleteBroadcastReceiver removes
        // the key. Read-then-write is not interleaved because movers run on one thread.
        preferences
                .edit()
                .putInt("dev.mark.timelycleaner.moving.MoveFilesRunnable.files_moved_count", currentCount + 1)
                .apply();
        movedFiles.add(file);
    }

    /**
     * Delete all the files that have been moved by this class.
     */
    private void deleteMovedFiles() {
        for (File file : movedFiles) {
            file.delete();
        }
    }

    /**
     * Derives the mime type of a file from the extension in its path.
     *
     * @param filePath the path of the file
     * @return the file's mime type
     */
    private String getMimeType(String filePath) {
        // E.g. "/sdcard/a/Song.MP3" gives "mp3", which maps to "audio/mpeg". With no dot,
        // lastIndexOf is -1 and the whole lowercased path is used. Unknown extensions map to null.
        String extension = filePath.substring(filePath.lastIndexOf('.') + 1).toLowerCase();
        // Opus is mapped explicitly
        if (extension.equals("opus")) {
            // Returned directly without consulting MimeTypeMap.
            return "audio/opus";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private boolean isNull(Object object) {
        return object == null;
    }
}
