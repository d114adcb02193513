/*
 * Checks that a cleaning run without the storage write permission posts the permission notice and
 * deletes nothing. The record helper creates real files with an old modification time and adds
 * them to their record tables. The test stamps the cleaning cutoff at the current time, which is
 * later than both files. It then runs every cleaning intent through the service and checks the
 * notice text and that each file and its record remain.
 */
package dev.mark.timelycleaner.cleaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.Records;
import dev.mark.timelycleaner.StartedServices;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.database.SentImagesUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** Cleaning all now: its error path; the cleaning itself is in ui.media.MediaActionsTest, the scheduled run in ScheduledCleaningTest. */
@RunWith(RobolectricTestRunner.class)
public class MediaCleaningServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = TestHost.storage();

    /**
     * Creates the file and its parent folders under the test storage, then records it in the given
     * table. The assertion fails if the file already exists, so each path may be used once per
     * test.
     */
    private File record(Uri table, String path) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // 1000 ms after the epoch, long before any cutoff taken from the current clock.
        file.setLastModified(1000L);
        Records.add(table, file);
        return file;
    }

    @Test
    public void withoutStoragePermissionPostsThePermissionNoticeAndDeletesNothing() throws IOException {
        File image = record(SentImagesUris.uri, "WhatsApp/Media/WhatsApp Images/Sent/a.jpg");
        File video = record(ReceivedVideosUris.uri, "WhatsApp/Media/WhatsApp Video/b.mp4");
        // The cutoff is the current time, so both files were modified before it and their age is
        // no reason for them to stay.
        app.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE)
                .edit().putLong("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                        System.currentTimeMillis()).commit();

        // Every intent the builder makes is run, so no category's cleaning is left out of the
        // check.
        StartedServices.run(MediaCleaningService.class, new MediaCleaningIntentBuilder(app).buildCleaningIntents())
                .destroy();

        // The permission notice is read back under id 4.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4);
        assertEquals(app.getString(R.string.storage_permission_needed_for_cleaning_notification_content_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The file must still exist on disk and its path must still be listed in its table; either
        // alone would not prove that nothing was cleaned.
        assertTrue(image.exists() && Records.paths(SentImagesUris.uri).contains(image.getPath()));
        assertTrue(video.exists() && Records.paths(ReceivedVideosUris.uri).contains(video.getPath()));
    }
}
