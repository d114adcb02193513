/*
 * Defines one Uri constant: MediaUris.buildBaseUri with path /sent/gifs.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class SentGifsUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/sent/gifs")
            .build();
}
