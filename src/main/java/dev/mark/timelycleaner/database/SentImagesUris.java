/*
 * Holds a single Uri, built once from MediaUris.buildBaseUri and /sent/images.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class SentImagesUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/sent/images")
            .build();

}
