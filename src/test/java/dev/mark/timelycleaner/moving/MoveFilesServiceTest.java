/*
 * Checks one failure path of MoveFilesService: a destination folder tree that is saved in
 * preferences but has no access grant. Empty files are created and registered with Records, a
 * saved audio destination is written to preferences, and StartedServices runs the service over two
 * intents built by MoveFilesIntentHelper, one moving the whole audio category and one moving a
 * single video to the same tree, before destroying it. The test expects an empty destination, both
 * sources and their records untouched, the saved audio folder dropped, and notification 7 but not
 * 9.
 */
package dev.mark.timelycleaner.moving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import dev.mark.timelycleaner.DeviceDocuments;
import dev.mark.timelycleaner.Records;
import dev.mark.timelycleaner.StartedServices;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.utilities.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The move's error path; the moves themselves are in ui.media.MediaActionsTest and
 * cleaning.ScheduledCleaningTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MoveFilesServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = TestHost.storage();

    private File record(Uri list, String path) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        // Asserting true means a file left over from an earlier step fails the test instead of
        // passing as new.
        assertTrue(file.createNewFile());
        Records.add(list, file);
        return file;
    }

    @Test
    public void aFolderWithoutAGrantMovesNothingAndIsForgotten() throws Exception {
        // Storage writing is granted so that the missing folder grant is the only thing stopping
        // the move.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = DeviceDocuments.install();
        // No persisted grant is taken for this tree, which is the case under test.
        Uri tree = DeviceDocuments.tree("primary:Archive");
        File audio = record(KeptAudioUri.uri, "WhatsApp/Media/WhatsApp Audio/AUD-1.mp3");
        File video = record(ReceivedVideosUris.uri, "WhatsApp/Media/WhatsApp Video/VID-1.mp4");
        String settings = "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.";
        app.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE)
              .edit().putString(settings + "move_audio_to", tree.toString())
              .putString(settings + "moved_audio_directory_name", "Archive").commit();
        MoveFilesIntentHelper helper = new MoveFilesIntentHelper(app);

        // Both intents go through a single service run: the category intent reads the saved audio
        // folder, while the files intent names the tree directly; destroy() ends the service once
        // both are handled.
        StartedServices.run(MoveFilesService.class, Arrays.asList(helper.createMoveCategoryIntent(MediaType.AUDIO),
              helper.createMoveFilesIntent(MediaType.VIDEOS, new String[]{video.getAbsolutePath()},
                    ReceivedVideosUris.uri, tree))).destroy();

        assertEquals(0, folder.list().length);
        assertTrue(audio.exists() && video.exists());
        // Records still list each file once at its original path, so a failed move changes neither
        // the disk nor the lists.
        assertEquals(Arrays.asList(audio.getPath()), Records.paths(KeptAudioUri.uri));
        assertEquals(Arrays.asList(video.getPath()), Records.paths(ReceivedVideosUris.uri));
        // The saved audio folder is forgotten, so a new folder has to be chosen before audio can
        // move again.
        assertFalse(helper.hasFolderForCategory(MediaType.AUDIO));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 is expected and 9 is not; what each one says is decided by the service.
        assertNotNull(shadowOf(manager).getNotification(7));
        assertNull(shadowOf(manager).getNotification(9));
    }
}
