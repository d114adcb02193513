/*
 * Holds one Uri, the MediaUris base builder with /received/documents appended, built once.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class ReceivedDocumentsUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/received/documents")
            .build();
}
