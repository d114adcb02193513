package dev.mark.timelycleaner.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.WorkManagerImpl;

import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.database.CreatedDatabasesUri;
import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.KeptVoiceNotesUris;
import dev.mark.timelycleaner.database.ReceivedAudioUris;
import dev.mark.timelycleaner.database.ReceivedDocumentsUris;
import dev.mark.timelycleaner.database.ReceivedGifsUris;
import dev.mark.timelycleaner.database.ReceivedImagesUris;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;
import dev.mark.timelycleaner.database.SentAudioUris;
import dev.mark.timelycleaner.database.SentGifsUris;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.database.SentVideosUris;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;
import dev.mark.timelycleaner.utilities.GbWhatsAppPaths;
import dev.mark.timelycleaner.utilities.WhatsAppBusinessLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppBusinessMediaPaths;
import dev.mark.timelycleaner.utilities.WhatsAppLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppScopedPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MediaIndexingTest {
    private static final String PREFS = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
    private static final String CATEGORY_KEY = "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestHost.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The path classes fix the storage root when they load (under Robolectric, the root of
        // the test that loaded them), so every test shares it: start from empty app folders.
        for (String databases : new String[]{WhatsAppLegacyPaths.databasesDir, WhatsAppScopedPaths.databasesDir,
              WhatsAppBusinessLegacyPaths.databasesPath, WhatsAppBusinessMediaPaths.databasesPath, GbWhatsAppPaths.databasesDir}) {
            delete(new File(databases).getParentFile());
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** A new file in the folder the app reads, which must end with the given layout. */
    private static String file(String appFolder, String layout, String name) throws Exception {
        assertTrue(appFolder, appFolder.endsWith(layout));
        File file = new File(appFolder, name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file.getAbsolutePath();
    }

    private List<String> paths(Uri uri) {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{"file_path"}, null, null, "file_path")) {
            while (cursor.moveToNext()) paths.add(cursor.getString(0));
        }
        return paths;
    }

    private void insert(Uri uri, String path) {
        ContentValues values = new ContentValues();
        values.put("file_path", path);
        values.put("parent_directory", new File(path).getParent());
        values.put("file_last_modified_time", 1L);
        app.getContentResolver().insert(uri, values);
    }

    private void scheduleUpdates() {
        app.sendBroadcast(new Intent(app, ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    private UUID enqueued(Class<?> worker) throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
        return works.get(0).getId();
    }

    /** Waits up to 30 s; the checks that follow tell what is missing. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** What the system job service does when the periodic work's job comes due. */
    private void runJob(UUID id) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        AtomicBoolean done = new AtomicBoolean();
        ExecutionListener listener = (workSpecId, needsReschedule) -> done.compareAndSet(false, workSpecId.equals(id.toString()));
        workManager.getProcessor().addExecutionListener(listener);
        workManager.startWork(id.toString());
        waitFor(done::get);
        workManager.getProcessor().removeExecutionListener(listener);
    }

    /** A periodic work runs once a period, so further runs of a worker go through one-time work. */
    private WorkInfo.State run(Class<? extends ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        WorkManager.getInstance(app).enqueue(request);
        waitFor(() -> WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished());
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void receiverEnqueuesWorkersThatIndexTheMediaFoldersAndDropVanishedFiles() throws Exception {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
              .putBoolean(CATEGORY_KEY + "databases_cleaning_enabled", true).apply();
        String sentImage = file(WhatsAppLegacyPaths.imagesSentDir, "/WhatsApp/Media/WhatsApp Images/Sent", "IMG-1.jpg");
        String receivedImage = file(WhatsAppLegacyPaths.imagesDir, "/WhatsApp/Media/WhatsApp Images", "IMG-2.jpg");
        String sentAudio = file(WhatsAppScopedPaths.audioSentDir, "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Audio/Sent", "AUD-1.mp3");
        String receivedGif = file(WhatsAppScopedPaths.gifsDir, "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Animated Gifs", "GIF-1.mp4");
        String sentVideo = file(WhatsAppBusinessMediaPaths.videoSentPath, "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Video/Sent", "VID-1.mp4");
        String privateVideo = file(WhatsAppBusinessMediaPaths.videoPrivatePath, "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Video/Private", "VID-2.mp4");
        String document = file(WhatsAppBusinessLegacyPaths.documentsPath, "/WhatsApp Business/Media/WhatsApp Business Documents", "DOC-1.pdf");
        String voiceNote1 = file(GbWhatsAppPaths.voiceNotesDir, "/GBWhatsApp/Media/GBWhatsApp Voice Notes", "202401/PTT-1.opus");
        String voiceNote2 = file(GbWhatsAppPaths.voiceNotesDir, "/GBWhatsApp/Media/GBWhatsApp Voice Notes", "202402/PTT-2.opus");
        String oldBackup = file(GbWhatsAppPaths.databasesDir, "/GBWhatsApp/Databases", "msgstore-2024-01-01.1.db.crypt14");
        String newestBackup = file(GbWhatsAppPaths.databasesDir, "/GBWhatsApp/Databases", "msgstore.db.crypt14");
        new File(oldBackup).setLastModified(1_000_000L);
        new File(newestBackup).setLastModified(2_000_000L);

        scheduleUpdates();
        UUID additions = enqueued(MediaDatabaseAdditionsWorker.class);
        UUID deletions = enqueued(MediaDatabaseDeletionsWorker.class);
        runJob(additions);

        assertEquals(Arrays.asList(sentImage), paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(receivedImage), paths(ReceivedImagesUris.uri));
        assertEquals(Arrays.asList(sentAudio), paths(SentAudioUris.uri));
        assertEquals(Arrays.asList(receivedGif), paths(ReceivedGifsUris.uri));
        assertEquals(Arrays.asList(sentVideo), paths(SentVideosUris.uri));
        assertEquals(Arrays.asList(privateVideo), paths(ReceivedVideosUris.uri));
        assertEquals(Arrays.asList(document), paths(ReceivedDocumentsUris.uri));
        assertEquals(Arrays.asList(voiceNote1, voiceNote2), paths(SentAndReceivedVoiceNotesUris.uri));
        assertEquals(Arrays.asList(oldBackup), paths(CreatedDatabasesUri.uri));

        assertTrue(new File(receivedImage).delete());
        assertTrue(new File(voiceNote1).delete());
        assertTrue(new File(oldBackup).delete());
        runJob(deletions);

        assertEquals(Arrays.asList(sentImage), paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(), paths(ReceivedImagesUris.uri));
        assertEquals(Arrays.asList(voiceNote2), paths(SentAndReceivedVoiceNotesUris.uri));
        assertEquals(Arrays.asList(), paths(CreatedDatabasesUri.uri));
        assertEquals(Arrays.asList(privateVideo), paths(ReceivedVideosUris.uri));
        assertEquals(Arrays.asList(document), paths(ReceivedDocumentsUris.uri));
    }

    @Test
    public void additionsSkipKeptPathsWrongExtensionsAndIndexedFiles() throws Exception {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
              .putBoolean(CATEGORY_KEY + "databases_cleaning_enabled", true).apply();
        String images = "/WhatsApp/Media/WhatsApp Images";
        String image = file(WhatsAppLegacyPaths.imagesDir, images, "IMG-1.jpeg");
        String keptImage = file(WhatsAppLegacyPaths.imagesDir, images, "IMG-2.jpg");
        insert(KeptImagesUri.uri, keptImage);
        file(WhatsAppLegacyPaths.imagesDir, images, "notes.txt");
        file(WhatsAppLegacyPaths.imagesSentDir, images + "/Sent", "VID-1.mp4");
        String indexedImage = file(WhatsAppLegacyPaths.imagesDir, images, "IMG-3.webp");
        insert(ReceivedImagesUris.uri, indexedImage);
        String documents = "/WhatsApp/Media/WhatsApp Documents";
        String document = file(WhatsAppLegacyPaths.documentsDir, documents, "report.xyz");
        file(WhatsAppLegacyPaths.documentsDir, documents, ".nomedia");
        String voiceNotes = "/WhatsApp/Media/WhatsApp Voice Notes";
        String voiceNote = file(WhatsAppLegacyPaths.voiceNotesDir, voiceNotes, "202401/PTT-1.opus");
        String keptVoiceNote = file(WhatsAppLegacyPaths.voiceNotesDir, voiceNotes, "202401/PTT-2.opus");
        insert(KeptVoiceNotesUris.uri, keptVoiceNote);
        file(WhatsAppLegacyPaths.voiceNotesDir, voiceNotes, "PTT-3.opus");
        file(WhatsAppLegacyPaths.voiceNotesDir, voiceNotes, "202401/PTT-4.m4a");
        String databases = "/WhatsApp/Databases";
        String oldBackup = file(WhatsAppLegacyPaths.databasesDir, databases, "msgstore-1.db.crypt12");
        String newestBackup = file(WhatsAppLegacyPaths.databasesDir, databases, "msgstore.db.crypt12");
        file(WhatsAppLegacyPaths.databasesDir, databases, "msgstore-0.db.crypt8");
        new File(oldBackup).setLastModified(1_000_000L);
        new File(newestBackup).setLastModified(2_000_000L);

        assertEquals(WorkInfo.State.SUCCEEDED, run(MediaDatabaseAdditionsWorker.class));

        assertEquals(Arrays.asList(image, indexedImage), paths(ReceivedImagesUris.uri));
        assertEquals(Arrays.asList(), paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(document), paths(ReceivedDocumentsUris.uri));
        assertEquals(Arrays.asList(voiceNote), paths(SentAndReceivedVoiceNotesUris.uri));
        assertEquals(Arrays.asList(oldBackup), paths(CreatedDatabasesUri.uri));
    }

    @Test
    public void categorySettingsAndStoragePermissionGateBothWorkers() throws Exception {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
              .putBoolean(CATEGORY_KEY + "video_cleaning_enabled", false)
              .putBoolean(CATEGORY_KEY + "received_media_cleaning_enabled", false).apply();
        String sentImage = file(WhatsAppScopedPaths.imagesSentDir, "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Images/Sent", "IMG-1.jpg");
        file(WhatsAppScopedPaths.imagesDir, "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Images", "IMG-2.jpg");
        file(WhatsAppScopedPaths.videoSentDir, "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Video/Sent", "VID-1.mp4");
        file(WhatsAppScopedPaths.databasesDir, "/Android/Media/com.whatsapp/WhatsApp/Databases", "msgstore-1.db.crypt14");
        file(WhatsAppScopedPaths.databasesDir, "/Android/Media/com.whatsapp/WhatsApp/Databases", "msgstore-2.db.crypt14");
        String goneVideo = WhatsAppScopedPaths.videoDir + "/VID-0.mp4";
        insert(ReceivedVideosUris.uri, goneVideo);

        run(MediaDatabaseAdditionsWorker.class);
        run(MediaDatabaseDeletionsWorker.class);

        // Sent only, no videos, and databases are off unless switched on.
        assertEquals(Arrays.asList(sentImage), paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(), paths(ReceivedImagesUris.uri));
        assertEquals(Arrays.asList(), paths(SentVideosUris.uri));
        assertEquals(Arrays.asList(goneVideo), paths(ReceivedVideosUris.uri));
        assertEquals(Arrays.asList(), paths(CreatedDatabasesUri.uri));

        // Without the storage permission neither worker touches the records.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        file(WhatsAppScopedPaths.gifsDir, "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Animated Gifs", "GIF-1.gif");
        assertTrue(new File(sentImage).delete());
        assertEquals(WorkInfo.State.FAILED, run(MediaDatabaseAdditionsWorker.class));
        assertEquals(WorkInfo.State.FAILED, run(MediaDatabaseDeletionsWorker.class));

        assertEquals(Arrays.asList(sentImage), paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(), paths(SentGifsUris.uri));
        assertEquals(Arrays.asList(), paths(ReceivedGifsUris.uri));
    }

    @Test
    public void mainScreenStartIndexesTheMediaFoldersAndRaisesNewFileFlags() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", false).apply();
        String sentImage = file(WhatsAppLegacyPaths.imagesSentDir, "/WhatsApp/Media/WhatsApp Images/Sent", "IMG-1.jpg");
        String video = file(WhatsAppBusinessLegacyPaths.videoPath, "/WhatsApp Business/Media/WhatsApp Business Video", "VID-1.mp4");
        String sentGif = file(GbWhatsAppPaths.gifsSentDir, "/GBWhatsApp/Media/GBWhatsApp Animated Gifs/Sent", "GIF-1.gif");
        String voiceNote = file(WhatsAppScopedPaths.voiceNotesDir, "/Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes", "202401/PTT-1.opus");
        // Audio found (one file) is not more than the two kept audio files, so audio is not flagged.
        String audio = file(WhatsAppBusinessMediaPaths.audioPath, "/Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Audio", "AUD-1.mp3");
        insert(KeptAudioUri.uri, "/kept/AUD-2.mp3");
        insert(KeptAudioUri.uri, "/kept/AUD-3.mp3");
        String flag = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_";
        List<Object> expected = Arrays.asList(Arrays.asList(sentImage), Arrays.asList(video), Arrays.asList(sentGif),
              Arrays.asList(voiceNote), Arrays.asList(audio), true, true, true, false, false);
        Callable<List<Object>> indexed = () -> Arrays.asList(paths(SentImagesUris.uri), paths(ReceivedVideosUris.uri),
              paths(SentGifsUris.uri), paths(SentAndReceivedVoiceNotesUris.uri), paths(ReceivedAudioUris.uri),
              preferences.getBoolean(flag + "video_files_added", false), preferences.getBoolean(flag + "gif_files_added", false),
              preferences.getBoolean("dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added", false),
              preferences.getBoolean(flag + "audio_files_added", true), preferences.getBoolean(flag + "document_files_added", true));

        ActivityController<ViewMediaActivity> screen = Robolectric.buildActivity(ViewMediaActivity.class).setup();
        waitFor(() -> indexed.call().equals(expected));
        screen.pause().stop().destroy();

        assertEquals(expected, indexed.call());
    }
}
