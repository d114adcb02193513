/*
 * Holds one Uri constant, built by MediaUris.buildBaseUri with path /kept/videos.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class KeptVideosUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/kept/videos")
            .build();
}
