package dev.mark.timelycleaner.database;

import android.net.Uri;

/**
 * This class contains the URI for the kept audio files table.
 */
public final class KeptAudioUri implements MediaUris.MediaUriMarker{
    /**
     * Registered in the provider as code 14, the audio table in the kept records file.
     */
    public static final Uri uri = MediaUris
          .buildBaseUri("/kept/audio")
          .build();
}
