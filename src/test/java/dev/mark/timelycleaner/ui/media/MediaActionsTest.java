/*
 * Exercises the actions on the media screen's rows through the MediaScreen helpers: opening a row,
 * the contextual save, remove, share and archive actions, the floating button's cleaning of one
 * tab, and the toolbar's clean-all. Document and media-store providers are installed before each
 * test, so archive copies land in DeviceDocuments.folder and removals are listed in
 * DeviceMediaStore.deleted. Work that leaves the main thread is waited on with Await.until.
 * Services the activity starts are collected with StartedServices.take and driven through their
 * intents with StartedServices.run. Each test creates files first, calls start(), drives the UI,
 * and then checks files on disk, tab contents and stored records.
 */
package dev.mark.timelycleaner.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.DeviceDocuments;
import dev.mark.timelycleaner.DeviceMediaStore;
import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.Records;
import dev.mark.timelycleaner.StartedServices;
import dev.mark.timelycleaner.cleaning.MediaCleaningService;
import dev.mark.timelycleaner.database.ReceivedImagesUris;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.moving.MoveFilesService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Opening rows, the contextual actions, the FAB's sectional cleaning and cleaning all now. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PackageMonitorShadow.class)
public class MediaActionsTest extends MediaScreen {
    /**
     * Sent-images folder under storage; files here appear in tab 0 of the category shown at start.
     */
    private static final String SENT = "WhatsApp/Media/WhatsApp Images/Sent";
    /**
     * Prefix of the category switches: prefix plus a category plus "_cleaning_enabled".
     */
    private static final String CATEGORIES = "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.";

    @Before
    public void installDeviceProviders() {
        // Installed before every test so archive and delete steps have a provider to write into,
        // and the assertions have a deletion list to read.
        DeviceDocuments.install();
        DeviceMediaStore.install();
    }

    private Uri fileUri(File file) {
        // Builds the content Uri expected in the app's intents for a file, with the same authority
        // string, so tests can compare intents against it directly.
        return FileProvider.getUriForFile(app, "dev.mark.timelycleaner.FileProvider", file);
    }

