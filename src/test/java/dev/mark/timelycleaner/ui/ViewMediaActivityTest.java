package dev.mark.timelycleaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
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

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;
import dev.mark.timelycleaner.utilities.ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver;
import dev.mark.timelycleaner.utilities.ResetNewFilesIndicatorPreferencesBroadcastReceiver;
import dev.mark.timelycleaner.utilities.WhatsAppLegacyPaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The main screen's frame: start, tutorial hand-off, permission, drawer, badges, resets. */
@RunWith(RobolectricTestRunner.class)
public class ViewMediaActivityTest {
    static final String PREFS = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
    static final String SHOW_TUTORIAL = "dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial";
    static final String ELIGIBILITY = "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";
    static final String CATEGORY = "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    private final List<ActivityController<ViewMediaActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Installed just now: no sharing or rating prompt is due.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
              .firstInstallTime = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        for (ActivityController<ViewMediaActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private ActivityController<ViewMediaActivity> start() {
        ActivityController<ViewMediaActivity> controller =
              Robolectric.buildActivity(ViewMediaActivity.class).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    private boolean startedTutorial() {
        boolean tutorial = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            tutorial |= intent.getComponent() != null
                  && intent.getComponent().getClassName().equals(TutorialActivity.class.getName());
        }
        return tutorial;
    }

    private static Menu drawer(ViewMediaActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.activity_view_media_nav_drawer)).getMenu();
    }

    private static int iconOf(ViewMediaActivity activity, int itemId) {
        return shadowOf(drawer(activity).findItem(itemId).getIcon()).getCreatedFromResId();
    }

    @Test
    public void opensWithToolbarDrawerAndTabsThenTutorialOnFirstRunAndStorageRequestLater() {
        prefs.edit().putBoolean(CATEGORY + "databases_cleaning_enabled", true).apply();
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

        prefs.edit().putBoolean(SHOW_TUTORIAL, false).apply();
        ViewMediaActivity denied = start().get();
        assertFalse(startedTutorial());
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        denied.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertNotNull(denied.getSupportFragmentManager().findFragmentByTag("PermissionRequestExplanationDialog"));

        ViewMediaActivity granted = start().get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        granted.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        DrawerLayout layout = granted.findViewById(R.id.activity_view_media_nav_drawer_layout);
        for (int frame = 0; frame < 20 && !layout.isDrawerOpen(Gravity.START); frame++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            layout.computeScroll(); // what each drawn frame does: the drawer slides on
        }
        assertTrue(layout.isDrawerOpen(Gravity.START));
    }

    @Test
    public void scanFlagsShowNewFileBadgesThatGoWhenTheCategoryIsSelected() throws Exception {
        prefs.edit().putBoolean(SHOW_TUTORIAL, false).apply();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String path : new String[]{WhatsAppLegacyPaths.videoDir + "/a.mp4", WhatsAppLegacyPaths.videoDir + "/b.mp4",
              WhatsAppLegacyPaths.gifsDir + "/c.gif", WhatsAppLegacyPaths.gifsSentDir + "/d.gif"}) {
            File file = new File(path);
            assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
            assertTrue(file.isFile() || file.createNewFile());
        }
        String videoFlag = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_video_files_added";
        String gifFlag = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_gif_files_added";
        ViewMediaActivity activity = start().get();

        await(() -> prefs.getBoolean(videoFlag, false) && prefs.getBoolean(gifFlag, false));
        int videos = R.id.activity_view_media_nav_drawer_menu_item_videos;
        int gifs = R.id.activity_view_media_nav_drawer_menu_item_gifs;
        assertEquals(R.drawable.ic_new_releases_black_24, iconOf(activity, videos));
        assertEquals(R.drawable.ic_new_releases_black_24, iconOf(activity, gifs));
        assertEquals(R.drawable.ic_nav_images, iconOf(activity, R.id.activity_view_media_nav_drawer_menu_item_images));

        drawer(activity).performIdentifierAction(videos, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Videos", activity.getSupportActionBar().getTitle());
        assertFalse(prefs.getBoolean(videoFlag, true));
        assertEquals(R.drawable.ic_nav_videos, iconOf(activity, videos));
        assertEquals(R.drawable.ic_new_releases_black_24, iconOf(activity, gifs));
    }

    @Test
    public void drawerFollowsTheCategorySettingsOnReturn() {
        prefs.edit().putBoolean(SHOW_TUTORIAL, false).apply();
        ActivityController<ViewMediaActivity> controller = start();
        ViewMediaActivity activity = controller.get();
        Menu drawer = drawer(activity);
        assertEquals(6, drawer.size());

        prefs.edit().putBoolean(CATEGORY + "video_cleaning_enabled", false)
              .putBoolean(CATEGORY + "databases_cleaning_enabled", true).apply();
        controller.pause().resume();
        assertNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_videos));
        assertNotNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_databases));
        assertEquals(6, drawer.size());

        // Switching off the shown category moves the screen to the first one left.
        prefs.edit().putBoolean(CATEGORY + "image_cleaning_enabled", false).apply();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_images));
        assertEquals("GIFs", activity.getSupportActionBar().getTitle());

        prefs.edit().putBoolean(CATEGORY + "video_cleaning_enabled", true)
              .putBoolean(CATEGORY + "image_cleaning_enabled", true).apply();
        controller.pause().resume();
        assertNotNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_videos));
        assertNotNull(drawer.findItem(R.id.activity_view_media_nav_drawer_menu_item_images));
        assertEquals(7, drawer.size());

        SharedPreferences.Editor none = prefs.edit();
        for (String key : new String[]{"image", "video", "gif", "audio", "voice_note", "documents", "databases"}) {
            none.putBoolean(CATEGORY + key + "_cleaning_enabled", false);
        }
        none.apply();
        controller.pause().resume();
        assertEquals(0, drawer.size());
        assertEquals("", activity.getSupportActionBar().getTitle());
        assertNull(((ViewPager) activity.findViewById(R.id.activity_view_media_view_pager)).getAdapter());
    }

    /** The alarms with request codes 21 and 22, to the two reset receivers. */
    private static List<ShadowAlarmManager.ScheduledAlarm> resetAlarms(ShadowAlarmManager alarms) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            int code = shadowOf(alarm.operation).getRequestCode();
            String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            if (code == 21 && receiver.equals(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class.getName())
                  || code == 22 && receiver.equals(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Job 25's rules (its main path is in monitoring.ResetReceiversTest). */
    @Test
    public void resetsSkipAnEligibilityTimeUnderTenMinutesOldAndStopOnceThisCyclesNoticeIsPosted()
          throws Exception {
        long recent = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(9);
        prefs.edit().putBoolean(SHOW_TUTORIAL, false).putLong(ELIGIBILITY, recent).apply();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ActivityController<ViewMediaActivity> controller = start();
        Thread.sleep(300);
        assertEquals(recent, prefs.getLong(ELIGIBILITY, 0));
        controller.pause();
        assertEquals(2, resetAlarms(alarms).size());
        controller.resume();

        long expired = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        prefs.edit().putLong(ELIGIBILITY, expired).putBoolean("dev.mark.timelycleaner.cleaning.notifications."
              + "NotificationsJobService.first_notification_executed_this_cycle", true).apply();
        controller.pause();
        assertEquals(0, resetAlarms(alarms).size());
        start();
        Thread.sleep(300);
        assertEquals(expired, prefs.getLong(ELIGIBILITY, 0));
    }
}
