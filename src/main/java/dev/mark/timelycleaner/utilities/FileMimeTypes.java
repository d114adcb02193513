/*
 * Resolves a file's mime type from its lowercased extension through the platform MimeTypeMap, and
 * handles opus before that lookup.
 */
package dev.mark.timelycleaner.utilities;

import android.webkit.MimeTypeMap;

import dev.mark.timelycleaner.utilities.media.FileExtensions;

import java.io.File;

public final class FileMimeTypes {

    /**
     * Derives the mime type of a file from its extension. E.g. "Song.MP3" gives "mp3", which maps
     * to "audio/mpeg". Opus is mapped explicitly, and unknown extensions map to null.
     *
     * @param file the file
     * @return the file's mime type, or null
     */
    public static String getMimeType(File file) {
        String extension = FileExtensions.getFileExtension(file);
        // Returned directly without consulting MimeTypeMap.
        if (extension.equals("opus")) {
            return "audio/opus";
        }
        // A name without a dot reaches this lookup as the whole lowercased name and usually gives
        // null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
