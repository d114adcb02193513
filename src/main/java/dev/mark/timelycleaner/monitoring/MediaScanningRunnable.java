/*
 * Lists files in three directories through a caller-supplied filter and inserts each unindexed one
 * into the sent or received table given at construction, recording its path, parent directory and
 * modification time. Each category runs only when its cleaning setting is on; a missing setting
 * counts as on. The private received directory shares the received table. A single set of kept
 * paths, read once at the start, is checked alongside each category's own indexed set. When
 * updateNewFilesFlag is set, the summed count of listed files in the enabled categories goes to
 * NewMediaFilesFoundUpdater under the key supplied at construction.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.collection.ArraySet;

import dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity;
import dev.mark.timelycleaner.utilities.Logger;

import java.io.File;
import java.io.FileFilter;

/**
 * Indexes files from the sent, received and private received directories into their tables. A path
 * is skipped if its own table or the kept table already holds it.
 */
public final class MediaScanningRunnable implements Runnable
{
    private final Context context;
    private final ContentResolver contentResolver;
    private final String sentDirectoryPath;
    private final String receivedDirectoryPath;
    private final String receivedPrivateDirectoryPath;
    private final FileFilter fileFilter;
    private final Uri sentMediaUri;
    private final Uri receivedMediaUri;
    private final Uri keptFilesUri;
    private final boolean updateNewFilesFlag;
    private final String[] projection;
    /**
     * Must equal one of the keys that NewMediaFilesFoundUpdater switches on; any other value makes
     * saveTotal throw IllegalArgumentException.
     */
    private final String totalMediaFilesKey;
    private final String tag = MediaScanningRunnable.class.getSimpleName();

    public MediaScanningRunnable(Context context, String sentDirectoryPath, String receivedDirectoryPath, String receivedPrivateDirectoryPath, FileFilter fileFilter, Uri sentMediaOutputUri, Uri receivedMediaOutputUri, Uri keptMediaUri, boolean updateNewFilesFlag, String totalMediaFilesPreferenceKey)
    {
        this.contentResolver = context.getContentResolver();
        this.context = context;
        this.sentDirectoryPath = sentDirectoryPath;
        this.receivedDirectoryPath = receivedDirectoryPath;
        this.receivedPrivateDirectoryPath = receivedPrivateDirectoryPath;
        this.fileFilter = fileFilter;
        this.sentMediaUri = sentMediaOutputUri;
        this.receivedMediaUri = receivedMediaOutputUri;
        this.keptFilesUri = keptMediaUri;
        this.updateNewFilesFlag = updateNewFilesFlag;
        this.totalMediaFilesKey = totalMediaFilesPreferenceKey;
        this.projection = new String[]{"file_path"};
    }

    /**
     * listFiles returns null when the path is not a readable directory. Returning an empty array
     * lets run treat that directory as holding no files instead of failing.
     */
    private File[] listFiles(String directoryPath, FileFilter fileFilter)
    {
        File directory = new File(directoryPath);
        File[] files = directory.listFiles(fileFilter);

        if (files != null)
            return files;
        else
            return new File[0];
    }

    @Override
    public void run()
    {
        // The category switches are read from the same preference file that the other monitoring
        // classes here use.
        SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        File[] sentMediaFiles = listFiles(sentDirectoryPath, fileFilter);
        File[] receivedMediaFiles = listFiles(receivedDirectoryPath, fileFilter);
        File[] privateReceivedMediaFiles = listFiles(receivedPrivateDirectoryPath, fileFilter);
        // The kept table is queried on every run, even when both categories turn out to be
        // disabled.
        ArraySet<String> keptMediaFiles = queryIndexedPaths(keptFilesUri);

        int totalMediaFilesFound = 0;
        // A missing setting defaults to true, so the category is indexed until it is switched off.
        boolean sentMediaCleaningEnabled = getBooleanPreference(sharedPreferences, MediaCategoriesSettingsActivity.sentMediaCleaningEnabledKey, true);

        if (sentMediaCleaningEnabled)
        {
            Logger.logInfo(tag, " Sent Media: Preparing to add");

            ArraySet<String> indexedSentMediaFiles = queryIndexedPaths(sentMediaUri);
            insertMissingFiles(sentMediaFiles, indexedSentMediaFiles, keptMediaFiles, sentMediaUri);

            // The total counts every listed file, not just the inserted ones. Example: 5 sent, 3
            // received and 2 private received files give 10 with both categories on, and 5 with
            // sent off.
            totalMediaFilesFound += sentMediaFiles.length;
        }

        boolean receivedMediaCleaningEnabled = getBooleanPreference(sharedPreferences, MediaCategoriesSettingsActivity.receivedMediaCleaningEnabledKey, true);

        if (receivedMediaCleaningEnabled)
        {
            Logger.logInfo(tag, " Received Media: Preparing to add");

            ArraySet<String> indexedReceivedMediaFiles = queryIndexedPaths(receivedMediaUri);

            insertMissingFiles(receivedMediaFiles, indexedReceivedMediaFiles, keptMediaFiles, receivedMediaUri);
            // Private received files go into the same received table and are checked against the
            // same set, which was read once before either call.
            insertMissingFiles(privateReceivedMediaFiles, indexedReceivedMediaFiles, keptMediaFiles, receivedMediaUri);

            totalMediaFilesFound += receivedMediaFiles.length;
            totalMediaFilesFound += privateReceivedMediaFiles.length;
        }

        // The total is saved only when updateNewFilesFlag is true, and only after the enabled
        // categories have been indexed.
        if (updateNewFilesFlag)
            saveTotal(totalMediaFilesFound);
    }

