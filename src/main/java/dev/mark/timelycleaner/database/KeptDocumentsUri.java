package dev.mark.timelycleaner.database;

import android.net.Uri;

/**
 * This class contains the URI for the kept documents table.
 */
public final class KeptDocumentsUri implements MediaUris.MediaUriMarker{
    /**
     * Registered in the provider as code 17, the documents table in the kept records file.
     */
    public static final Uri uri = MediaUris
          .buildBaseUri("/kept/documents")
          .build();
}
