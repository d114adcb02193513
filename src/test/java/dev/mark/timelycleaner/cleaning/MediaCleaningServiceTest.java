package dev.mark.timelycleaner.cleaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.ReceivedDocumentsUris;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;
import dev.mark.timelycleaner.database.SentDocumentsUris;
import dev.mark.timelycleaner.database.SentImagesUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaCleaningServiceTest {
    private static final String CUTOFF =
            "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";
    private static final String DAILY_POSTED =
            "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle";
    private static final String NEW_IMAGES =
            "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(
            "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final long now = System.currentTimeMillis();

    /** The device's media store: the files are indexed there; it answers a delete with a count. */
    static final class DeviceMediaStore extends ContentProvider {
        final List<String> deletedPaths = new CopyOnWriteArrayList<>();

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            deletedPaths.add(selectionArgs[0]);
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final DeviceMediaStore mediaStore = new DeviceMediaStore();

    @Before
    public void setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    }

    private File record(Uri table, String path, long lastModified) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        ContentValues values = new ContentValues();
        values.put("file_path", file.getPath());
        values.put("file_last_modified_time", lastModified);
        values.put("parent_directory", file.getParent());
        app.getContentResolver().insert(table, values);
        return file;
    }

    private boolean hasRow(Uri table, File file) {
        try (Cursor cursor = app.getContentResolver().query(table, null, "file_path = ?",
                new String[]{file.getPath()}, null)) {
            return cursor.getCount() == 1;
        }
    }

    /** Starts the service once for each intent the builder makes, as the "clean now" dialog does. */
    private ServiceController<MediaCleaningService> startCleaning() {
        ServiceController<MediaCleaningService> controller =
                Robolectric.buildService(MediaCleaningService.class).create();
        List<Intent> intents = new MediaCleaningIntentBuilder(app).buildCleaningIntents();
        for (int i = 0; i < intents.size(); i++) {
            controller.withIntent(intents.get(i)).startCommand(0, i + 1);
        }
        Await.until(() -> shadowOf(controller.get()).getStopSelfId() == intents.size());
        return controller;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void cleansFilesUpToTheCutoffWithTheirRowsThenReportsAndResetsTheCycle() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long old = now - 7_200_000, cutoff = now - 3_600_000;
        File oldSentImage = record(SentImagesUris.uri, "WhatsApp/Media/WhatsApp Images/Sent/a.jpg", old);
        File newSentImage = record(SentImagesUris.uri, "WhatsApp/Media/WhatsApp Images/Sent/b.jpg", now);
        File oldVideo = record(ReceivedVideosUris.uri, "WhatsApp/Media/WhatsApp Video/c.mp4", old);
        File oldDocument = record(ReceivedDocumentsUris.uri, "WhatsApp/Media/WhatsApp Documents/d.pdf", old);
        File newDocument = record(SentDocumentsUris.uri, "WhatsApp/Media/WhatsApp Documents/Sent/e.pdf", now);
        File oldVoiceNote = record(SentAndReceivedVoiceNotesUris.uri,
                "WhatsApp/Media/WhatsApp Voice Notes/202401/f.opus", old);
        File keptImage = record(KeptImagesUri.uri, "WhatsApp/Media/WhatsApp Images/g.jpg", old);
        prefs.edit().putLong(CUTOFF, cutoff).putBoolean(DAILY_POSTED, true).putInt(NEW_IMAGES, 2).commit();

        ServiceController<MediaCleaningService> controller = startCleaning();

        for (File gone : new File[]{oldSentImage, oldVideo, oldDocument, oldVoiceNote}) {
            assertFalse(gone.getPath(), gone.exists());
        }
        assertFalse(hasRow(SentImagesUris.uri, oldSentImage));
        assertFalse(hasRow(ReceivedVideosUris.uri, oldVideo));
        assertFalse(hasRow(ReceivedDocumentsUris.uri, oldDocument));
        assertFalse(hasRow(SentAndReceivedVoiceNotesUris.uri, oldVoiceNote));
        assertTrue(newSentImage.exists() && hasRow(SentImagesUris.uri, newSentImage));
        assertTrue(newDocument.exists() && hasRow(SentDocumentsUris.uri, newDocument));
        assertTrue(keptImage.exists() && hasRow(KeptImagesUri.uri, keptImage));
        assertEquals(new HashSet<>(Arrays.asList(oldSentImage.getPath(), oldVideo.getPath())),
                new HashSet<>(mediaStore.deletedPaths));
        assertFalse(prefs.contains(NEW_IMAGES));
        // The file count runs on its own executor, beside the deletions.
        Await.until(() -> notifications.getNotification(3) != null
                && notifications.getNotification(3).extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 4);
        assertEquals(4, notifications.getNotification(3).extras.getInt(Notification.EXTRA_PROGRESS));

        controller.destroy();

        assertNull(notifications.getNotification(3));
        assertEquals(app.getString(R.string.cleaning_progress_complete_notification_content_text) + " 4",
                text(notifications.getNotification(10)));
        Await.until(() -> !prefs.contains(CUTOFF) && !prefs.contains(DAILY_POSTED));
    }

    @Test
    public void withoutStoragePermissionPostsThePermissionNoticeAndDeletesNothing() throws IOException {
        File image = record(SentImagesUris.uri, "WhatsApp/Media/WhatsApp Images/Sent/a.jpg", 1);
        File video = record(ReceivedVideosUris.uri, "WhatsApp/Media/WhatsApp Video/b.mp4", 1);
        prefs.edit().putLong(CUTOFF, now).commit();

        startCleaning();

        assertEquals(app.getString(R.string.storage_permission_needed_for_cleaning_notification_content_text),
                text(notifications.getNotification(4)));
        assertTrue(image.exists() && hasRow(SentImagesUris.uri, image));
        assertTrue(video.exists() && hasRow(ReceivedVideosUris.uri, video));
    }
}
