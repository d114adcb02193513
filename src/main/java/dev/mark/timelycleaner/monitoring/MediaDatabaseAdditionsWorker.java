/*
 * Runs one background pass that records newly added WhatsApp media in the app's content databases,
 * one category at a time. doWork first gives up if storage is not ready, then stamps the run time
 * into the app's shared preferences. It then asks each category whose setting is on to append
 * scanning tasks to a shared list. The add helpers each append five tasks, one per WhatsApp or
 * GBWhatsApp folder layout. The tasks then run one after another on the worker's thread, and the
 * loop checks for cancellation between tasks.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.database.KeptDocumentsUri;
import dev.mark.timelycleaner.database.KeptGifsUri;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.KeptVideosUris;
import dev.mark.timelycleaner.database.ReceivedAudioUris;
import dev.mark.timelycleaner.database.ReceivedDocumentsUris;
import dev.mark.timelycleaner.database.ReceivedGifsUris;
import dev.mark.timelycleaner.database.ReceivedImagesUris;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.database.SentAudioUris;
import dev.mark.timelycleaner.database.SentDocumentsUris;
import dev.mark.timelycleaner.database.SentGifsUris;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.database.SentVideosUris;
import dev.mark.timelycleaner.utilities.GbWhatsAppPaths;
import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.StorageChecks;
import dev.mark.timelycleaner.utilities.WhatsAppBusinessLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppBusinessMediaPaths;
import dev.mark.timelycleaner.utilities.WhatsAppLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppScopedPaths;

import java.util.ArrayList;
import java.util.List;

/**
 * A WorkManager Worker, so doWork runs synchronously on a background thread that WorkManager
 * supplies, and its Result decides whether the work succeeds, fails or is rescheduled.
 */
