/*
 * Tests the indexing workers that fill the record tables from the media folders and drop records
 * of files that are gone. Files are created under the test storage. The workers run either as the
 * periodic work the schedule receiver enqueues, started by runJob as the system would start it, or
 * as separate one-time work through run. Records.paths reads back what each table holds. Category
 * settings and the storage permission decide what the workers touch; without the permission both
 * end FAILED and leave the tables unchanged.
 */
package dev.mark.timelycleaner.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.WorkManagerImpl;

import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.Records;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.database.CreatedDatabasesUri;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.KeptVoiceNotesUris;
import dev.mark.timelycleaner.database.ReceivedDocumentsUris;
import dev.mark.timelycleaner.database.ReceivedGifsUris;
import dev.mark.timelycleaner.database.ReceivedImagesUris;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;
import dev.mark.timelycleaner.database.SentGifsUris;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.database.SentVideosUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Background indexing and the scan's rules; the scan through the main screen is in ui.media.MediaListsTest. */
@RunWith(RobolectricTestRunner.class)
public class MediaIndexingTest {
    private static final String PREFS = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
    private static final String CATEGORY_KEY = "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp after TestHost.start, so it is read only once the test host is running.
     */
    private File storage;

    @Before
    public void setUp() {
        TestHost.start();
        storage = TestHost.storage();
        // Granted for every test; the last test denies it partway through.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A new file at the path on the storage. */
    private String file(String path) throws Exception {
        // Returns the absolute path, the same form Records.paths lists, so the two can be compared
        // directly.
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file.getAbsolutePath();
    }

    private void scheduleUpdates() {
        app.sendBroadcast(new Intent(app, ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.class));
        // Idling the main looper lets the receiver run before the tests query the enqueued work.
        ShadowLooper.idleMainLooper();
    }

    private UUID enqueued(Class<?> worker) throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
        // Exactly one work per worker, still ENQUEUED; receiving the schedule broadcast twice must
        // not add a second.
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
        return works.get(0).getId();
    }

