/*
 * Prunes the immediate subfolders of four voice note root directories, legacy and scoped, for the
 * regular and business apps. run lists the subdirectories of each root. removeEmptyFolders then
 * deletes those that are empty or hold a single file whose path ends in .nomedia, deleting that
 * file first.
 */
package dev.mark.timelycleaner.cleaning;

import dev.mark.timelycleaner.utilities.WhatsAppBusinessLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppBusinessMediaPaths;
import dev.mark.timelycleaner.utilities.WhatsAppLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppScopedPaths;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deletes empty folders and folders containing only a no media file.
 */
final class NoMediaFolderCleaner implements Runnable {

    /**
     * listFiles returns null for a missing or unreadable directory, and the empty array lets
     * callers loop without a null check.
     */
    private File[] listFilesOrEmpty(File directory, FileFilter filter) {
        File[] files = directory.listFiles(filter);

        if (files == null) {
            return new File[0];
        }
        return files;
    }

    private boolean isNoMediaFile(File file, Matcher matcher) {
        matcher.reset(file.getPath());
        return matcher.matches();
    }

    private void removeEmptyFolders(File[] directories) {
        // One matcher is compiled per call and reset for each file, which replaces its initial
        // text before any match. The pattern needs at least one character before .nomedia and
        // matches the full path case-insensitively.
        Matcher matcher = Pattern.compile(".+\\.nomedia", Pattern.CASE_INSENSITIVE)
                .matcher("initializationText");

        for (File file : directories) {
            File[] files = listFilesOrEmpty(file, null);

            // Only one level is checked, so a folder that holds an empty subfolder is kept. Failed
            // deletes are ignored and leave the folder in place.
            if (files.length == 0) {
                file.delete();
            } else if (files.length == 1 && isNoMediaFile(files[0], matcher)) {
                // The .nomedia file goes first because a directory can be deleted only when it is
                // empty.
                files[0].delete();
                file.delete();
            }
        }
    }

    @Override
    public void run() {
        File[] legacyVoiceNotesFolders =
                this.listFilesOrEmpty(
                        new File(WhatsAppLegacyPaths.voiceNotesDir),
                        new DirectoryFilter());

        File[] scopedVoiceNotesFolders =
                this.listFilesOrEmpty(
                        new File(WhatsAppScopedPaths.voiceNotesDir),
                        new DirectoryFilter());

        File[] legacyWABusinessVoiceNotesFolders =
                this.listFilesOrEmpty(
                        new File(WhatsAppBusinessLegacyPaths.voiceNotesPath),
                        new DirectoryFilter());

        File[] waBusinessVoiceNotesFolders =
                this.listFilesOrEmpty(
                        new File(WhatsAppBusinessMediaPaths.voiceNotesPath),
                        new DirectoryFilter());

        removeEmptyFolders(legacyVoiceNotesFolders);
        removeEmptyFolders(scopedVoiceNotesFolders);
        removeEmptyFolders(legacyWABusinessVoiceNotesFolders);
        removeEmptyFolders(waBusinessVoiceNotesFolders);
    }

    private class DirectoryFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    }
}
