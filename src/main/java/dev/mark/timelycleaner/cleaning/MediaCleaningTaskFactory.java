/*
 * Maps a category and direction to a configured MediaFileDeleter. The choice sets which
 * tracked-path table is queried, and for media types also which MediaStore collection and DATA
 * column are purged of the deleted paths. createTask dispatches on the category, and each helper
 * then dispatches on the direction where one exists. Voice notes get a folder cleaner as their
 * completion step, and databases replace the caller's cutoff with the current time.
 */
package dev.mark.timelycleaner.cleaning;

import android.content.Context;
import android.provider.MediaStore;

import dev.mark.timelycleaner.database.CreatedDatabasesUri;
import dev.mark.timelycleaner.database.ReceivedAudioUris;
import dev.mark.timelycleaner.database.ReceivedDocumentsUris;
import dev.mark.timelycleaner.database.ReceivedGifsUris;
import dev.mark.timelycleaner.database.ReceivedImagesUris;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;
import dev.mark.timelycleaner.database.SentAudioUris;
import dev.mark.timelycleaner.database.SentDocumentsUris;
import dev.mark.timelycleaner.database.SentGifsUris;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.database.SentVideosUris;
import dev.mark.timelycleaner.utilities.MediaType;
import dev.mark.timelycleaner.utilities.MediaType.MessageDirection;

public final class MediaCleaningTaskFactory {

    /**
     * subCategory is read only for directional categories, so voice notes and databases accept
     * null. For any other category a null throws a NullPointerException at the inner switch.
     */
    public static MediaFileDeleter createTask(Context context,
                                              CleaningCallback callback,
                                              MediaType category,
                                              MessageDirection subCategory,
                                              long cutoffTime) {
        switch (category) {
            case IMAGES:
                return createImagesTask(context, callback, subCategory, cutoffTime);
            case VIDEOS:
                return createVideosTask(context, callback, subCategory, cutoffTime);
            case GIFS:
                return createGifsTask(context, callback, subCategory, cutoffTime);
            case AUDIO:
                return createAudioTask(context, callback, subCategory, cutoffTime);
            case VOICE_NOTES:
                // Voice notes take no direction because one table holds both sent and received
                // notes.
                return createVoiceNotesTask(context, callback, cutoffTime);
            case DOCUMENTS:
                return createDocumentsTask(context, callback, subCategory, cutoffTime);
            case DATABASES:
                // The caller's cutoffTime is not passed on; createDatabasesTask picks its own.
                return createDatabasesTask(context, callback);
            default:
                throw new IllegalArgumentException("Unknown media category");
        }
    }

    private static MediaFileDeleter createDocumentsTask(Context context,
                                                        CleaningCallback callback,
                                                        MessageDirection subCategory,
                                                        long cutoffTime) {
        // Documents pass no MediaStore uri or column, so the deleter removes only the file and its
        // row in the tracked table. No media store record is touched.
        switch (subCategory) {
            case SENT:
                return new MediaFileDeleter(
                        context,
                        SentDocumentsUris.uri,
                        null,
                        null,
                        callback,
                        cutoffTime,
                        null);
            case RECEIVED:
                return new MediaFileDeleter(
                        context,
                        ReceivedDocumentsUris.uri,
                        null,
                        null,
                        callback,
                        cutoffTime,
                        null);
            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    private static MediaFileDeleter createGifsTask(Context context,
                                                   CleaningCallback callback,
                                                   MessageDirection subCategory,
                                                   long cutoffTime) {
        switch (subCategory) {
            case SENT:
                // GIFs are purged from the video collection of the media store, not the images
                // one.
                return new MediaFileDeleter(
                        context,
                        SentGifsUris.uri,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA,
                        callback,
                        cutoffTime,
                        null);
            case RECEIVED:
                return new MediaFileDeleter(
                        context,
                        ReceivedGifsUris.uri,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA,
                        callback,
                        cutoffTime,
                        null);
            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    private static MediaFileDeleter createImagesTask(Context context,
                                                     CleaningCallback callback,
                                                     MessageDirection subCategory,
                                                     long cutoffTime) {
        switch (subCategory) {
            case SENT:
                // The DATA column holds a file's absolute path, so each deleted file's path
                // selects its media store row for removal after the deletions.
                return new MediaFileDeleter(
                        context,
                        SentImagesUris.uri,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA,
                        callback,
                        cutoffTime,
                        null);
            case RECEIVED:
                return new MediaFileDeleter(
                        context,
                        ReceivedImagesUris.uri,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA,
                        callback,
                        cutoffTime,
                        null);
            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    private static MediaFileDeleter createVideosTask(Context context,
                                                     CleaningCallback callback,
                                                     MessageDirection subCategory,
                                                     long cutoffTime) {
        switch (subCategory) {
            case SENT:
                // Video records are removed from the video collection by the same path match.
                return new MediaFileDeleter(
                        context,
                        SentVideosUris.uri,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA,
                        callback,
                        cutoffTime,
                        null);
            case RECEIVED:
                return new MediaFileDeleter(
                        context,
                        ReceivedVideosUris.uri,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA,
                        callback,
                        cutoffTime,
                        null);
            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    private static MediaFileDeleter createAudioTask(Context context,
                                                    CleaningCallback callback,
                                                    MessageDirection subCategory,
                                                    long cutoffTime) {
        switch (subCategory) {
            case SENT:
                // Audio records are removed from the audio collection by the same path match.
                return new MediaFileDeleter(
                        context,
                        SentAudioUris.uri,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA,
                        callback,
                        cutoffTime,
                        null);
            // Sent and received audio differ only in the tracked table queried; the media store
            // target is the same.
            case RECEIVED:
                return new MediaFileDeleter(
                        context,
                        ReceivedAudioUris.uri,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA,
                        callback,
                        cutoffTime,
                        null);
            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    private static MediaFileDeleter createVoiceNotesTask(Context context,
                                                         CleaningCallback callback,
                                                         long cutoffTime) {
        // A new cleaner is made for each task. It runs after the deletions and removes voice note
        // subfolders that are left empty or hold only a .nomedia file.
        Runnable noMediaFolderCleaner = new NoMediaFolderCleaner();

        return new MediaFileDeleter(
                context,
                SentAndReceivedVoiceNotesUris.uri,
                null,
                null,
                callback,
                cutoffTime,
                noMediaFolderCleaner);
    }

    private static MediaFileDeleter createDatabasesTask(Context context,
                                                        CleaningCallback callback) {
        // With now as the cutoff, every tracked database whose last modified time is not in the
        // future matches, so a run clears all of them whatever their age. Example: a file modified
        // one minute ago has a time at or before now, so it is selected.
        final long cutoffTime = System.currentTimeMillis();

        // Like documents, databases have no media store record to remove.
        return new MediaFileDeleter(
                context,
                CreatedDatabasesUri.uri,
                null,
                null,
                callback,
                cutoffTime,
                null);
    }
}