public final class MediaDatabaseAdditionsWorker
        extends Worker
{
    /**
     * Log tag taken from the class's simple name, shared by every log call in this worker.
     */
    private final String tag;
    /**
     * Context handed in by WorkManager; the database and voice note tasks receive this one, while
     * the media tasks receive getApplicationContext().
     */
    private final Context context;


    /**
     * Passing the parameters to super is required, because Worker reads its id, input data and
     * stop state from them.
     */
    public MediaDatabaseAdditionsWorker(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
        this.context = context;
        this.tag = MediaDatabaseAdditionsWorker.class.getSimpleName();
    }


    /**
     * Returns failure only when storage is not ready, retry when the worker is stopped between two
     * tasks, and success otherwise. Because the task list is rebuilt on every call, a retried run
     * starts again from the first enabled category, not from the task that was interrupted.
     */
    @Override
    public ListenableWorker.Result doWork()
    {
        Logger.logDebug(this.tag, "Media scan is starting");
        // This check comes before the timestamp write, so a failed storage check leaves the
        // recorded last execution time unchanged.
        if (!StorageChecks.isStorageReady(this.context))
        {
            Logger.logDebug(this.tag, "Database deletions weren't able to be carried out");
            return ListenableWorker.Result.failure();
        }
        // The preference keys used below must match the ones the settings screens write, or
        // every toggle quietly falls back to its default.
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        // The initial capacity of 8 is only a sizing hint. With every category on, the list grows
        // to 35 tasks, which is seven categories of five folder layouts each.
        ArrayList<Runnable> tasks = new ArrayList<>(8);
        // Remember when the additions scan last ran
        sharedPreferences.edit().putLong("dev.mark.timelycleaner.monitoring.ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.background_media_database_additions_last_execution", System.currentTimeMillis()).apply();
        // Category order sets scan order: images, videos, gifs, audio, documents, databases, voice
        // notes. Every category passes updateNewFilesFlag as false, so this worker only records
        // additions. If every category is disabled, the list stays empty and the run still ends in
        // success().
        if (getBooleanSetting(sharedPreferences, "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.image_cleaning_enabled", true))
        {
            addImageRunnables(tasks, false);
        }
        if (getBooleanSetting(sharedPreferences, "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.video_cleaning_enabled", true))
        {
            addVideoRunnables(tasks, false);
        }
        if (getBooleanSetting(sharedPreferences, "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.gif_cleaning_enabled", true))
        {
            addGifRunnables(tasks, false);
        }
        if (getBooleanSetting(sharedPreferences, "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.audio_cleaning_enabled", true))
        {
            addAudioRunnables(tasks, false);
        }
        if (getBooleanSetting(sharedPreferences, "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.documents_cleaning_enabled", true))
        {
            addDocumentRunnables(tasks, false);
        }
        // Databases are the only category that defaults to off, so on a fresh install with no
        // saved setting they are skipped and the other six categories are scanned.
        if (getBooleanSetting(sharedPreferences, "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.databases_cleaning_enabled", false))
        {
            addDatabaseRunnables(tasks, false);
        }
        if (getBooleanSetting(sharedPreferences, "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled", true))
        {
            addVoiceNoteRunnables(tasks, false);
        }
        // Tasks run strictly in list order on this thread. A stop request cannot end a running
        // task from here; it is only noticed after that task's run() returns.
        for(Runnable task : tasks)
        {
            task.run();
            // A stopped worker asks to be run again later
            if (isStopped())
            {
                Logger.logDebug(this.tag, "Database additions need to be retried");
                return ListenableWorker.Result.retry();
            }
        }
        // Reached even when the list is empty, for example when all seven toggles are off, so such
        // a run still counts as successful.
        Logger.logDebug(this.tag, "Database deletions were completed successfully");
        return ListenableWorker.Result.success();
    }


    /**
     * Thin wrapper over SharedPreferences.getBoolean. defValue applies only when the key has never
     * been written, and a stored value always wins over it.
     */
    private boolean getBooleanSetting(SharedPreferences sharedPreferences, String key, boolean defValue)
    {
        return sharedPreferences.getBoolean(key, defValue);
    }


    /**
     * Appends five audio tasks in a fixed layout order: legacy WhatsApp, scoped-storage WhatsApp,
     * legacy Business, Business media, then GBWhatsApp. Every task shares the same extension
     * filter, the same three sent, received and kept URIs and the same total-count preference key,
     * so files from all five layouts land in one shared set of audio records.
     */
    private void addAudioRunnables(List<Runnable> tasks, boolean updateNewFilesFlag)
    {
        // Arguments go in this order: the sent folder, the main folder and the private folder,
        // then the filter, then the sent, received and kept URIs in matching order, then the flag
        // and the preference key for the file count. A file such as voice.m4a matches the
        // alternation, while a name with no extension matches none of the branches.
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.audioSentDir, WhatsAppLegacyPaths.audioDir, WhatsAppLegacyPaths.audioPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"), SentAudioUris.uri, ReceivedAudioUris.uri, KeptAudioUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.audioSentDir, WhatsAppScopedPaths.audioDir, WhatsAppScopedPaths.audioPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"), SentAudioUris.uri, ReceivedAudioUris.uri, KeptAudioUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.audioSentPath, WhatsAppBusinessLegacyPaths.audioPath, WhatsAppBusinessLegacyPaths.audioPrivatePath, new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"),  SentAudioUris.uri, ReceivedAudioUris.uri, KeptAudioUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.audioSentPath, WhatsAppBusinessMediaPaths.audioPath, WhatsAppBusinessMediaPaths.audioPrivatePath, new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"), SentAudioUris.uri, ReceivedAudioUris.uri,  KeptAudioUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));
        // GBWhatsApp folders reuse the ordinary audio URIs and count key, so their files are not
        // kept apart from the stock app's files in storage.
        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.audioSentDir, GbWhatsAppPaths.audioDir, GbWhatsAppPaths.audioPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"), SentAudioUris.uri, ReceivedAudioUris.uri,  KeptAudioUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));
        Logger.logDebug(this.tag, "added Audio to media scan request");
    }


    /**
     * Database tasks take only a folder and the flag, with no filter or URIs. How the files are
     * selected and where they are recorded is decided inside DatabaseScanningRunnable. The five
     * folder layouts follow the same order as the media categories.
     */
    private void addDatabaseRunnables(List<Runnable> tasks, boolean updateNewFilesFlag)
    {
        tasks.add(new DatabaseScanningRunnable(this.context, WhatsAppLegacyPaths.databasesDir, updateNewFilesFlag));
        tasks.add(new DatabaseScanningRunnable(this.context, WhatsAppScopedPaths.databasesDir, updateNewFilesFlag));
        tasks.add(new DatabaseScanningRunnable(this.context, WhatsAppBusinessLegacyPaths.databasesPath, updateNewFilesFlag));
        tasks.add(new DatabaseScanningRunnable(this.context, WhatsAppBusinessMediaPaths.databasesPath, updateNewFilesFlag));
        tasks.add(new DatabaseScanningRunnable(this.context, GbWhatsAppPaths.databasesDir, updateNewFilesFlag));
    }


    /**
     * Unlike the other media categories, documents use no extension pattern, so every file type in
     * these folders is a candidate. NonNoMediaFileFilter is used in place of a RegexFileFilter.
     */
    private void addDocumentRunnables(List<Runnable> tasks, boolean updateNewFilesFlag)
    {
        // A new filter object is made for each of the five tasks instead of sharing one, so the
        // tasks hold no filter state in common.
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.documentsSentDir, WhatsAppLegacyPaths.documentsDir, WhatsAppLegacyPaths.documentsPrivateDir, new MediaScanningRunnable.NonNoMediaFileFilter(), SentDocumentsUris.uri, ReceivedDocumentsUris.uri, KeptDocumentsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.documentsSentDir, WhatsAppScopedPaths.documentsDir, WhatsAppScopedPaths.documentsPrivateDir, new MediaScanningRunnable.NonNoMediaFileFilter(), SentDocumentsUris.uri, ReceivedDocumentsUris.uri, KeptDocumentsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.documentsSentPath, WhatsAppBusinessLegacyPaths.documentsPath, WhatsAppBusinessLegacyPaths.documentsPrivatePath, new MediaScanningRunnable.NonNoMediaFileFilter(), SentDocumentsUris.uri, ReceivedDocumentsUris.uri,  KeptDocumentsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.documentsSentPath, WhatsAppBusinessMediaPaths.documentsPath, WhatsAppBusinessMediaPaths.documentsPrivatePath, new MediaScanningRunnable.NonNoMediaFileFilter(), SentDocumentsUris.uri, ReceivedDocumentsUris.uri,  KeptDocumentsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.documentsSentDir, GbWhatsAppPaths.documentsDir, GbWhatsAppPaths.documentsPrivateDir, new MediaScanningRunnable.NonNoMediaFileFilter(), SentDocumentsUris.uri, ReceivedDocumentsUris.uri,  KeptDocumentsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));
        Logger.logDebug(this.tag, "added Documents to media scan request");
    }


    /**
     * The gif pattern also accepts .mp4, because these folders can hold animated clips stored as
     * video. A clip.mp4 here is counted as a gif while the same name in a video folder counts as a
     * video; the folders differ, so one file is not recorded in both categories.
     */
    private void addGifRunnables(List<Runnable> tasks, boolean updateNewFilesFlag)
    {
        // The regular expression is built for each task, and the five gif tasks all write to the
        // same sent, received and kept gif URIs and the same gif total key.
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.gifsSentDir, WhatsAppLegacyPaths.gifsDir, WhatsAppLegacyPaths.gifsPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"), SentGifsUris.uri, ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.gifsSentDir, WhatsAppScopedPaths.gifsDir, WhatsAppScopedPaths.gifsPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"), SentGifsUris.uri, ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.animatedGifsSentPath, WhatsAppBusinessLegacyPaths.animatedGifsPath, WhatsAppBusinessLegacyPaths.animatedGifsPrivatePath, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"), SentGifsUris.uri, ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.animatedGifsSentPath, WhatsAppBusinessMediaPaths.animatedGifsPath, WhatsAppBusinessMediaPaths.animatedGifsPrivatePath, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"), SentGifsUris.uri, ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.gifsSentDir, GbWhatsAppPaths.gifsDir, GbWhatsAppPaths.gifsPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"), SentGifsUris.uri, ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));
        Logger.logDebug(this.tag, "added Gifs to media scan request");
    }


    /**
     * Images accept .jpg, .jpeg, .png, .bmp and .webp. As in the other categories, the pattern is
     * written in lowercase, and whether a name like PHOTO.JPG matches depends on how
     * RegexFileFilter applies it.
     */
    private void addImageRunnables(List<Runnable> tasks, boolean updateNewFilesFlag)
    {
        // The sent, main and private folder order must line up with the sent, received and kept
        // URI order that follows. Swapping either group would record files under the wrong status.
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.imagesSentDir, WhatsAppLegacyPaths.imagesDir, WhatsAppLegacyPaths.imagesPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"), SentImagesUris.uri, ReceivedImagesUris.uri,  KeptImagesUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.imagesSentDir, WhatsAppScopedPaths.imagesDir, WhatsAppScopedPaths.imagesPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"), SentImagesUris.uri, ReceivedImagesUris.uri,  KeptImagesUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.imagesSentPath, WhatsAppBusinessLegacyPaths.imagesPath, WhatsAppBusinessLegacyPaths.imagesPrivatePath, new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"), SentImagesUris.uri, ReceivedImagesUris.uri,  KeptImagesUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.imagesSentPath, WhatsAppBusinessMediaPaths.imagesPath, WhatsAppBusinessMediaPaths.imagesPrivatePath, new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"), SentImagesUris.uri, ReceivedImagesUris.uri,  KeptImagesUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.imagesSentDir, GbWhatsAppPaths.imagesDir, GbWhatsAppPaths.imagesPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"), SentImagesUris.uri, ReceivedImagesUris.uri,  KeptImagesUri.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));
        Logger.logDebug(this.tag, "added Images to media scan request");
    }


    /**
     * Videos accept .mp4, .3gp, .mkv and .webm, and their count goes to the total_videos_files
     * key. That key has a plural form, unlike the image, gif, audio and document keys, so anything
     * that reads it must use this exact spelling.
     */
    private void addVideoRunnables(List<Runnable> tasks, boolean updateNewFilesFlag)
    {
        // The kept video URI comes from KeptVideosUris, while the other categories use singular
        // Kept...Uri classes. The name must stay as written for the import to resolve.
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.videoSentDir, WhatsAppLegacyPaths.videoDir, WhatsAppLegacyPaths.videoPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"), SentVideosUris.uri, ReceivedVideosUris.uri,  KeptVideosUris.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.videoSentDir, WhatsAppScopedPaths.videoDir, WhatsAppScopedPaths.videoPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"), SentVideosUris.uri, ReceivedVideosUris.uri,  KeptVideosUris.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.videoSentPath, WhatsAppBusinessLegacyPaths.videoPath, WhatsAppBusinessLegacyPaths.videoPrivatePath, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"), SentVideosUris.uri, ReceivedVideosUris.uri,  KeptVideosUris.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.videoSentPath, WhatsAppBusinessMediaPaths.videoPath, WhatsAppBusinessMediaPaths.videoPrivatePath, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"), SentVideosUris.uri, ReceivedVideosUris.uri,  KeptVideosUris.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));
        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.videoSentDir, GbWhatsAppPaths.videoDir, GbWhatsAppPaths.videoPrivateDir, new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"), SentVideosUris.uri, ReceivedVideosUris.uri,  KeptVideosUris.uri, updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));
        Logger.logDebug(this.tag, "added Videos to media scan request");
    }


    /**
     * Voice notes get their own runnable type that takes only a folder and the flag, like
     * databases. They are added last, so during a run they are scanned after every other enabled
     * category.
     */
    private void addVoiceNoteRunnables(List<Runnable> tasks, boolean updateNewFilesFlag)
    {
        // The voice note tasks get the worker's own context field instead of
        // getApplicationContext(), in the same way as the database tasks.
        tasks.add(new VoiceNoteScanningRunnable(this.context, WhatsAppLegacyPaths.voiceNotesDir, updateNewFilesFlag));
        tasks.add(new VoiceNoteScanningRunnable(this.context, WhatsAppScopedPaths.voiceNotesDir, updateNewFilesFlag));
        tasks.add(new VoiceNoteScanningRunnable(this.context, WhatsAppBusinessLegacyPaths.voiceNotesPath, updateNewFilesFlag));
        tasks.add(new VoiceNoteScanningRunnable(this.context, WhatsAppBusinessMediaPaths.voiceNotesPath, updateNewFilesFlag));
        tasks.add(new VoiceNoteScanningRunnable(this.context, GbWhatsAppPaths.voiceNotesDir, updateNewFilesFlag));
    }
}
