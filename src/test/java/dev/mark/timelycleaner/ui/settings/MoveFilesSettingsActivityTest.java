package dev.mark.timelycleaner.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.AbsSpinner;
import android.widget.Spinner;

import dev.mark.timelycleaner.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoveFilesSettingsActivityTest.DeviceSpinner.class)
public class MoveFilesSettingsActivityTest {
    private static final String AUTHORITY = "dev.mark.timelycleaner.test.folders";
    private static final String KEY = "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.";

    /**
     * Robolectric's own spinner shadow calls the selection listener inside every setSelection
     * call; a device calls it after layout, and only when the selection changed.
     */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAbsSpinner {
        @RealObject
        private AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            Shadow.directlyOn(spinner, AbsSpinner.class, "setSelection", ClassParameter.from(int.class, position));
        }
    }

    /** A storage provider whose folders are named after their document id; "locked:" ones are read-only. */
    public static class FolderProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DISPLAY_NAME, id.substring(id.indexOf(':') + 1));
            row.add(Document.COLUMN_FLAGS, id.startsWith("locked:") ? 0 : Document.FLAG_DIR_SUPPORTS_CREATE);
            return cursor;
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

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
            "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    private MoveFilesSettingsActivity screen;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
    }

    private void open() {
        screen = Robolectric.buildActivity(MoveFilesSettingsActivity.class).setup().get();
    }

    private Spinner spinner(int id) {
        return screen.findViewById(id);
    }

    private void select(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(entry)) {
                spinner.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Chooses "choose a folder" and answers the folder picker it opens. */
    private void pick(Spinner spinner, int resultCode, Uri tree) {
        select(spinner, screen.getString(R.string.activity_move_files_settings_user_choice_choose_a_folder));
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, resultCode, new Intent().setData(tree));
        ShadowLooper.idleMainLooper();
    }

    private List<Uri> grants() {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission permission : screen.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isReadPermission() && permission.isWritePermission()) {
                uris.add(permission.getUri());
            }
        }
        return uris;
    }

    @Test
    public void pickedFoldersAreSavedWithAGrantAndNoFolderClearsOne() {
        open();
        Spinner images = spinner(R.id.activity_move_files_images_spinner);
        Spinner documents = spinner(R.id.activity_move_files_documents_spinner);
        Uri photos = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Kept photos");
        Uri papers = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Papers");

        pick(images, Activity.RESULT_OK, photos);
        pick(documents, Activity.RESULT_OK, papers);

        assertEquals(photos.toString(), prefs.getString(KEY + "move_images_to", null));
        assertEquals("Kept photos", prefs.getString(KEY + "moved_images_directory_name", null));
        assertEquals(papers.toString(), prefs.getString(KEY + "move_documents_to", null));
        assertEquals("Papers", prefs.getString(KEY + "moved_documents_directory_name", null));
        assertTrue(grants().contains(photos));
        assertTrue(grants().contains(papers));
        assertEquals("Kept photos", images.getSelectedItem());

        open();
        images = spinner(R.id.activity_move_files_images_spinner);
        assertEquals("Kept photos", images.getSelectedItem());
        select(images, screen.getString(R.string.activity_move_files_settings_user_choice_no_folder_selected));
        assertNull(prefs.getString(KEY + "move_images_to", null));
        assertNull(prefs.getString(KEY + "moved_images_directory_name", null));
        assertEquals("Papers", prefs.getString(KEY + "moved_documents_directory_name", null));
        assertEquals(2, images.getCount());
    }

    @Test
    public void readOnlyFolderIsRefusedAndCancelledPickerClearsTheSavedFolder() {
        prefs.edit().putString(KEY + "move_videos_to", "content://" + AUTHORITY + "/tree/primary%3AClips")
                .putString(KEY + "moved_videos_directory_name", "Clips").commit();
        open();

        pick(spinner(R.id.activity_move_files_images_spinner), Activity.RESULT_OK,
                DocumentsContract.buildTreeDocumentUri(AUTHORITY, "locked:System"));
        assertEquals(screen.getString(R.string.activity_move_files_settings_choose_another_directory_warning),
                ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(KEY + "move_images_to"));
        assertTrue(grants().isEmpty());

        Spinner videos = spinner(R.id.activity_move_files_videos_spinner);
        assertEquals("Clips", videos.getSelectedItem());
        pick(videos, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains(KEY + "move_videos_to"));
        assertFalse(prefs.contains(KEY + "moved_videos_directory_name"));
        assertEquals(screen.getString(R.string.activity_move_files_settings_user_choice_no_folder_selected),
                videos.getSelectedItem());
    }
}
