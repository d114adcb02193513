/*
 * Drives ViewMediaActivity under Robolectric to check what its screen looks like when it starts.
 * On a first run it hands off to TutorialActivity before asking for anything. Later runs ask for
 * WRITE_EXTERNAL_STORAGE, show an explanation dialog on denial, and slide the drawer open on
 * grant. Each test writes the shared preferences the activity reads (tutorial flag, per-category
 * switches, scan flags), then builds the activity with start(), which records every controller so
 * tearDown can take them all down. Drawer checks read the NavigationView menu directly, and badge
 * checks compare the resource id each item's icon was created from.
 */
package dev.mark.timelycleaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.Records;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;

import org.junit.After;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen's frame (start, tutorial hand-off, permission), badges and drawer. */
@RunWith(RobolectricTestRunner.class)
public class ViewMediaActivityTest {
    /**
     * Name of the preferences file the activity reads; the key constants below live in it, so
     * tests steer the screen by writing them before a start or between lifecycle steps.
     */
    static final String PREFS = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
    static final String SHOW_TUTORIAL = "dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial";
    static final String ELIGIBILITY = "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";
    /**
     * Key prefix for the category switches: prefix plus a category plus "_cleaning_enabled" gives
     * one switch, e.g. CATEGORY + "video_cleaning_enabled".
     */
    static final String CATEGORY = "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the same Application the activity runs in, so values written with apply() are
     * visible to it at once, without waiting for the disk write.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    /**
     * Every controller built by start(), kept so tearDown can end each one and no activity
     * outlives its test.
     */
    private final List<ActivityController<ViewMediaActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.start();
        // Reports external storage as mounted for every test, so storage is present when the
        // activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Installed just now: no sharing or rating prompt is due.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
              .firstInstallTime = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        for (ActivityController<ViewMediaActivity> controller : started) {
            // Each controller was brought up to resumed, so it is taken down in lifecycle order:
            // pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
    }

    private ActivityController<ViewMediaActivity> start() {
        // setup() runs create, start, post-create, resume and visible, so the activity is on
        // screen when it is returned.
        ActivityController<ViewMediaActivity> controller =
              Robolectric.buildActivity(ViewMediaActivity.class).setup();
        started.add(controller);
        // Runs whatever the activity posted during setup, such as the tutorial hand-off or the
        // permission request, before the caller looks for it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Drains the queue of activities the app started and reports whether any targeted
     * TutorialActivity. Because the queue is emptied, a later call only sees starts made after
     * this one.
     */
    private boolean startedTutorial() {
        boolean tutorial = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // The |= keeps a match even when other intents follow it; an intent with no component
            // never counts.
            tutorial |= intent.getComponent() != null
                  && intent.getComponent().getClassName().equals(TutorialActivity.class.getName());
        }
        return tutorial;
    }

