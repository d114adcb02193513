/*
 * Defines a single Uri constant from MediaUris.buildBaseUri plus the /received/audio path.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class ReceivedAudioUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/received/audio")
            .build();
}
