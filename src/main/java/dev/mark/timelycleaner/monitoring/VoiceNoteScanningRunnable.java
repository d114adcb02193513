/*
 * Indexes voice note files into the sent-and-received voice notes table. run lists the entries of
 * one directory and gathers the .opus files inside each entry, one level down. When
 * updateNewFilesFlag is set, it reports the count to NewMediaFilesFoundUpdater. It then loads the
 * indexed paths of the kept and the sent-and-received tables and inserts each gathered file found
 * in neither. The count is taken before any insert and covers all gathered files, whether indexed
 * or not.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.collection.ArraySet;

import dev.mark.timelycleaner.database.KeptVoiceNotesUris;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public final class VoiceNoteScanningRunnable implements Runnable
{
    private final Context context;
    private final ContentResolver contentResolver;
    private final String directoryPath;
    private final boolean updateNewFilesFlag;
    private final String[] projection;

    public VoiceNoteScanningRunnable(Context context, String directoryPath, boolean updateNewFilesFlag)
    {
        this.projection = new String[]{"file_path"};
        this.contentResolver = context.getContentResolver();
        this.context = context;
        this.directoryPath = directoryPath;
        this.updateNewFilesFlag = updateNewFilesFlag;
    }

    /**
     * No filter is applied here. Every entry is handed to collectOpusFiles, which looks inside
     * each one.
     */
    private File[] listFiles(String directoryPath)
    {
        File directory = new File(directoryPath);
        File[] files = directory.listFiles();

        if (files != null)
            return files;
        else
            return new File[0];
    }

    @Override
    public void run()
    {
        File[] directories = listFiles(directoryPath);
        ArrayList<File> files = collectOpusFiles(directories);

        if (updateNewFilesFlag)
            NewMediaFilesFoundUpdater.updateNewFilesFlag(context, "dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.total_voice_note_files", files.size());

        Uri sentAndReceivedVoiceNotesUri = SentAndReceivedVoiceNotesUris.uri;
        Uri keptVoiceNotesUri = KeptVoiceNotesUris.uri;
        // Both tables are read in full before inserting, so the sets reflect only the rows present
        // when this run started.
        Cursor keptVoiceNotesCursor = contentResolver.query(keptVoiceNotesUri, projection, null, null, null);
        Cursor sentAndReceivedVoiceNotesCursor = contentResolver.query(sentAndReceivedVoiceNotesUri, projection, null, null, null);

        ArraySet<String> indexedKeptVoiceNotes = readIndexedPaths(keptVoiceNotesCursor);
        ArraySet<String> indexedSentAndReceivedVoiceNotes = readIndexedPaths(sentAndReceivedVoiceNotesCursor);

        insertMissingFiles(files, indexedKeptVoiceNotes, indexedSentAndReceivedVoiceNotes);
        files.clear();
    }

    private class OpusFileFilter implements FileFilter
    {
        private boolean matchesOpus(File file)
        {
            String opusExtensionRegex = ".+\\.opus";
            // Matches the whole path, so only names ending exactly in .opus pass.
            return file.getAbsolutePath().matches(opusExtensionRegex);
        }

        @Override
        public boolean accept(File file)
        {
            return matchesOpus(file);
        }
    }

    private ArrayList<File> collectOpusFiles(File[] directories)
    {
        ArrayList<File> opusFiles = new ArrayList<>();
        OpusFileFilter opusFileFilter = new OpusFileFilter();

        for (File directory : directories)
        {
            // listFiles gives null for an entry that is a plain file, so such entries add nothing.
            // Files lying directly in the top directory are therefore never collected.
            File[] opusFilesOfDirectory = directory.listFiles(opusFileFilter);

            if (opusFilesOfDirectory != null)
            {
                for (File opusFile : opusFilesOfDirectory)
                    opusFiles.add(opusFile);
            }
        }

        return opusFiles;
    }

    private ArraySet<String> readIndexedPaths(Cursor voiceNotesCursor)
    {
        ArraySet<String> indexedVoiceNotes = new ArraySet<>();

        if (voiceNotesCursor.moveToFirst())
        {
            do
            {
                indexedVoiceNotes.add(voiceNotesCursor.getString(0));
                voiceNotesCursor.moveToNext();
            }
            while (!voiceNotesCursor.isAfterLast());
        }

        // Closes the cursor it was given once all rows are read, so each cursor serves exactly one
        // call.
        voiceNotesCursor.close();
        return indexedVoiceNotes;
    }

    private void insertMissingFiles(List<File> voiceNoteFiles, ArraySet<String> indexedKeptVoiceNotes, ArraySet<String> indexedSentAndReceivedVoiceNotes)
    {
        // A single ContentValues is reused for every insert. Each pass overwrites all three keys,
        // so no value carries over from an earlier file.
        ContentValues voiceNoteValues = new ContentValues();

        for (File file : voiceNoteFiles)
        {
            String voiceNotePath = file.getAbsolutePath();

            if (!isIndexed(voiceNotePath, indexedKeptVoiceNotes, indexedSentAndReceivedVoiceNotes))
            {
                long voiceNoteLastModifiedTime = file.lastModified();

                // A zero time means File.lastModified could not read it, so the current time is
                // stored instead.
                if (!isNonZero(voiceNoteLastModifiedTime))
                    voiceNoteLastModifiedTime = System.currentTimeMillis();

                voiceNoteValues.put("file_path", file.getAbsolutePath());
                // Stores the scanned top directory as the parent, not the subdirectory that
                // actually holds the file.
                voiceNoteValues.put("parent_directory", directoryPath);
                voiceNoteValues.put("file_last_modified_time", voiceNoteLastModifiedTime);
                contentResolver.insert(SentAndReceivedVoiceNotesUris.uri, voiceNoteValues);
            }
        }
    }

    private boolean isIndexed(String voiceNotePath, ArraySet<String> indexedKeptVoiceNotes, ArraySet<String> indexedSentAndReceivedVoiceNotes)
    {
        return indexedKeptVoiceNotes.contains(voiceNotePath) || indexedSentAndReceivedVoiceNotes.contains(voiceNotePath);
    }

    private boolean isNonZero(long time)
    {
        return time != 0;
    }
}