    /**
     * The returned Menu stays live: the same object shows items added or removed on later resumes,
     * which drawerFollowsTheCategorySettingsOnReturn relies on.
     */
    private static Menu drawer(ViewMediaActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.activity_view_media_nav_drawer)).getMenu();
    }

    private static int iconOf(ViewMediaActivity activity, int itemId) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so a badge
        // icon and a plain category icon can be told apart by id.
        return shadowOf(drawer(activity).findItem(itemId).getIcon()).getCreatedFromResId();
    }

    @Test
    public void opensWithToolbarDrawerAndTabsThenTutorialOnFirstRunAndStorageRequestLater() {
        // Databases are off by default, leaving six categories; switching them on makes the drawer
        // show all seven checked below.
        prefs.edit().putBoolean(CATEGORY + "databases_cleaning_enabled", true).apply();
        // SHOW_TUTORIAL is not yet written here, which counts as a first run.
        ViewMediaActivity first = start().get();

        assertEquals("Images", first.getSupportActionBar().getTitle());
        Menu drawer = drawer(first);
        assertEquals(7, drawer.size());
        for (int id : new int[]{R.id.activity_view_media_nav_drawer_menu_item_images,
              R.id.activity_view_media_nav_drawer_menu_item_videos, R.id.activity_view_media_nav_drawer_menu_item_gifs,
              R.id.activity_view_media_nav_drawer_menu_item_audio, R.id.activity_view_media_nav_drawer_menu_item_voice_notes,
              R.id.activity_view_media_nav_drawer_menu_item_documents, R.id.activity_view_media_nav_drawer_menu_item_databases}) {
            assertNotNull(drawer.findItem(id));
        }
        // On a fresh start Images is the checked item, matching the "Images" title.
        assertTrue(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_images).isChecked());
        TabLayout tabs = first.findViewById(R.id.activity_view_media_tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Sent", tabs.getTabAt(0).getText());
        assertEquals("Received", tabs.getTabAt(1).getText());
        assertEquals("Saved", tabs.getTabAt(2).getText());
        assertFalse(((DrawerLayout) first.findViewById(R.id.activity_view_media_nav_drawer_layout))
              .isDrawerOpen(Gravity.START));
        // First run: the tutorial, and no permission asked before it is done.
        assertTrue(startedTutorial());
        assertNull(shadowOf(first).getLastRequestedPermission());

        // With the tutorial flag false, the next start skips the tutorial and goes straight to the
        // storage request.
        prefs.edit().putBoolean(SHOW_TUTORIAL, false).apply();
        ViewMediaActivity denied = start().get();
        assertFalse(startedTutorial());
        // asked is kept and reused for the grant below, so both results answer the same permission
        // list.
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // A denial must leave the explanation dialog in place, found by its fragment tag.
        denied.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertNotNull(denied.getSupportFragmentManager().findFragmentByTag("PermissionRequestExplanationDialog"));

        // A third activity, started while the permission is still not held, so it asks again and
        // receives the grant.
        ViewMediaActivity granted = start().get();
        // The shadow holds the permission before the result arrives, so a check of the held
        // permission agrees with the result array.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        granted.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        DrawerLayout layout = granted.findViewById(R.id.activity_view_media_nav_drawer_layout);
        // The drawer opens through an animation that only advances when computeScroll runs. Up to
        // 20 steps of 50 ms (one second of looper time) give it room to finish, and the loop stops
        // as soon as the drawer is open.
        for (int frame = 0; frame < 20 && !layout.isDrawerOpen(Gravity.START); frame++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            layout.computeScroll(); // what each drawn frame does: the drawer slides on
        }
        assertTrue(layout.isDrawerOpen(Gravity.START));
    }

    @Test
    public void scanFlagsShowNewFileBadgesThatGoWhenTheCategoryIsSelected() throws Exception {
        // Tutorial off and permission held, so nothing stands between start and the scan this test
        // waits on.
        prefs.edit().putBoolean(SHOW_TUTORIAL, false).apply();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File storage = TestHost.storage();
        // Two videos and two gifs (one under Sent) should raise the video and gif flags; the lone
        // audio file is weighed against the two kept audio records added below.
        for (String path : new String[]{"WhatsApp/Media/WhatsApp Video/a.mp4", "WhatsApp/Media/WhatsApp Video/b.mp4",
              "WhatsApp/Media/WhatsApp Animated Gifs/c.gif", "WhatsApp/Media/WhatsApp Animated Gifs/Sent/d.gif",
              "WhatsApp/Media/WhatsApp Audio/e.mp3"}) {
            File file = new File(storage, path);
            assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
            assertTrue(file.createNewFile());
        }
        // One audio file found is not more than the two kept ones: audio gets no badge.
        Records.add(KeptAudioUri.uri, new File("/kept/f.mp3"));
        Records.add(KeptAudioUri.uri, new File("/kept/g.mp3"));
        // Prefix of the per-category flags written into prefs; each suffix below names a category.
        String flag = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_";
        ViewMediaActivity activity = start().get();

        // The flags are written off the main thread, so this polls. The audio flag is checked with
        // contains() because it is expected to be false, and only needs to have been written.
        Await.until(() -> prefs.getBoolean(flag + "video_files_added", false)
              && prefs.getBoolean(flag + "gif_files_added", false) && prefs.contains(flag + "audio_files_added"));
        int videos = R.id.activity_view_media_nav_drawer_menu_item_videos;
        int gifs = R.id.activity_view_media_nav_drawer_menu_item_gifs;
        // Flagged categories carry the new-releases icon; unflagged ones, including audio, keep
        // their own icon.
        assertEquals(R.drawable.ic_new_releases_black_24, iconOf(activity, videos));
        assertEquals(R.drawable.ic_new_releases_black_24, iconOf(activity, gifs));
        assertEquals(R.drawable.ic_nav_images, iconOf(activity, R.id.activity_view_media_nav_drawer_menu_item_images));
        assertEquals(R.drawable.ic_nav_audio, iconOf(activity, R.id.activity_view_media_nav_drawer_menu_item_audio));

        // Selecting videos shows that category, clears its flag and restores its own icon, while
        // the gif badge stays until gifs are selected.
        drawer(activity).performIdentifierAction(videos, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Videos", activity.getSupportActionBar().getTitle());
        // Using true as the default makes this fail if the key were removed rather than set to
        // false.
        assertFalse(prefs.getBoolean(flag + "video_files_added", true));
        assertEquals(R.drawable.ic_nav_videos, iconOf(activity, videos));
        assertEquals(R.drawable.ic_new_releases_black_24, iconOf(activity, gifs));
    }

    @Test
    public void drawerFollowsTheCategorySettingsOnReturn() {
        prefs.edit().putBoolean(SHOW_TUTORIAL, false).apply();
        ActivityController<ViewMediaActivity> controller = start();
        ViewMediaActivity activity = controller.get();
        Menu drawer = drawer(activity);
        // Default settings enable six categories, with databases the one left out.
        assertEquals(6, drawer.size());

        // Swapping videos for databases keeps the count at six but changes which items exist.
        prefs.edit().putBoolean(CATEGORY + "video_cleaning_enabled", false)
              .putBoolean(CATEGORY + "databases_cleaning_enabled", true).apply();
        // Pause then resume stands for coming back from settings; the drawer is rebuilt from prefs
        // on resume.
        controller.pause().resume();
        assertNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_videos));
        assertNotNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_databases));
        assertEquals(6, drawer.size());

        // Switching off the shown category moves the screen to the first one left.
        prefs.edit().putBoolean(CATEGORY + "image_cleaning_enabled", false).apply();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_images));
        // With images and videos both off, the first item left is GIFs, so the screen moves there.
        assertEquals("GIFs", activity.getSupportActionBar().getTitle());

        prefs.edit().putBoolean(CATEGORY + "video_cleaning_enabled", true)
              .putBoolean(CATEGORY + "image_cleaning_enabled", true).apply();
        controller.pause().resume();
        assertNotNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_videos));
        assertNotNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_images));
        assertEquals(7, drawer.size());

        // All seven switches are turned off in one edit, so a single resume sees them together.
        SharedPreferences.Editor none = prefs.edit();
        for (String key : new String[]{"image", "video", "gif", "audio", "voice_note", "documents", "databases"}) {
            none.putBoolean(CATEGORY + key + "_cleaning_enabled", false);
        }
        none.apply();
        controller.pause().resume();
        // With nothing enabled the drawer is empty, the title is blank, and the pager has no
        // adapter to build tabs from.
        assertEquals(0, drawer.size());
        assertEquals("", activity.getSupportActionBar().getTitle());
        assertNull(((ViewPager) activity.findViewById(R.id.activity_view_media_view_pager)).getAdapter());
    }
}
