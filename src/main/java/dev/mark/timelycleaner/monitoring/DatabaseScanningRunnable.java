/*
 * Indexes encrypted backup files from one directory into the created-databases table. run lists
 * files whose paths end in one of the crypt extensions, sorts them by modification time and drops
 * the newest. When updateNewFilesFlag is set, it reports that count to NewMediaFilesFoundUpdater.
 * It then reads every indexed path and inserts a row for each listed file not yet present. When
 * the query returns a null cursor, nothing is inserted, though the count has already been
 * reported.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.collection.ArraySet;

import dev.mark.timelycleaner.database.CreatedDatabasesUri;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public final class DatabaseScanningRunnable implements Runnable
{
    private final Context context;
    private final ContentResolver contentResolver;
    private final String databaseDirectoryPath;
    private final boolean updateNewFilesFlag;
    private final Uri filesUri;
    private final String[] projection;

    public DatabaseScanningRunnable(Context context, String databaseDirectoryPath, boolean updateNewFilesFlag)
    {
        // Only the path column is read, because existing rows are matched to files by absolute
        // path alone.
        this.projection = new String[]{"file_path"};
        this.filesUri = CreatedDatabasesUri.uri;
        this.contentResolver = context.getContentResolver();
        this.context = context;
        this.databaseDirectoryPath = databaseDirectoryPath;
        this.updateNewFilesFlag = updateNewFilesFlag;
    }

    @Override
    public void run()
    {
        File[] databaseFiles = listDatabaseFiles(databaseDirectoryPath);

        // The count is reported before any row is inserted and whether or not the query below
        // succeeds. It therefore reflects the backups on disk minus the newest one, not the
        // contents of the table.
        if (updateNewFilesFlag)
            saveTotalFileCount(databaseFiles);

        Cursor existingDatabasesCursor = contentResolver.query(filesUri, projection, null, null, null);

        // A null cursor ends the scan without inserting, since there is then no way to tell which
        // files are already indexed.
        if (isNull(existingDatabasesCursor))
            return;

        ArraySet<String> indexedDatabases = readExistingPaths(existingDatabasesCursor);
        existingDatabasesCursor.close();
        insertMissingFiles(databaseFiles, indexedDatabases, filesUri);
    }

    /**
     * String.matches must match the whole absolute path, so a name such as x.crypt14 passes while
     * x.crypt14.tmp does not.
     */
    private class CryptFileFilter implements FileFilter
    {
        @Override
        public boolean accept(File pathname)
        {
            String cryptExtensionRegex = ".+\\.crypt12|.+\\.crypt13|.+\\.crypt14|.+\\.crypt15|.+\\.crypt16|.+\\.crypt17|.+\\.crypt18";
            return pathname.getAbsolutePath().matches(cryptExtensionRegex);
        }
    }

    private File[] listDatabaseFiles(String databaseDirectoryPath)
    {
        File databaseDirectory = new File(databaseDirectoryPath);
        File[] databaseFiles = databaseDirectory.listFiles(new CryptFileFilter());

        // listFiles gives null for a missing or unreadable directory. Both that case and an empty
        // listing yield an empty array, which also keeps copyOfRange below from being called with
        // an end of -1, which would throw.
        if (isNull(databaseFiles) || databaseFiles.length == 0)
            return new File[0];

        // Sorted oldest first; the most recently modified backup is left out
        Arrays.sort(databaseFiles, new LastModifiedComparator());
        // Example: with four backups sorted oldest to newest, copyOfRange(0, 3) keeps the first
        // three. With a single backup, the result is empty.
        return Arrays.copyOfRange(databaseFiles, 0, databaseFiles.length - 1);
    }

    /**
     * Compares with explicit branches instead of subtracting the long timestamps, so no narrowing
     * to int can flip the sign. Equal times return 0, and the stable object sort then keeps their
     * listing order.
     */
    private class LastModifiedComparator implements Comparator<File>
    {
        @Override
        public int compare(File file1, File file2)
        {
            if (file1.lastModified() < file2.lastModified())
                return -1;

            else if (file1.lastModified() > file2.lastModified())
                return 1;

            else
                return 0;
        }
    }

    /**
     * Uses the key that the updater's switch handles for databases, where this count is compared
     * with the count stored by an earlier accepted call rather than with a table's row count.
     */
    private void saveTotalFileCount(File[] databaseFiles)
    {
        NewMediaFilesFoundUpdater.updateNewFilesFlag(context, "dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.total_database_files", databaseFiles.length);
    }

    private ArraySet<String> readExistingPaths(Cursor databasesCursor)
    {
        // Sized to the row count so that adding every path does not regrow the set.
        ArraySet<String> existingDatabases = new ArraySet<>(databasesCursor.getCount());

        // An empty cursor makes moveToFirst return false, so the do-while never reads a row.
        if (databasesCursor.moveToFirst())
        {
            do
            {
                existingDatabases.add(databasesCursor.getString(0));
                databasesCursor.moveToNext();
            }
            while (!databasesCursor.isAfterLast());
        }

        return existingDatabases;
    }

    private void insertMissingFiles(File[] databaseFiles, ArraySet<String> indexedDatabases, Uri indexedDatabaseUri)
    {
        for (File databaseFile : databaseFiles)
        {
            String databaseAbsolutePath = databaseFile.getAbsolutePath();

            // Paths are compared exactly as getAbsolutePath returns them, the same form that
            // insertMissingFiles writes into the file_path column.
            if (isMissing(databaseAbsolutePath, indexedDatabases))
            {
                String databaseParentDirectoryPath = databaseFile.getParent();

                ContentValues databaseContentValues = new ContentValues(3);
                long databaseLastModifiedTime = databaseFile.lastModified();

                // File.lastModified returns 0 when the time cannot be read. The current time is
                // stored instead, so the row is dated to this scan rather than to the epoch.
                if (isZeroTime(databaseLastModifiedTime))
                    databaseLastModifiedTime = System.currentTimeMillis();

                putFileValues(databaseContentValues, databaseAbsolutePath, databaseParentDirectoryPath, databaseLastModifiedTime);
                contentResolver.insert(indexedDatabaseUri, databaseContentValues);
            }
        }
    }

    private boolean isMissing(String databaseAbsolutePath, ArraySet<String> indexedDatabases)
    {
        return !indexedDatabases.contains(databaseAbsolutePath);
    }

    private void putFileValues(ContentValues contentValues, String path, String parentDirectory, long lastModifiedTime)
    {
        contentValues.put("file_path", path);
        contentValues.put("parent_directory", parentDirectory);
        contentValues.put("file_last_modified_time", lastModifiedTime);
    }

    private boolean isZeroTime(long time)
    {
        return time == 0;
    }

    private boolean isNull(Object object)
    {
        return object == null;
    }
}
