/*
 * Prunes media database records whose files no longer exist on storage, running as a WorkManager
 * worker. doWork returns failure at once if storage is not ready. Otherwise it stamps a last-run
 * time that ComponentRestartChecker reads to spot a stalled worker. It then builds one
 * MissingFileRemover per content URI for each media category enabled in settings and runs them in
 * order on the worker thread. A stop observed between tasks turns into a retry.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dev.mark.timelycleaner.database.KeptDocumentsUri;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;
import dev.mark.timelycleaner.database.SentAudioUris;
import dev.mark.timelycleaner.database.ReceivedAudioUris;
import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.database.CreatedDatabasesUri;
import dev.mark.timelycleaner.database.SentDocumentsUris;
import dev.mark.timelycleaner.database.ReceivedDocumentsUris;
import dev.mark.timelycleaner.database.SentGifsUris;
import dev.mark.timelycleaner.database.ReceivedGifsUris;
import dev.mark.timelycleaner.database.KeptGifsUri;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.database.ReceivedImagesUris;
import dev.mark.timelycleaner.database.SentVideosUris;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.database.KeptVideosUris;
import dev.mark.timelycleaner.database.KeptVoiceNotesUris;
import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.StorageChecks;

import java.util.ArrayList;
import java.util.List;

public final class MediaDatabaseDeletionsWorker extends Worker {
    private final Context appContext;
    private final String logTag;

    public MediaDatabaseDeletionsWorker(Context appContext, WorkerParameters workerParameters) {
        super(appContext, workerParameters);
        this.appContext = appContext;
        logTag = MediaDatabaseDeletionsWorker.class.getSimpleName();
    }

    /**
     * The default applies only when the key has never been written. Calls in doWork pass true for
     * every category except databases, which default to off.
     */
    private boolean getBooleanSetting(SharedPreferences sharedPreferences, String settingKey, boolean defaultSetting) {
        return sharedPreferences.getBoolean(settingKey, defaultSetting);
    }

    /**
     * Each category helper appends removers for its sent, received and kept URIs, in that order.
     * Tasks run in the order they were added.
     */
    private void addAudioTasks(List<Runnable> tasks) {
        tasks.add(new MissingFileRemover(appContext, SentAudioUris.uri));
        tasks.add(new MissingFileRemover(appContext, ReceivedAudioUris.uri));
        tasks.add(new MissingFileRemover(appContext, KeptAudioUri.uri));
        Logger.logDebug(logTag, "added Audio to media validation request");
    }

    /**
     * Databases have a single URI and log nothing, unlike the other categories.
     */
    private void addDatabaseTasks(List<Runnable> tasks) {
        tasks.add(new MissingFileRemover(appContext, CreatedDatabasesUri.uri));
    }

    private void addDocumentTasks(List<Runnable> tasks) {
        tasks.add(new MissingFileRemover(appContext, SentDocumentsUris.uri));
        tasks.add(new MissingFileRemover(appContext, ReceivedDocumentsUris.uri));
        tasks.add(new MissingFileRemover(appContext, KeptDocumentsUri.uri));
        Logger.logDebug(logTag, "added Documents to media validation request");
    }

    private void addGifTasks(List<Runnable> tasks) {
        tasks.add(new MissingFileRemover(appContext, SentGifsUris.uri));
        tasks.add(new MissingFileRemover(appContext, ReceivedGifsUris.uri));
        tasks.add(new MissingFileRemover(appContext, KeptGifsUri.uri));
        Logger.logDebug(logTag, "added Gifs to media validation request");
    }

    private void addImageTasks(List<Runnable> tasks) {
        tasks.add(new MissingFileRemover(appContext, SentImagesUris.uri));
        tasks.add(new MissingFileRemover(appContext, ReceivedImagesUris.uri));
        tasks.add(new MissingFileRemover(appContext, KeptImagesUri.uri));
        Logger.logDebug(logTag, "added Images to media file validation request");
    }

    private void addVideoTasks(List<Runnable> tasks) {
        tasks.add(new MissingFileRemover(appContext, SentVideosUris.uri));
        tasks.add(new MissingFileRemover(appContext, ReceivedVideosUris.uri));
        tasks.add(new MissingFileRemover(appContext, KeptVideosUris.uri));
        Logger.logDebug(logTag, "added Videos to media validation request");
    }

    /**
     * Sent and received voice notes share one URI, so this category adds two tasks rather than
     * three.
     */
    private void addVoiceNoteTasks(List<Runnable> tasks) {
        tasks.add(new MissingFileRemover(appContext, SentAndReceivedVoiceNotesUris.uri));
        tasks.add(new MissingFileRemover(appContext, KeptVoiceNotesUris.uri));
    }

    @Override
    public Result doWork() {
        Logger.logDebug(logTag, "Database deletions starting...");
        if (StorageChecks.isStorageReady(appContext)) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(
                    "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
            // The capacity of 8 is only a starting size. With every category enabled the list
            // holds 3+3+3+3+3+1+2 = 18 tasks and grows as needed.
            List<Runnable> tasks = new ArrayList<>(8);
            // Store the time of the execution so it can be checked whether this worker still runs
            sharedPreferences.edit().putLong(
                    "dev.mark.timelycleaner.monitoring.ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.background_media_database_deletions_last_execution",
                    System.currentTimeMillis()).apply();
            // With default settings on a fresh install, every category except databases gets
            // pruned.
            if (getBooleanSetting(sharedPreferences,
                    "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.image_cleaning_enabled", true)) {
                addImageTasks(tasks);
            }
            if (getBooleanSetting(sharedPreferences,
                    "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.video_cleaning_enabled", true)) {
                addVideoTasks(tasks);
            }
            if (getBooleanSetting(sharedPreferences,
                    "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.gif_cleaning_enabled", true)) {
                addGifTasks(tasks);
            }
            if (getBooleanSetting(sharedPreferences,
                    "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.audio_cleaning_enabled", true)) {
                addAudioTasks(tasks);
            }
            if (getBooleanSetting(sharedPreferences,
                    "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.documents_cleaning_enabled", true)) {
                addDocumentTasks(tasks);
            }
            if (getBooleanSetting(sharedPreferences,
                    "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.databases_cleaning_enabled", false)) {
                addDatabaseTasks(tasks);
            }
            if (getBooleanSetting(sharedPreferences,
                    "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled", true)) {
                addVoiceNoteTasks(tasks);
            }
            // isStopped() is checked only after a task returns, so a stop that arrives mid-task
            // lets that task run on. A MissingFileRemover cuts its own loop short only when the
            // thread is interrupted.
            for (Runnable task : tasks) {
                task.run();
                // If the operation is running and gets cancelled, the work needs to be retried
                if (isStopped()) {
                    Logger.logDebug(logTag, "Database deletions need to be retried");
                    // The remaining tasks are skipped. On retry the whole list is rebuilt and
                    // every URI is queried again, so records already deleted simply no longer
                    // appear.
                    return Result.retry();
                }
            }
            Logger.logDebug(logTag, "Database deletions were completed successfully");
            return Result.success();
        } else {
            Logger.logDebug(logTag, "Database deletions weren't able to be carried out");
            // The timestamp is not written on this path. If storage stays unavailable the stored
            // time ages, and after a day ComponentRestartChecker re-enqueues the workers.
            return Result.failure();
        }
    }
}
