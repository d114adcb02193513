/*
 * Holds one Uri constant: MediaUris.buildBaseUri extended with /kept/voice_notes, then built.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class KeptVoiceNotesUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/kept/voice_notes")
            .build();
}
