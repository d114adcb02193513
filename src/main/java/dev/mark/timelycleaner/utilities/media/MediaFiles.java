/*
 * Static helpers for moving files. copyFileToUri streams a local file into a document opened
 * through the ContentResolver. It logs any IOException and returns a boolean for success. The
 * delete helpers send one parameterized delete per file to a provider URI and ignore the returned
 * row counts.
 */
package dev.mark.timelycleaner.utilities.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import dev.mark.timelycleaner.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copies files into documents and removes the rows of moved files from content providers.
 */
public final class MediaFiles {

    private static final String logTag = MediaFiles.class.getSimpleName();

    /**
     * Copies the bytes of file into the document at uri, which must already exist. A failed copy
     * can leave a partial document behind; callers delete it.
     *
     * @param context the context whose content resolver opens the document
     * @param file the source file
     * @param uri the document to write to
     * @return true if every byte was copied, false otherwise
     */
    public static boolean copyFileToUri(Context context, File file, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // Both streams are closed on every path.
        try (InputStream inputStream = new FileInputStream(file);
             OutputStream outputStream = contentResolver.openOutputStream(uri)) {
            // Copies in 8 KB chunks. Writing only bytesRead bytes means a short final read of,
            // e.g., 100 bytes writes just those 100.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return true;
        } catch (IOException e) {
            // FileNotFoundException from opening either stream is an IOException, so a missing
            // file or document also ends here with false.
            Logger.logError(logTag, "Unable to copy file", e);
            return false;
        }
    }

    /**
     * Deletes the rows whose file_path is the path of one of the files.
     */
    public static void deleteFilesByPath(Uri uri, List<File> files, ContentResolver contentResolver) {
        deleteFilesByColumn(uri, "file_path", files, contentResolver);
    }

    /**
     * Deletes the rows whose column holds the path of one of the files, one delete per file. The
     * path is passed as a selection argument.
     */
    public static void deleteFilesByColumn(Uri uri, String column, List<File> files,
                                           ContentResolver contentResolver) {
        // The path is bound through the ? placeholder, so quotes or other characters in it cannot
        // change the selection.
        String selection = column + " = ?";
        for (File file : files) {
            // An empty list sends no delete, and a path with no matching row deletes nothing.
            contentResolver.delete(uri, selection, new String[]{file.getAbsolutePath()});
        }
    }
}
