/*
 * Holds a single Uri constant: the MediaUris base builder plus /received/images.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class ReceivedImagesUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/received/images")
            .build();
}
