package dev.mark.timelycleaner.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.moving.MoveFilesService;
import dev.mark.timelycleaner.utilities.WhatsAppLegacyPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** Jobs 7 to 11: opening rows, the contextual actions and the FAB's sectional cleaning. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackageMonitorShadow.class)
public class MediaActionsTest extends MediaScreen {
    private static final String SENT = WhatsAppLegacyPaths.imagesSentDir;

    /**
     * Stands in for the device's providers the archive uses: the documents the pickers hand back
     * (folders, of which "Archive" takes new documents; documents to write) and the media store.
     */
    public static class DeviceProviders extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_FLAGS});
            String folder = uri.getLastPathSegment();
            cursor.addRow(new Object[]{folder,
                    folder.equals("Archive") ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : 0});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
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
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void installDeviceProviders() {
        ContentProvider providers = Robolectric.setupContentProvider(DeviceProviders.class, "test.documents");
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, providers);
    }

    private Uri fileUri(File file) {
        return FileProvider.getUriForFile(app, "dev.mark.timelycleaner.FileProvider", file);
    }

    private Intent startedForResult() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }

    /** Presses the positive button of the dialog shown under the tag. */
    private void confirm(String tag) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        await(() -> fragments.findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tappingARowOpensItsFileOrSuggestsAnAppWhenNoneCan() throws Exception {
        File report = old(WhatsAppLegacyPaths.documentsDir, "report.pdf");
        old(WhatsAppLegacyPaths.documentsDir, "notes.xyz");
        start();
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_documents);
        assertTabShows(1, "notes.xyz report.pdf");
        AbsListView received = tab(1);

        // Rows are listed newest first.
        received.performItemClick(null, 0, received.getItemIdAtPosition(0));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.fragment_view_image_based_media_on_click_unable_to_display_media),
                ShadowToast.getTextOfLatestToast());
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.on_media_click_listener_snackbar_find_an_app_suggestion_text),
                snackbar.getText().toString());

        // An app that views the report is installed.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.ViewActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, fileUri(report)), viewer);
        received.performItemClick(null, 1, received.getItemIdAtPosition(1));
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(fileUri(report), view.getData());
        assertEquals("application/pdf", view.resolveType(app));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveMovesSelectedRowsToTheSavedTabAndRemoveMovesThemBack() throws Exception {
        String sentAudio = WhatsAppLegacyPaths.audioSentDir;
        old(sentAudio, "a1.mp3");
        old(sentAudio, "a2.mp3");
        old(sentAudio, "a3.mp3");
        start();
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_audio);
        assertTabShows(0, "a1.mp3 a2.mp3 a3.mp3");

        // Rows are listed newest first.
        ActionMode mode = select(tab(0), 0, 1);
        assertTrue(mode.getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_save, 0));
        assertTabShows(0, "a1.mp3");
        assertTabShows(2, "a2.mp3 a3.mp3");

        mode = select(tab(2), 0);
        assertTrue(mode.getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_remove, 0));
        assertTabShows(2, "a2.mp3");
        assertTabShows(0, "a1.mp3 a3.mp3");
    }

    /** Taps the app that the share button in the action bar offers. */
    private Intent shareWithChat(ActionMode mode) {
        View shareButton = mode.getMenu()
                .findItem(R.id.activity_view_media_contextual_action_bar_menu_item_share).getActionView();
        ArrayList<View> offered = new ArrayList<>();
        shareButton.findViewsWithText(offered, "Share with Chat", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("the share button offers no app", offered.isEmpty());
        offered.get(0).performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** On a phone's width the share item is the provider's button in the action bar. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void shareSendsTheSelectedFilesAsFileProviderUris() throws Exception {
        File first = old(SENT, "s1.jpg");
        File second = old(SENT, "s2.jpg");
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ActivityInfo chatActivity = packageManager.addActivityIfNotPresent(chat);
        chatActivity.exported = true;
        chatActivity.nonLocalizedLabel = "Chat";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(chat, filter);
        start();
        assertTabShows(0, "s1.jpg s2.jpg");

        Intent share = shareWithChat(select(tab(0), 0, 1));
        assertEquals(chat, share.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(new HashSet<>(Arrays.asList(fileUri(first), fileUri(second))),
                new HashSet<>(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        assertEquals("image/jpeg", share.getType());

        share = shareWithChat(select(tab(0), 1));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(fileUri(first), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void archiveOfOneFileCopiesItToTheCreatedDocumentAndRemovesTheOriginal() throws Exception {
        old(SENT, "s1.jpg");
        File second = old(SENT, "s2.jpg");
        start();
        assertTabShows(0, "s1.jpg s2.jpg");

        select(tab(0), 0).getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_archive, 0);
        Intent create = startedForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("image/jpeg", create.getType());
        assertEquals("s2.jpg", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.documents/document/copy.jpg")));

        assertTabShows(0, "s1.jpg");
        await(() -> !second.exists());
        assertFalse(second.exists());
        assertEquals("s2.jpg", new String(Files.readAllBytes(new File(app.getFilesDir(), "copy.jpg").toPath())));
    }

    @Test
    public void archiveOfSeveralFilesStartsMoveFilesServiceWithThePickedFolder() throws Exception {
        File first = old(SENT, "s1.jpg");
        File second = old(SENT, "s2.jpg");
        start();
        assertTabShows(0, "s1.jpg s2.jpg");

        select(tab(0), 0, 1).getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_archive, 0);
        // The folder-access explanation comes first, then the folder picker.
        confirm("SAFStorageAccessExplanation");
        Intent picker = startedForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "Archive");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));

        Intent move = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, MoveFilesService.class), move.getComponent());
        assertEquals("dev.mark.timelycleaner.moving.MoveFilesService.action_move_individual_files", move.getAction());
        assertEquals(SentImagesUris.uri, move.getData());
        assertEquals(new HashSet<>(Arrays.asList(first.getAbsolutePath(), second.getAbsolutePath())),
                new HashSet<>(Arrays.asList(move.getStringArrayExtra(
                        "dev.mark.timelycleaner.moving.MoveFilesService.file_paths"))));
        assertEquals(tree, move.getParcelableExtra("dev.mark.timelycleaner.moving.MoveFilesService..document_tree_uri"));
    }

    @Test
    public void sectionalCleaningDeletesTheTabsFilesUpToTheCutoffAndKeepsTheRest() throws Exception {
        File first = old(SENT, "s1.jpg");
        File second = old(SENT, "s2.jpg");
        File late = file(SENT, "late.jpg", cutoff + 3_600_000L);
        File kept = old(SENT, "kept.jpg");
        keep(kept);
        File received = old(WhatsAppLegacyPaths.imagesDir, "r1.jpg");
        start();
        assertTabShows(2, "kept.jpg");
        assertTabShows(0, "s1.jpg s2.jpg");

        activity.findViewById(R.id.activity_view_media_fab).performClick();
        confirm("DeleteFilesInSection");

        assertTabShows(0, "");
        await(() -> !first.exists() && !second.exists());
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(late.exists() && kept.exists() && received.exists());
        try (Cursor rows = app.getContentResolver().query(SentImagesUris.uri, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        assertTabShows(1, "r1.jpg");
        assertTabShows(2, "kept.jpg");
    }

    @Test
    public void archiveLeavesTheFilesWhereTheyAreWhenTheTargetCannotTakeThem() throws Exception {
        File first = old(SENT, "s1.jpg");
        File second = old(SENT, "s2.jpg");
        start();
        assertTabShows(0, "s1.jpg s2.jpg");

        // The created document cannot be written.
        select(tab(0), 0).getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_archive, 0);
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.documents/document/missing%2Fcopy.jpg")));
        await(() -> app.getString(R.string.error_text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.error_text), ShadowToast.getTextOfLatestToast());
        assertTrue(second.exists());
        assertTabShows(0, "s1.jpg s2.jpg");

        // The picked folder takes no new documents.
        select(tab(0), 0, 1).getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_archive, 0);
        confirm("SAFStorageAccessExplanation");
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", "Photos")));
        assertEquals(app.getString(R.string.activity_move_files_settings_choose_another_directory_warning),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(first.exists() && second.exists());
    }
}