    /**
     * A null cursor yields an empty set, so every listed file that is not kept is treated as
     * missing and inserted. The finally block closes the cursor even if reading a row throws.
     */
    private ArraySet<String> queryIndexedPaths(Uri uri)
    {
        Cursor databaseCursor = contentResolver.query(uri, projection, null, null, null);
        ArraySet<String> paths = new ArraySet<>();

        if (isNotNull(databaseCursor))
        {
            try
            {
                collectPaths(databaseCursor, paths);
            }
            finally
            {
                databaseCursor.close();
            }
        }

        return paths;
    }

    private void collectPaths(Cursor databaseCursor, ArraySet<String> indexedMediaFiles)
    {
        // An empty cursor makes moveToFirst return false, so no row is read.
        if (databaseCursor.moveToFirst())
        {
            do
            {
                indexedMediaFiles.add(databaseCursor.getString(0));
                databaseCursor.moveToNext();
            }
            while (!databaseCursor.isAfterLast());
        }
    }

    private void saveTotal(int totalMediaFilesFound)
    {
        NewMediaFilesFoundUpdater.updateNewFilesFlag(context, totalMediaFilesKey, totalMediaFilesFound);
    }

    private boolean getBooleanPreference(SharedPreferences sharedPreferences, String key, boolean value)
    {
        return sharedPreferences.getBoolean(key, value);
    }

    /**
     * Each qualifying file inserts one row with a fresh ContentValues, recording its own parent
     * directory.
     */
    private void insertMissingFiles(File[] mediaFiles, ArraySet<String> indexedMediaFiles, ArraySet<String> indexedKeptMediaFiles, Uri outputUri)
    {
        for (File mediaFile : mediaFiles)
        {
            String mediaFileAbsolutePath = mediaFile.getAbsolutePath();

            if (isMissing(mediaFileAbsolutePath, indexedMediaFiles, indexedKeptMediaFiles))
            {
                String mediaParentDirectoryPath = mediaFile.getParent();

                ContentValues mediaContentValues = new ContentValues(3);
                long fileLastModifiedTime = mediaFile.lastModified();

                // File.lastModified returns 0 when the time cannot be read. The current time is
                // stored instead, so the row is dated to this scan.
                if (isZeroTime(fileLastModifiedTime))
                    fileLastModifiedTime = System.currentTimeMillis();

                putFileValues(mediaContentValues, mediaFileAbsolutePath, mediaParentDirectoryPath, fileLastModifiedTime);
                contentResolver.insert(outputUri, mediaContentValues);
            }
        }
    }

    private boolean isMissing(String mediaFileAbsolutePath, ArraySet<String> indexedMediaFiles, ArraySet<String> indexedKeptMediaFiles)
    {
        // A path is inserted only if neither the category's table nor the kept table holds it, so
        // kept files are not re-added to a category table by this method.
        return !indexedMediaFiles.contains(mediaFileAbsolutePath) && !indexedKeptMediaFiles.contains(mediaFileAbsolutePath);
    }

    private void putFileValues(ContentValues mediaContentValues, String fileAbsolutePath, String parentDirectoryPath, long fileLastModifiedTime)
    {
        mediaContentValues.put("file_path", fileAbsolutePath);
        mediaContentValues.put("parent_directory", parentDirectoryPath);
        mediaContentValues.put("file_last_modified_time", fileLastModifiedTime);
    }

    private boolean isZeroTime(long lastModifiedTime)
    {
        return lastModifiedTime == 0;
    }

    private boolean isNotNull(Object object)
    {
        return object != null;
    }

    /**
     * Rejects directories and paths ending in .nomedia, and accepts every other entry, hidden
     * files included.
     */
    public static class NonNoMediaFileFilter implements FileFilter
    {
        @Override
        public boolean accept(File path)
        {
            return !path.isDirectory() && !path.getAbsolutePath().matches(".+\\.nomedia");
        }
    }

    /**
     * The regex goes through String.matches against the whole absolute path, so it must also cover
     * the directory part, for example by starting with .+.
     */
    public static class RegexFileFilter implements FileFilter
    {
        private final String regex;

        public RegexFileFilter(String filteringRegex)
        {
            regex = filteringRegex;
        }

        @Override
        public boolean accept(File path)
        {
            return path.getAbsolutePath().matches(regex);
        }
    }
}
