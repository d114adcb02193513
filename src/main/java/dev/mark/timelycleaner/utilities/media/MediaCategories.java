/*
 * Two static lookups from MediaType to MediaStore. getContentUri picks the external table for a
 * category. getDataColumn builds on it to say whether that table has a path column.
 */
package dev.mark.timelycleaner.utilities.media;

import android.net.Uri;
import android.provider.MediaStore;

import dev.mark.timelycleaner.utilities.MediaType;

/**
 * Maps a media category to its MediaStore table. GIFs are kept in the video table. Voice notes
 * and documents have no MediaStore table, so both methods return null for them.
 */
public final class MediaCategories {

    /**
     * DATABASES and any other value throw.
     */
    public static Uri getContentUri(MediaType mediaType) {
        // A null mediaType makes this switch throw NullPointerException before any case runs.
        switch (mediaType) {
            case IMAGES:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case VIDEOS:
            case GIFS:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case AUDIO:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case VOICE_NOTES:
            case DOCUMENTS:
                return null;
            default:
                throw new IllegalArgumentException("Unknown media category");
        }
    }

    /**
     * The column of the table getContentUri returns that holds the file path: the same in the
     * image, video and audio tables. DATABASES and any other value throw.
     */
    public static String getDataColumn(MediaType mediaType) {
        // Built on getContentUri so the two agree: a null table gives a null column, and a
        // category that throws there throws here too.
        return getContentUri(mediaType) == null ? null : MediaStore.MediaColumns.DATA;
    }
}
