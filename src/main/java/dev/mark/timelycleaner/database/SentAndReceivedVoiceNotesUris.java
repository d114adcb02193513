/*
 * Holds one Uri constant built from MediaUris.buildBaseUri with the /sent_and_received/voice_notes
 * path.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class SentAndReceivedVoiceNotesUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/sent_and_received/voice_notes")
            .build();
}