    /** What the system job service does when the periodic work's job comes due. */
    private void runJob(UUID id) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        AtomicBoolean done = new AtomicBoolean();
        // compareAndSet(false, ...) sets true only for the matching id, and once true it stays
        // true, so a later call for another work cannot clear it.
        ExecutionListener listener = (workSpecId, needsReschedule) -> done.compareAndSet(false, workSpecId.equals(id.toString()));
        // The listener is added before startWork, so a quick finish is not missed.
        workManager.getProcessor().addExecutionListener(listener);
        workManager.startWork(id.toString());
        Await.until(done::get);
        // Removed afterwards, so it does not stay attached while later work runs.
        workManager.getProcessor().removeExecutionListener(listener);
    }

    /** A periodic work runs once a period, so further runs of a worker go through one-time work. */
    private WorkInfo.State run(Class<? extends ListenableWorker> worker) throws Exception {
        // A fresh request is made each call, so each run has its own id. The state is polled until
        // finished and then returned as SUCCEEDED or FAILED.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        WorkManager.getInstance(app).enqueue(request);
        Await.until(() -> WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished());
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void receiverEnqueuesWorkersThatIndexTheMediaFoldersAndDropVanishedFiles() throws Exception {
        // Databases are switched on here because they are off unless enabled.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
              .putBoolean(CATEGORY_KEY + "databases_cleaning_enabled", true).apply();
        String sentImage = file("WhatsApp/Media/WhatsApp Images/Sent/IMG-1.jpg");
        String receivedImage = file("WhatsApp/Media/WhatsApp Images/IMG-2.jpg");
        String voiceNote1 = file("WhatsApp/Media/WhatsApp Voice Notes/202401/PTT-1.opus");
        String voiceNote2 = file("WhatsApp/Media/WhatsApp Voice Notes/202402/PTT-2.opus");
        String oldBackup = file("WhatsApp/Databases/msgstore-2024-01-01.1.db.crypt14");
        String newestBackup = file("WhatsApp/Databases/msgstore.db.crypt14");
        // The older backup gets the earlier time, 1 000 000 ms against 2 000 000 ms; only the
        // older one is expected in the table, while the newest stays out.
        new File(oldBackup).setLastModified(1_000_000L);
        new File(newestBackup).setLastModified(2_000_000L);

        scheduleUpdates();
        // A second receipt, as on the next boot, leaves one pair.
        scheduleUpdates();
        // Both workers must be enqueued before either job is started.
        UUID additions = enqueued(MediaDatabaseAdditionsWorker.class);
        UUID deletions = enqueued(MediaDatabaseDeletionsWorker.class);
        // Only the additions job runs here; the deletions job runs after the files are removed.
        runJob(additions);

        assertEquals(Arrays.asList(sentImage), Records.paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(receivedImage), Records.paths(ReceivedImagesUris.uri));
        // Voice notes from different month folders land in the same table, in the order shown.
        assertEquals(Arrays.asList(voiceNote1, voiceNote2), Records.paths(SentAndReceivedVoiceNotesUris.uri));
        assertEquals(Arrays.asList(oldBackup), Records.paths(CreatedDatabasesUri.uri));

        // Three files from different tables are removed from disk before the deletions job, so
        // each table shows whether its vanished record was dropped.
        assertTrue(new File(receivedImage).delete());
        assertTrue(new File(voiceNote1).delete());
        assertTrue(new File(oldBackup).delete());
        runJob(deletions);

        assertEquals(Arrays.asList(sentImage), Records.paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(), Records.paths(ReceivedImagesUris.uri));
        assertEquals(Arrays.asList(voiceNote2), Records.paths(SentAndReceivedVoiceNotesUris.uri));
        assertEquals(Arrays.asList(), Records.paths(CreatedDatabasesUri.uri));
    }

    @Test
    public void additionsSkipKeptPathsWrongExtensionsAndIndexedFiles() throws Exception {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
              .putBoolean(CATEGORY_KEY + "databases_cleaning_enabled", true).apply();
        // A .jpeg in the received folder is indexed, while the .jpg beside it is already in the
        // kept table and must be skipped.
        String image = file("WhatsApp/Media/WhatsApp Images/IMG-1.jpeg");
        String keptImage = file("WhatsApp/Media/WhatsApp Images/IMG-2.jpg");
        Records.add(KeptImagesUri.uri, new File(keptImage));
        // Neither the .txt nor the video inside Images/Sent appears in any image table checked
        // below.
        file("WhatsApp/Media/WhatsApp Images/notes.txt");
        file("WhatsApp/Media/WhatsApp Images/Sent/VID-1.mp4");
        String indexedImage = file("WhatsApp/Media/WhatsApp Images/IMG-3.webp");
        Records.add(ReceivedImagesUris.uri, new File(indexedImage));
        // An unfamiliar extension is still indexed as a document, while the .nomedia file next to
        // it is not.
        String document = file("WhatsApp/Media/WhatsApp Documents/report.xyz");
        file("WhatsApp/Media/WhatsApp Documents/.nomedia");
        String voiceNote = file("WhatsApp/Media/WhatsApp Voice Notes/202401/PTT-1.opus");
        String keptVoiceNote = file("WhatsApp/Media/WhatsApp Voice Notes/202401/PTT-2.opus");
        Records.add(KeptVoiceNotesUris.uri, new File(keptVoiceNote));
        // A voice note outside a month folder, and an .m4a inside one, are both left out.
        file("WhatsApp/Media/WhatsApp Voice Notes/PTT-3.opus");
        file("WhatsApp/Media/WhatsApp Voice Notes/202401/PTT-4.m4a");
        String oldBackup = file("WhatsApp/Databases/msgstore-1.db.crypt12");
        String newestBackup = file("WhatsApp/Databases/msgstore.db.crypt12");
        // The .crypt8 backup is left out. Of the two .crypt12 backups, only the older one is
        // expected.
        file("WhatsApp/Databases/msgstore-0.db.crypt8");
        new File(oldBackup).setLastModified(1_000_000L);
        new File(newestBackup).setLastModified(2_000_000L);

        assertEquals(WorkInfo.State.SUCCEEDED, run(MediaDatabaseAdditionsWorker.class));

        // The image already recorded appears once, showing that additions do not duplicate indexed
        // files.
        assertEquals(Arrays.asList(image, indexedImage), Records.paths(ReceivedImagesUris.uri));
        assertEquals(Arrays.asList(), Records.paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(document), Records.paths(ReceivedDocumentsUris.uri));
        assertEquals(Arrays.asList(voiceNote), Records.paths(SentAndReceivedVoiceNotesUris.uri));
        assertEquals(Arrays.asList(oldBackup), Records.paths(CreatedDatabasesUri.uri));
    }

    @Test
    public void categorySettingsAndStoragePermissionGateBothWorkers() throws Exception {
        // Turning off videos and received media leaves only sent images among the files created
        // below.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
              .putBoolean(CATEGORY_KEY + "video_cleaning_enabled", false)
              .putBoolean(CATEGORY_KEY + "received_media_cleaning_enabled", false).apply();
        String sentImage = file("WhatsApp/Media/WhatsApp Images/Sent/IMG-1.jpg");
        file("WhatsApp/Media/WhatsApp Images/IMG-2.jpg");
        file("WhatsApp/Media/WhatsApp Video/Sent/VID-1.mp4");
        file("WhatsApp/Databases/msgstore-1.db.crypt14");
        file("WhatsApp/Databases/msgstore-2.db.crypt14");
        // This video is recorded but never created, so only the deletions worker could remove its
        // record.
        String goneVideo = new File(storage, "WhatsApp/Media/WhatsApp Video/VID-0.mp4").getAbsolutePath();
        Records.add(ReceivedVideosUris.uri, new File(goneVideo));

        run(MediaDatabaseAdditionsWorker.class);
        run(MediaDatabaseDeletionsWorker.class);

        // Sent only, no videos, and databases are off unless switched on.
        assertEquals(Arrays.asList(sentImage), Records.paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(), Records.paths(ReceivedImagesUris.uri));
        assertEquals(Arrays.asList(), Records.paths(SentVideosUris.uri));
        // The missing video's record stays, because its category is off and deletions leave that
        // table alone.
        assertEquals(Arrays.asList(goneVideo), Records.paths(ReceivedVideosUris.uri));
        assertEquals(Arrays.asList(), Records.paths(CreatedDatabasesUri.uri));

        // Without the storage permission neither worker touches the records.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new gif and a deleted sent image give each worker something to change if it ran
        // without the permission.
        file("WhatsApp/Media/WhatsApp Animated Gifs/GIF-1.gif");
        assertTrue(new File(sentImage).delete());
        assertEquals(WorkInfo.State.FAILED, run(MediaDatabaseAdditionsWorker.class));
        assertEquals(WorkInfo.State.FAILED, run(MediaDatabaseDeletionsWorker.class));

        // The sent image's record remains even though its file is gone, and no gif was indexed.
        assertEquals(Arrays.asList(sentImage), Records.paths(SentImagesUris.uri));
        assertEquals(Arrays.asList(), Records.paths(SentGifsUris.uri));
        assertEquals(Arrays.asList(), Records.paths(ReceivedGifsUris.uri));
    }
}
