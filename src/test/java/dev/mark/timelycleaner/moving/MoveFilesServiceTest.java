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
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import dev.mark.timelycleaner.cleaning.MediaCleaningIntentBuilder;
import dev.mark.timelycleaner.cleaning.MediaCleaningService;
import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.utilities.MediaType;
import dev.mark.timelycleaner.utilities.media.MediaCategories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MoveFilesServiceTest {
    private static final String PREFS = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
    private static final String SETTINGS = "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.";
    private static final String COUNT = "dev.mark.timelycleaner.moving.MoveFilesRunnable.files_moved_count";
    private static final String INACCESSIBLE = "dev.mark.timelycleaner.moving.MoveFilesRunnable.inaccessible_folder_found";

    /** Stands in for the folder the system picker returns: each document is a file in one folder. */
    public static class FolderProvider extends ContentProvider {
        static File folder;
        static String unwritable = "";

        private static File file(Uri document) {
            String id = DocumentsContract.getDocumentId(document);
            return id.equals("root") ? folder : new File(folder, id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
            if (file(uri).exists()) {
                cursor.addRow(new Object[]{DocumentsContract.getDocumentId(uri)});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            Bundle out = new Bundle();
            try {
                if (method.equals("android:createDocument")) {
                    String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    new File(folder, name).createNewFile();
                    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, name));
                } else if (method.equals("android:deleteDocument")) {
                    file(uri).delete();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (file(uri).getName().equals(unwritable)) {
                throw new FileNotFoundException("no space left");
            }
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Stands in for the system's media store: keeps the deletes the code asks for. */
    public static class MediaStoreProvider extends FolderProvider {
        static final List<String> deleted = new ArrayList<>();

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri + " " + selection + " " + args[0]);
            return 1;
        }
    }

    private Application app;
    private ContentResolver resolver;
    private SharedPreferences preferences;
    private File media;
    private Uri tree;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media");
        FolderProvider.folder = new File(app.getFilesDir(), "picked");
        FolderProvider.folder.mkdirs();
        FolderProvider.unwritable = "";
        Robolectric.setupContentProvider(FolderProvider.class, "dev.mark.timelycleaner.test.documents");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MediaStoreProvider.deleted.clear();
        tree = DocumentsContract.buildTreeDocumentUri("dev.mark.timelycleaner.test.documents", "root");
    }

    private File record(Uri list, String path) throws IOException {
        File file = new File(media, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
        ContentValues values = new ContentValues();
        values.put("file_path", file.getAbsolutePath());
        values.put("file_last_modified_time", file.lastModified());
        values.put("parent_directory", file.getParent());
        assertNotNull(resolver.insert(list, values));
        return file;
    }

    private int rows(Uri list) {
        try (Cursor cursor = resolver.query(list, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private void chooseFolder(String category) {
        preferences.edit().putString(SETTINGS + "move_" + category + "_to", tree.toString())
              .putString(SETTINGS + "moved_" + category + "_directory_name", "Archive").commit();
    }

    private String moved(String name) throws IOException {
        return new String(Files.readAllBytes(new File(FolderProvider.folder, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String mediaStoreRow(Uri table, String column, File file) {
        return table + " " + column + " = ? " + file.getAbsolutePath();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Runs the move service with the given starts until it stops itself, then ends it. */
    private void runMoveService(Intent... starts) throws InterruptedException {
        ServiceController<MoveFilesService> controller =
              Robolectric.buildService(MoveFilesService.class, starts[0]).create();
        for (int i = 0; i < starts.length; i++) {
            controller.withIntent(starts[i]).startCommand(0, i + 1);
        }
        MoveFilesService service = controller.get();
        await(() -> shadowOf(service).getStopSelfId() == starts.length);
        controller.destroy();
    }

    private String notificationText(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id).extras.getCharSequence("android.text").toString();
    }

    @Test
    public void keptFilesMoveToTheChosenFolderAfterCleaningAndCountersReset() throws Exception {
        File first = record(KeptImagesUri.uri, "WhatsApp Images/IMG-1.jpg");
        File second = record(KeptImagesUri.uri, "WhatsApp Images/Sent/IMG-2.jpg");
        chooseFolder("images");
        resolver.takePersistableUriPermission(tree,
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent cleaning = new MediaCleaningIntentBuilder(app).buildCleaningIntents().get(0);
        Robolectric.buildService(MediaCleaningService.class, cleaning).create().startCommand(0, 1);
        Intent move = shadowOf(app).getNextStartedService();
        assertEquals(MoveFilesService.class.getName(), move.getComponent().getClassName());

        runMoveService(move);

        assertEquals("WhatsApp Images/IMG-1.jpg", moved("IMG-1.jpg"));
        assertEquals("WhatsApp Images/Sent/IMG-2.jpg", moved("IMG-2.jpg"));
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertEquals(0, rows(KeptImagesUri.uri));
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        assertEquals(Set.of(mediaStoreRow(images, "_data", first), mediaStoreRow(images, "_data", second)),
              new HashSet<>(MediaStoreProvider.deleted));
        assertTrue(notificationText(9).endsWith(" 2"));
        await(() -> !preferences.contains(COUNT));
    }

    @Test
    public void selectedFilesMoveAndTheFolderGrantIsReleased() throws Exception {
        File first = record(ReceivedVideosUris.uri, "WhatsApp Video/VID-1.mp4");
        File second = record(ReceivedVideosUris.uri, "WhatsApp Video/VID-2.mp4");
        File kept = record(ReceivedVideosUris.uri, "WhatsApp Video/VID-3.mp4");
        resolver.takePersistableUriPermission(tree,
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        runMoveService(new MoveFilesIntentHelper(app).createMoveFilesIntent(MediaType.VIDEOS,
              new String[]{first.getAbsolutePath(), second.getAbsolutePath()}, ReceivedVideosUris.uri, tree));

        assertEquals("WhatsApp Video/VID-1.mp4", moved("VID-1.mp4"));
        assertEquals("WhatsApp Video/VID-2.mp4", moved("VID-2.mp4"));
        assertFalse(new File(FolderProvider.folder, "VID-3.mp4").exists());
        assertFalse(first.exists() || second.exists());
        assertTrue(kept.exists());
        assertEquals(1, rows(ReceivedVideosUris.uri));
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        assertEquals(List.of(mediaStoreRow(videos, "_data", first), mediaStoreRow(videos, "_data", second)),
              MediaStoreProvider.deleted);
        assertTrue(resolver.getPersistedUriPermissions().isEmpty());
    }

    @Test
    public void aFolderWithoutAGrantMovesNothingAndIsForgotten() throws Exception {
        File audio = record(KeptAudioUri.uri, "WhatsApp Audio/AUD-1.mp3");
        File video = record(ReceivedVideosUris.uri, "WhatsApp Video/VID-1.mp4");
        chooseFolder("audio");
        MoveFilesIntentHelper helper = new MoveFilesIntentHelper(app);

        runMoveService(helper.createMoveCategoryIntent(MediaType.AUDIO),
              helper.createMoveFilesIntent(MediaType.VIDEOS, new String[]{video.getAbsolutePath()},
                    ReceivedVideosUris.uri, tree));

        assertEquals(0, FolderProvider.folder.list().length);
        assertTrue(audio.exists() && video.exists());
        assertEquals(1, rows(KeptAudioUri.uri));
        assertEquals(1, rows(ReceivedVideosUris.uri));
        assertFalse(helper.hasFolderForCategory(MediaType.AUDIO));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(7));
        assertNull(shadowOf(manager).getNotification(9));
    }

    @Test
    public void singleFileMoveCopiesAndDeletesOrRemovesTheFailedDocument() throws Exception {
        File good = record(ReceivedVideosUris.uri, "WhatsApp Video/VID-1.mp4");
        File bad = record(ReceivedVideosUris.uri, "WhatsApp Video/VID-2.mp4");
        Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, "root");
        Uri goodDocument = DocumentsContract.createDocument(resolver, folder, "video/mp4", "VID-1.mp4");
        Uri badDocument = DocumentsContract.createDocument(resolver, folder, "video/mp4", "VID-2.mp4");
        FolderProvider.unwritable = "VID-2.mp4";
        Uri table = MediaCategories.getContentUri(MediaType.VIDEOS);
        String column = MediaCategories.getDataColumn(MediaType.VIDEOS);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> goodResult = executor.submit(new MoveSingleFileCallable(app, goodDocument, good));
        executor.submit(new MoveSingleFileCallable.ResultProcessorRunnable(goodResult, app, good,
              goodDocument, ReceivedVideosUris.uri, table, column));
        Future<String> badResult = executor.submit(new MoveSingleFileCallable(app, badDocument, bad));
        executor.submit(new MoveSingleFileCallable.ResultProcessorRunnable(badResult, app, bad,
              badDocument, ReceivedVideosUris.uri, table, column));
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();

        assertEquals("WhatsApp Video/VID-1.mp4", moved("VID-1.mp4"));
        assertFalse(good.exists());
        assertFalse(new File(FolderProvider.folder, "VID-2.mp4").exists());
        assertTrue(bad.exists());
        assertEquals(1, rows(ReceivedVideosUris.uri));
        assertEquals(List.of(mediaStoreRow(table, column, good)), MediaStoreProvider.deleted);
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
