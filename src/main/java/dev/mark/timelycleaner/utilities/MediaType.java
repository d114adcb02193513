/*
 * Enumerates cleanable media kinds, plus a nested sent-or-received direction.
 */
package dev.mark.timelycleaner.utilities;

public enum MediaType {
    IMAGES, VIDEOS, GIFS, AUDIO, VOICE_NOTES, DOCUMENTS, DATABASES;

    public enum MessageDirection {
        SENT, RECEIVED
    }
}
