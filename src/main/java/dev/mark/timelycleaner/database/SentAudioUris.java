/*
 * Provides a single static Uri: MediaUris.buildBaseUri extended with /sent/audio, then built.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class SentAudioUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/sent/audio")
            .build();
}
