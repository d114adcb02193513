package dev.mark.timelycleaner.database;

import android.net.Uri;

/**
 * This class contains the URI for the kept gifs table.
 */
public final class KeptGifsUri implements MediaUris.MediaUriMarker{
    /**
     * Registered in the provider as code 9, the gifs table in the kept records file.
     */
    public static final Uri uri = MediaUris
          .buildBaseUri("/kept/gifs")
          .build();
}
