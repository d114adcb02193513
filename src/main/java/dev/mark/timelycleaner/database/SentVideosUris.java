/*
 * Provides one static Uri made from the MediaUris base builder plus /sent/videos.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class SentVideosUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/sent/videos")
            .build();
}
