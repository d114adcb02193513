/*
 * Defines one Uri constant, built from MediaUris.buildBaseUri with the /received/videos path.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class ReceivedVideosUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/received/videos")
            .build();
}
