/*
 * Decides whether a scan found more files than before and records the result as a per-type boolean
 * preference. Each scanner calls updateNewFilesFlag with its own total key and count. For most
 * types, the key selects the kept table whose rows are counted; for databases, it selects a count
 * stored by an earlier call. The method is static synchronized, so concurrent scanners update the
 * preferences one at a time. A flag is written only while it is false or absent, so once true it
 * stays true until other code clears it.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.database.KeptDocumentsUri;
import dev.mark.timelycleaner.database.KeptGifsUri;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.KeptVideosUris;
import dev.mark.timelycleaner.database.KeptVoiceNotesUris;

final class NewMediaFilesFoundUpdater
{
    static synchronized void updateNewFilesFlag(Context context, String totalFilesKey, int totalMedia)
    {
        ContentResolver contentResolver = context.getContentResolver();
        SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean newFilesAdded;

        // An unrecognised key falls through to the default branch and throws, so every caller's
        // key must match one of these cases exactly.
        switch (totalFilesKey)
        {
            case "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files":
                // Example: 12 documents found against 10 rows in the kept documents table gives
                // true, while 10 found gives false.
                newFilesAdded = isCountGreater(contentResolver, totalMedia, KeptDocumentsUri.uri);

                if (isPreferenceUnset(sharedPreferences, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_document_files_added"))
                    editor.putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_document_files_added", newFilesAdded).apply();

                break;

            case "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files":
                newFilesAdded = isCountGreater(contentResolver, totalMedia, KeptAudioUri.uri);

                if (isPreferenceUnset(sharedPreferences, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_audio_files_added"))
                    editor.putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_audio_files_added", newFilesAdded).apply();

                break;

            case "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files":
                newFilesAdded = isCountGreater(contentResolver, totalMedia, KeptImagesUri.uri);

                if (isPreferenceUnset(sharedPreferences, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added"))
                    editor.putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added", newFilesAdded).apply();

                break;

            case "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files":
                newFilesAdded = isCountGreater(contentResolver, totalMedia, KeptVideosUris.uri);

                if (isPreferenceUnset(sharedPreferences, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_video_files_added"))
                    editor.putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_video_files_added", newFilesAdded).apply();

                break;

            case "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files":
                newFilesAdded = isCountGreater(contentResolver, totalMedia, KeptGifsUri.uri);

                if (isPreferenceUnset(sharedPreferences, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_gif_files_added"))
                    editor.putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_gif_files_added", newFilesAdded).apply();

                break;

            case "dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.total_database_files":
                // Unlike the other types, databases are compared with the count saved by the last
                // write below, which starts at 0. The first call that finds any backups therefore
                // computes true.
                int totalPreviouslyFoundDatabaseFiles = sharedPreferences.getInt("dev.mark.timelycleaner.monitoring.NewMediaFilesFoundUpdater.total_previously_found_database_files_key", 0);
                newFilesAdded = totalMedia > totalPreviouslyFoundDatabaseFiles;

                if (isPreferenceUnset(sharedPreferences, "dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.new_database_files_added"))
                {
                    // The count is stored in the same edit, but only when the flag is written.
                    // While the flag stays true, the stored count keeps its old value. Example:
                    // stored 3 and found 4 gives true and stores 4.
                    editor.putBoolean("dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.new_database_files_added", newFilesAdded)
                            .putInt("dev.mark.timelycleaner.monitoring.NewMediaFilesFoundUpdater.total_previously_found_database_files_key", totalMedia)
                            .apply();
                }

                break;

            case "dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.total_voice_note_files":
                newFilesAdded = isCountGreater(contentResolver, totalMedia, KeptVoiceNotesUris.uri);

                if (isPreferenceUnset(sharedPreferences, "dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added"))
                    editor.putBoolean("dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added", newFilesAdded).apply();

                break;

            default:
                throw new IllegalArgumentException("Unknown preference key for media file type");
        }
    }

    private static boolean isCountGreater(ContentResolver contentResolver, int mediaFilesFoundCount, Uri databaseUri)
    {
        // A null cursor counts as zero rows, so any positive found count then reports new files.
        int indexedFilesCount = countRows(contentResolver, databaseUri);
        return mediaFilesFoundCount > indexedFilesCount;
    }

    private static int countRows(ContentResolver contentResolver, Uri databaseUri)
    {
        int count = 0;
        // A null projection requests all columns, but only the row count is used.
        Cursor cursor = contentResolver.query(databaseUri, null, null, null, null);

        if (cursor != null)
        {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    private static boolean isPreferenceUnset(SharedPreferences sharedPreferences, String key)
    {
        // Returns true both for an absent key and for a stored false, and the callers treat the
        // two alike.
        return !sharedPreferences.getBoolean(key, false);
    }
}
