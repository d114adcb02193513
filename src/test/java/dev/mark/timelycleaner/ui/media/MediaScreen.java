/*
 * Shared setup for the media screen tests. Before each test it starts the test host, grants
 * storage permission, marks the tutorial seen and stores a cleaning cutoff of now. Helpers then
 * make files with controlled modification times, launch ViewMediaActivity and switch categories
 * through its navigation drawer. They also find the list inside a tab or fragment and read file
 * names from its cursor rows. Lists fill on other threads, so assertTabShows polls until the names
 * match and, on timeout, reports the difference.
 */
package dev.mark.timelycleaner.ui.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.Records;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.database.KeptImagesUri;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main screen on a device with mounted storage, the storage permission granted, the tutorial
 * seen and a cleaning cutoff of now. Files are made in the WhatsApp folders; the screen's scans,
 * loaders and actions run on their own threads, so checks poll with a timeout.
 */
abstract class MediaScreen {
    /**
     * The preference key the screen reads as the cleaning cutoff; prepareDevice stores cutoff
     * under it.
     */
    static final String CUTOFF_KEY =
            "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = app.getSharedPreferences(
            "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    /**
     * Taken once per test instance, so every file time and the stored cutoff share the same
     * reference point.
     */
    final long cutoff = System.currentTimeMillis();
    /**
     * Grows with each old() call so their modification times are distinct and increasing.
     */
    private int filesMade;
    private File storage;
    ViewMediaActivity activity;
    ViewPager pager;

    @Before
    public void prepareDevice() {
        TestHost.start();
        // The storage root is taken from TestHost after it starts, so files are made where the
        // screen scans.
        storage = TestHost.storage();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preferences.edit().putBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", false)
                .putLong(CUTOFF_KEY, cutoff).commit();
    }

    /**
     * A file in the folder (its path on the storage) modified before the cutoff; each one a second
     * later than the one made before.
     */
    File old(String folder, String name) throws IOException {
        // For example, the first old file is dated cutoff − 86,400,000 + 1,000 ms and the third
        // cutoff − 86,397,000 ms. All stay before the cutoff as long as fewer than 86,400 are
        // made.
        return file(folder, name, cutoff - 86_400_000L + 1000L * ++filesMade);
    }

    File file(String folder, String name, long modified) throws IOException {
        File file = new File(storage, folder + "/" + name);
        // Creates every missing folder on the path; the boolean result is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The name is written as content so every file is non-empty.
            out.write(name.getBytes());
        }
        // Set after the stream closes, because writing would otherwise overwrite the chosen
        // modification time.
        file.setLastModified(modified);
        return file;
    }

    /** Records the file as kept, as an earlier Save did. */
    void keep(File file) {
        Records.add(KeptImagesUri.uri, file);
    }

    void start() {
        // setup() drives the activity through create, start and resume, which is when its scan
        // begins. Files and preferences must therefore be in place before this call.
        activity = Robolectric.buildActivity(ViewMediaActivity.class).setup().get();
        pager = activity.findViewById(R.id.activity_view_media_view_pager);
    }

    void openCategory(int drawerItemId) {
        NavigationView drawer = activity.findViewById(R.id.activity_view_media_nav_drawer);
        // Triggers the drawer item as a tap would; idle() then runs the fragment and view changes
        // posted to the main looper.
        drawer.getMenu().performIdentifierAction(drawerItemId, 0);
        idle();
    }

    /** Selects the tab through the pager and returns the list it shows. */
    AbsListView tab(int position) {
        pager.setCurrentItem(position);
        idle();
        // Asks the adapter for the fragment at the position and searches its view for the list,
        // which may be nested.
        return list(((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView());
    }

    /**
     * Depth-first search returning the first AbsListView found, or null when the view tree has
     * none.
     */
    static AbsListView list(View view) {
        if (view instanceof AbsListView) return (AbsListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** The names of the files a list shows, sorted and joined by spaces. */
    static String shown(AbsListView list) {
        List<String> names = new ArrayList<>();
        // A null list yields an empty string, which matches an expected empty tab.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            // Each row is a cursor positioned on one file; getColumnIndexOrThrow fails loudly if
            // the file_path column is missing.
            names.add(new File(row.getString(row.getColumnIndexOrThrow("file_path"))).getName());
        }
        // Sorting makes the check independent of the order in which the list returns rows.
        Collections.sort(names);
        return String.join(" ", names);
    }

    void assertTabShows(int position, String names) {
        try {
            // The tab is selected again on every poll, so each check reads the list as it stands
            // at that moment.
            Await.until(() -> shown(tab(position)).equals(names));
        } catch (AssertionError timedOut) {
            // On timeout, this gives a message showing expected and actual names. If the list
            // happened to match just now, the original timeout is rethrown instead.
            assertEquals(names, shown(tab(position)));
            throw timedOut;
        }
    }

    /** Checks the rows at the positions, which starts the list's contextual action mode. */
    ActionMode select(AbsListView list, int... positions) throws Exception {
        for (int position : positions) list.setItemChecked(position, true);
        idle();
        // Reads the activity's private actionMode field by reflection, so renaming that field
        // breaks every test using select().
        Field field = ViewMediaActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    static void idle() {
        // Runs only tasks queued on the main looper; work on background threads is not waited for
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
