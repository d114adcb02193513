/*
 * Provides one static Uri made from MediaUris.buildBaseUri and the /received/gifs path.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class ReceivedGifsUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/received/gifs")
            .build();
}