    private Intent startedForResult() {
        // The launch follows background work, so this polls; the one-slot array lets the lambda
        // pass the found value out.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Await.until(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }

    /** Presses the positive button of the dialog shown under the tag. */
    private void confirm(String tag) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Dialog fragments appear asynchronously, so wait for the tag before reaching the dialog;
        // idle() afterwards runs what the click posted.
        Await.until(() -> fragments.findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tappingARowOpensItsFileOrSuggestsAnAppWhenNoneCan() throws Exception {
        // report.pdf has a known type and notes.xyz does not; both land in the received tab (1) of
        // documents.
        File report = old("WhatsApp/Media/WhatsApp Documents", "report.pdf");
        old("WhatsApp/Media/WhatsApp Documents", "notes.xyz");
        start();
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_documents);
        assertTabShows(1, "notes.xyz report.pdf");
        AbsListView received = tab(1);

        // Rows are listed newest first.
        received.performItemClick(null, 0, received.getItemIdAtPosition(0));
        idle();
        // Position 0 is notes.xyz, which no app opens: nothing is started, a toast explains, and a
        // snackbar suggests finding an app.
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
        // The resolve info is registered for the exact view intent with the report's FileProvider
        // Uri, so only report.pdf resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, fileUri(report)), viewer);
        // Position 1 is report.pdf, which now has a viewer.
        received.performItemClick(null, 1, received.getItemIdAtPosition(1));
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(fileUri(report), view.getData());
        // The intent must carry application/pdf and grant read access, or the receiving app could
        // not open the provider Uri.
        assertEquals("application/pdf", view.resolveType(app));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveMovesSelectedRowsToTheSavedTabAndRemoveMovesThemBack() throws Exception {
        String sentAudio = "WhatsApp/Media/WhatsApp Audio/Sent";
        old(sentAudio, "a1.mp3");
        old(sentAudio, "a2.mp3");
        old(sentAudio, "a3.mp3");
        old(sentAudio, "a4.mp3");
        start();
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_audio);
        assertTabShows(0, "a1.mp3 a2.mp3 a3.mp3 a4.mp3");

        // Rows are listed newest first.
        ActionMode mode = select(tab(0), 0, 1, 2);
        // Positions 0, 1 and 2 are a4, a3 and a2, leaving a1 in Sent. performIdentifierAction
        // returns true when the action is handled.
        assertTrue(mode.getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_save, 0));
        assertTabShows(0, "a1.mp3");
        assertTabShows(2, "a2.mp3 a3.mp3 a4.mp3");

        // A completed cleaning has cleared the cutoff: the rescan after each row stores a new one.
        preferences.edit().remove(CUTOFF_KEY).commit();
        // In the saved tab, newest first is a4, a3, a2, so positions 0 and 1 send a4 and a3 back,
        // leaving a2 saved.
        mode = select(tab(2), 0, 1);
        assertTrue(mode.getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_remove, 0));
        assertTabShows(2, "a2.mp3");
        assertTabShows(0, "a1.mp3 a3.mp3 a4.mp3");
    }

    /** Taps the app that the share button in the action bar offers. */
    private Intent shareWithChat(ActionMode mode) {
        // The share item's action view is the share provider's button; the apps it offers are
        // found by the content description "Share with Chat", which uses the Chat label set in the
        // test.
        View shareButton = mode.getMenu()
                .findItem(R.id.activity_view_media_contextual_action_bar_menu_item_share).getActionView();
        ArrayList<View> offered = new ArrayList<>();
        shareButton.findViewsWithText(offered, "Share with Chat", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("the share button offers no app", offered.isEmpty());
        offered.get(0).performClick();
        idle();
        // The intent of the app that was tapped is the next one started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** On a phone's width the share item is the provider's button in the action bar. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void shareSendsTheSelectedFilesAsFileProviderUris() throws Exception {
        File first = old(SENT, "s1.jpg");
        File second = old(SENT, "s2.jpg");
        // A chat activity that accepts SEND and SEND_MULTIPLE for images, so the share button
        // offers it.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ActivityInfo chatActivity = packageManager.addActivityIfNotPresent(chat);
        // Exported and labelled so it can be offered and then found by its label.
        chatActivity.exported = true;
        chatActivity.nonLocalizedLabel = "Chat";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(chat, filter);
        start();
        assertTabShows(0, "s1.jpg s2.jpg");

        // Two rows give SEND_MULTIPLE with both Uris in EXTRA_STREAM; they are compared as sets so
        // their order doesn't matter.
        Intent share = shareWithChat(select(tab(0), 0, 1));
        assertEquals(chat, share.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(new HashSet<>(Arrays.asList(fileUri(first), fileUri(second))),
                new HashSet<>(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        // Both files are .jpg, so the shared type is image/jpeg.
        assertEquals("image/jpeg", share.getType());

        // Position 1 alone is s1.jpg, so a single SEND carries its one Uri and a read grant.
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

        // One row goes straight to the create-document picker, with the file's type and name;
        // position 0 is s2.jpg.
        select(tab(0), 0).getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_archive, 0);
        Intent create = startedForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("image/jpeg", create.getType());
        assertEquals("s2.jpg", create.getStringExtra(Intent.EXTRA_TITLE));
        // Hands back the created document as if the user had picked copy.jpg.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(createdDocument("copy.jpg")));

        assertTabShows(0, "s1.jpg");
        Await.until(() -> !second.exists());
        // The copy holds the source's content, here the text s2.jpg.
        assertEquals("s2.jpg", new String(Files.readAllBytes(new File(DeviceDocuments.folder, "copy.jpg").toPath())));
        // The source is deleted from disk and its media-store row removed, recorded as the
        // collection Uri, a space and the path.
        assertEquals(Arrays.asList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + " " + second.getAbsolutePath()),
                DeviceMediaStore.deleted);
    }

    /** The empty document the system's create-document picker makes and hands back. */
    private static Uri createdDocument(String name) throws Exception {
        // The picker makes the document before returning it, so the empty file must exist before
        // its Uri is handed back.
        assertTrue(new File(DeviceDocuments.folder, name).createNewFile());
        return DocumentsContract.buildDocumentUri(DeviceDocuments.AUTHORITY, name);
    }

    @Test
    public void archiveOfSeveralFilesMovesThemToThePickedFolderThroughMoveFilesService() throws Exception {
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
        // The "primary:Archive" tree is the one whose files are read from DeviceDocuments.folder
        // below.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DeviceDocuments.tree("primary:Archive")));

        // The folder result starts MoveFilesService instead of copying in the activity; take()
        // collects the start and run() drives the service through it.
        List<Intent> moves = StartedServices.take();
        assertEquals(new ComponentName(app, MoveFilesService.class), moves.get(0).getComponent());
        StartedServices.run(MoveFilesService.class, moves).destroy();

        assertEquals("s1.jpg", new String(Files.readAllBytes(new File(DeviceDocuments.folder, "s1.jpg").toPath())));
        assertEquals("s2.jpg", new String(Files.readAllBytes(new File(DeviceDocuments.folder, "s2.jpg").toPath())));
        // Both originals are gone, the tab is empty, two media-store rows are removed, and no
        // folder permission stays persisted after the move.
        assertFalse(first.exists() || second.exists());
        assertTabShows(0, "");
        assertEquals(2, DeviceMediaStore.deleted.size());
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test
    public void sectionalCleaningDeletesTheTabsFilesUpToTheCutoffAndKeepsTheRest() throws Exception {
        File first = old(SENT, "s1.jpg");
        File second = old(SENT, "s2.jpg");
        // late.jpg is stamped one hour (3,600,000 ms) past the cutoff, so cleaning must spare it.
        File late = file(SENT, "late.jpg", cutoff + 3_600_000L);
        File kept = old(SENT, "kept.jpg");
        // kept.jpg is moved into the saved tab (2), which this cleaning leaves alone.
        keep(kept);
        // r1.jpg sits in the received tab; the button cleans only the tab shown, tab 0.
        File received = old("WhatsApp/Media/WhatsApp Images", "r1.jpg");
        start();
        assertTabShows(2, "kept.jpg");
        assertTabShows(0, "s1.jpg s2.jpg");

        // The floating button asks for confirmation under DeleteFilesInSection before anything is
        // deleted.
        activity.findViewById(R.id.activity_view_media_fab).performClick();
        confirm("DeleteFilesInSection");

        assertTabShows(0, "");
        Await.until(() -> !first.exists() && !second.exists());
        assertTrue(late.exists() && kept.exists() && received.exists());
        // Of the sent-image records, only late.jpg is left after cleaning.
        assertEquals(Arrays.asList(late.getAbsolutePath()), Records.paths(SentImagesUris.uri));
        assertTabShows(1, "r1.jpg");
        assertTabShows(2, "kept.jpg");
        ProgressBar bar = activity.findViewById(R.id.activity_view_image_media_progress_bar);
        // Once cleaning ends, the progress bar is reset to 0 of 0.
        Await.until(() -> bar.getProgress() == 0 && bar.getMax() == 0);
    }

    @Test
    public void archiveLeavesTheFilesWhereTheyAreWhenTheTargetCannotTakeThem() throws Exception {
        File first = old(SENT, "s1.jpg");
        File second = old(SENT, "s2.jpg");
        start();
        assertTabShows(0, "s1.jpg s2.jpg");

        // The created document cannot be written: it is removed again.
        select(tab(0), 0).getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_archive, 0);
        // Marks copy.jpg so that writing to it fails.
        DeviceDocuments.unwritable = "copy.jpg";
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_OK,
                new Intent().setData(createdDocument("copy.jpg")));
        // A failed copy shows the error toast and deletes the created document, leaving the source
        // file and the tab as they were.
        Await.until(() -> app.getString(R.string.error_text).equals(ShadowToast.getTextOfLatestToast()));
        Await.until(() -> !new File(DeviceDocuments.folder, "copy.jpg").exists());
        assertTrue(second.exists());
        assertTabShows(0, "s1.jpg s2.jpg");

        // The picked folder takes no new documents.
        select(tab(0), 0, 1).getMenu().performIdentifierAction(
                R.id.activity_view_media_contextual_action_bar_menu_item_archive, 0);
        confirm("SAFStorageAccessExplanation");
        shadowOf(activity).receiveResult(startedForResult(), Activity.RESULT_OK,
                new Intent().setData(DeviceDocuments.tree("locked:Photos")));
        // The "locked:" tree takes no new documents, so the activity warns and asks for another
        // folder, starts no service and deletes nothing.
        assertEquals(app.getString(R.string.activity_move_files_settings_choose_another_directory_warning),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(first.exists() && second.exists());
        assertTrue(DeviceMediaStore.deleted.isEmpty());
    }

    /** With no cutoff running, confirming stamps one at now; finishing clears it again. */
    @Test
    public void cleaningAllNowDeletesTheFilesOfEachEnabledCategoryUpToNowAndReportsTheCount() throws Exception {
        preferences.edit().remove(CUTOFF_KEY).commit();
        // The image, document and voice note are old and in enabled categories, so they go; late,
        // kept, sent and video must stay.
        File image = old("WhatsApp/Media/WhatsApp Images", "r1.jpg");
        File document = old("WhatsApp Business/Media/WhatsApp Business Documents", "d1.pdf");
        File voiceNote = old("Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes/202101", "n1.opus");
        File late = file("WhatsApp/Media/WhatsApp Images", "late.jpg", cutoff + 3_600_000L);
        File kept = old("WhatsApp/Media/WhatsApp Images", "kept.jpg");
        keep(kept);
        File sent = old("WhatsApp/Media/WhatsApp Images/Sent", "s1.jpg");
        File video = old("WhatsApp/Media/WhatsApp Video", "v1.mp4");
        start();
        // Waits for the scan executor so every file is indexed before the switches change.
        Await.tasksDone(ReflectionHelpers.getField(activity, "scanExecutor"));
        // Switched off once indexed: the cleaning itself passes them over.
        preferences.edit().putBoolean(CATEGORIES + "video_cleaning_enabled", false)
                .putBoolean(CATEGORIES + "sent_media_cleaning_enabled", false).commit();

        ((Toolbar) activity.findViewById(R.id.activity_view_media_toolbar)).getMenu()
                .performIdentifierAction(R.id.activity_view_media_menu_item_begin_cleaning, 0);
        // Confirming starts MediaCleaningService; take() collects its start and run() carries the
        // cleaning out.
        confirm("DeleteUnwantedFilesDialog");
        ServiceController<? extends Service> cleaning =
                StartedServices.run(MediaCleaningService.class, StartedServices.take());

        assertFalse(image.exists() || document.exists() || voiceNote.exists());
        assertTrue(late.exists() && kept.exists() && sent.exists() && video.exists());
        // late.jpg was past the cutoff, so it is the only received-image record left.
        assertEquals(Arrays.asList(late.getAbsolutePath()), Records.paths(ReceivedImagesUris.uri));
        // Only the image has a media-store row removed in this run; the document and voice note go
        // without one.
        assertEquals(Arrays.asList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + " " + image.getAbsolutePath()),
                DeviceMediaStore.deleted);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The progress counts the deletions (the file count beside them races with them).
        assertEquals(3, notifications.getNotification(3).extras.getInt(Notification.EXTRA_PROGRESS));

        // Destroying the service clears progress notification 3 and posts completion notification
        // 10 with the count of 3 appended.
        cleaning.destroy();
        assertNull(notifications.getNotification(3));
        assertEquals(app.getString(R.string.cleaning_progress_complete_notification_content_text) + " 3",
                notifications.getNotification(10).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The cutoff is cleared off the main thread, so this polls for it.
        Await.until(() -> !preferences.contains(CUTOFF_KEY));
    }
}
