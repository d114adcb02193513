/*
 * Holds one Uri constant from the MediaUris base builder plus /sent/documents.
 */
package dev.mark.timelycleaner.database;

import android.net.Uri;

public final class SentDocumentsUris implements MediaUris.MediaUriMarker {
    public final static Uri uri = MediaUris.buildBaseUri("/sent/documents")
            .build();
}
