/*
 * Takes a File's name and returns the lowercased part after its last dot.
 */
package dev.mark.timelycleaner.utilities.media;

import java.io.File;

public final class FileExtensions {

    /**
     * Returns the lowercased text after the last dot of the file name. With no dot, lastIndexOf
     * is -1 and the whole lowercased name is returned.
     *
     * @param file the file
     * @return the file's extension, without the dot
     */
    public static String getFileExtension(File file) {
        String fileName = file.getName();
        // E.g. "archive.tar.GZ" gives "gz", and "notes." gives an empty string.
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }
}
