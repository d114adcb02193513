package dev.mark.timelycleaner.database;

import android.net.Uri;

/**
 * This class contains the URI for the kept images table.
 */
public final class KeptImagesUri implements MediaUris.MediaUriMarker{
    /**
     * Registered in the provider as code 3, the images table in the kept records file.
     */
    public static final Uri uri = MediaUris
          .buildBaseUri("/kept/images")
          .build();
}
