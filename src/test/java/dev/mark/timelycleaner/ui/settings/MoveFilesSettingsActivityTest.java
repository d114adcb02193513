/*
 * Checks MoveFilesSettingsActivity for each media type: selecting "choose a folder" in its spinner
 * must open the system folder picker (ACTION_OPEN_DOCUMENT_TREE). The picked tree is saved as a
 * URI string plus a directory name, gets a persisted read-write grant, and its name shows in the
 * spinner. The tests also check that "no folder" and a cancelled picker clear both keys, and that
 * a folder the test calls locked is refused with a toast. DeviceDocuments supplies the tree URIs,
 * and the DeviceSpinner shadow makes selections report as they would on a device.
 */
package dev.mark.timelycleaner.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.widget.AbsSpinner;
import android.widget.Spinner;

import dev.mark.timelycleaner.DeviceDocuments;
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
            // Runs the framework's own AbsSpinner.setSelection instead of ShadowAbsSpinner's, so
            // the listener waits for the layout that the main looper runs later.
            Shadow.directlyOn(spinner, AbsSpinner.class, "setSelection", ClassParameter.from(int.class, position));
        }
    }

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
            "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    private MoveFilesSettingsActivity screen;

    @Before
    public void setUp() {
        // Runs before each test, so it is in place before any tree() call or open().
        DeviceDocuments.install();
    }

    private void open() {
        screen = Robolectric.buildActivity(MoveFilesSettingsActivity.class).setup().get();
    }

    private Spinner spinner(int id) {
        return screen.findViewById(id);
    }

    private void select(Spinner spinner, String entry) {
        // Selects by entry text. When no entry matches, the selection stays as it was; when
        // several match, the last one wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(entry)) {
                spinner.setSelection(i);
            }
        }
        // Moving the main looper 100 ms on lets the pending layout and the selection listener run,
        // so the activity has acted on the choice before the caller asserts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Chooses "choose a folder" and answers the folder picker it opens. */
    private void pick(Spinner spinner, int resultCode, Uri tree) {
        select(spinner, screen.getString(R.string.activity_move_files_settings_user_choice_choose_a_folder));
        // The selection must have started an activity for a result. That request is answered with
        // the given result code and a data intent carrying the tree, which is null for a cancel.
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, resultCode, new Intent().setData(tree));
        // Runs what the result handling posted, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private List<Uri> grants() {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission permission : screen.getContentResolver().getPersistedUriPermissions()) {
            // Only grants that allow both reading and writing count, so a read-only grant leaves
            // its URI out of the list.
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
        Uri photos = DeviceDocuments.tree("primary:Kept photos");
        Uri papers = DeviceDocuments.tree("primary:Papers");

        pick(images, Activity.RESULT_OK, photos);
        pick(documents, Activity.RESULT_OK, papers);

        // Each media type keeps two keys: the tree URI as a string and the folder's display name.
        assertEquals(photos.toString(), prefs.getString(KEY + "move_images_to", null));
        assertEquals("Kept photos", prefs.getString(KEY + "moved_images_directory_name", null));
        assertEquals(papers.toString(), prefs.getString(KEY + "move_documents_to", null));
        assertEquals("Papers", prefs.getString(KEY + "moved_documents_directory_name", null));
        assertTrue(grants().contains(photos));
        assertTrue(grants().contains(papers));
        assertEquals("Kept photos", images.getSelectedItem());

        // A new activity rebuilds the spinner from the saved keys and selects the folder's name
        // again.
        open();
        images = spinner(R.id.activity_move_files_images_spinner);
        assertEquals("Kept photos", images.getSelectedItem());
        // Choosing "no folder" removes both images keys and leaves the documents keys alone.
        select(images, screen.getString(R.string.activity_move_files_settings_user_choice_no_folder_selected));
        assertNull(prefs.getString(KEY + "move_images_to", null));
        assertNull(prefs.getString(KEY + "moved_images_directory_name", null));
        assertEquals("Papers", prefs.getString(KEY + "moved_documents_directory_name", null));
        // Two entries means the folder's own entry was dropped along with the saved keys.
        assertEquals(2, images.getCount());
    }

    @Test
    public void readOnlyFolderIsRefusedAndCancelledPickerClearsTheSavedFolder() {
        // commit writes at once, so the saved videos folder is in place when the activity reads
        // the preferences at setup.
        prefs.edit().putString(KEY + "move_videos_to", DeviceDocuments.tree("primary:Clips").toString())
                .putString(KEY + "moved_videos_directory_name", "Clips").commit();
        open();

        // The test expects a tree under "locked:" to be refused: a warning toast, no images key
        // and no read-write grant.
        pick(spinner(R.id.activity_move_files_images_spinner), Activity.RESULT_OK,
                DeviceDocuments.tree("locked:System"));
        assertEquals(screen.getString(R.string.activity_move_files_settings_choose_another_directory_warning),
                ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(KEY + "move_images_to"));
        assertTrue(grants().isEmpty());

        Spinner videos = spinner(R.id.activity_move_files_videos_spinner);
        assertEquals("Clips", videos.getSelectedItem());
        // A cancel carries no data. It clears both videos keys, and the spinner falls back to the
        // no-folder entry.
        pick(videos, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains(KEY + "move_videos_to"));
        assertFalse(prefs.contains(KEY + "moved_videos_directory_name"));
        assertEquals(screen.getString(R.string.activity_move_files_settings_user_choice_no_folder_selected),
                videos.getSelectedItem());
    }
}
