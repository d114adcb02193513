/*
 * Maps a media type and message direction to a fixed content URI, all under the authority of
 * WhatsAppMediaRecordsContentProvider. getMediaUri dispatches on the media type, then a helper
 * picks the sent or received constant. The URI constants live in small classes that call
 * buildBaseUri once in static initialisation.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

import dev.mark.timelycleaner.utilities.MediaType;

/**
 * This class marks URI constants and contains methods which
 * provide long-living URI identifiers which enable the opening and operation of the
 * sent, received, and kept media databases.
 */
public final class MediaUris {
    static Uri.Builder buildBaseUri(String path) {
        return new Uri.Builder()
              .scheme("content")
              .authority("dev.mark.timelycleaner.database.WhatsAppMediaRecordsContentProvider")
              .path(path);
    }

    /**
     * Only SENT and RECEIVED resolve; any other direction throws IllegalArgumentException, and a
     * null direction throws NullPointerException at the switch.
     */
    private static Uri getGifsUri(
          MediaType.MessageDirection mediaSubCategory) {
        switch (mediaSubCategory) {
            case SENT:
                return SentGifsUris.uri;
            case RECEIVED:
                return ReceivedGifsUris.uri;
            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    private static Uri getImagesUri(
          MediaType.MessageDirection mediaSubCategory) {
        switch (mediaSubCategory) {
            case SENT:
                return SentImagesUris.uri;

            case RECEIVED:
                return ReceivedImagesUris.uri;

            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    private static Uri getVideosUri(MediaType.MessageDirection mediaSubCategory) {
        switch (mediaSubCategory) {
            case SENT:
                return SentVideosUris.uri;

            case RECEIVED:
                return ReceivedVideosUris.uri;

            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    /**
     * Returns only sent, received, combined voice-note or created-database URIs; kept-media URIs
     * are reached through their own constant classes.
     */
    public static Uri getMediaUri(MediaType mediaType,
                                  MediaType.MessageDirection mediaSubCategory) {

        switch (mediaType) {
            case IMAGES:
                return getImagesUri(mediaSubCategory);


            case VIDEOS:
                return getVideosUri(mediaSubCategory);

            case GIFS:
                return getGifsUri(mediaSubCategory);

            case AUDIO:
                return getAudioUri(mediaSubCategory);

            // Voice notes have one URI for both directions, so mediaSubCategory is not examined
            // here.
            case VOICE_NOTES:
                return SentAndReceivedVoiceNotesUris.uri;

            case DOCUMENTS:
                return getDocumentsUri(mediaSubCategory);

            case DATABASES:
                // Databases likewise ignore the direction argument.
                return CreatedDatabasesUri.uri;
        }

        // Reached for a media type with no case above; a null mediaType throws
        // NullPointerException at the switch instead.
        throw new IllegalArgumentException("Unknown media category identifier");
    }

    private static Uri getDocumentsUri(MediaType.MessageDirection mediaSubCategory) {
        switch (mediaSubCategory) {
            case SENT:
                return SentDocumentsUris.uri;

            case RECEIVED:
                return ReceivedDocumentsUris.uri;

            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    private static Uri getAudioUri(MediaType.MessageDirection mediaSubCategory) {
        switch (mediaSubCategory) {
            case SENT:
                return SentAudioUris.uri;

            case RECEIVED:
                return ReceivedAudioUris.uri;

            default:
                throw new IllegalArgumentException("Unknown media sub category");
        }
    }

    /**
     * Empty marker implemented by the URI constant classes.
     */
    public interface MediaUriMarker {
    }
}
