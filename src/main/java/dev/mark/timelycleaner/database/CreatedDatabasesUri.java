package dev.mark.timelycleaner.database;

import android.net.Uri;

/**
 * This class contains the URI for the created databases table.
 */
public final class CreatedDatabasesUri implements MediaUris.MediaUriMarker {
    /**
     * Registered in the provider as code 18, the databases table in the sent records file.
     */
    public static final Uri uri = MediaUris
          .buildBaseUri("/created/databases")
          .build();
}
