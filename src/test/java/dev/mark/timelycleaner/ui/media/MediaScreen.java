package dev.mark.timelycleaner.ui.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.utilities.WhatsAppLegacyPaths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main screen on a device with mounted storage, the storage permission granted, the tutorial
 * seen and a cleaning cutoff of now. Files are made in the WhatsApp folders; the screen's scans,
 * loaders and actions run on their own threads, so checks poll with a timeout.
 */
abstract class MediaScreen {
    private static final String CUTOFF_KEY =
            "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = app.getSharedPreferences(
            "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    final long cutoff = System.currentTimeMillis();
    private int filesMade;
    ViewMediaActivity activity;
    ViewPager pager;

    /** The app's path classes fix the storage root when first loaded: the device's storage is there. */
    private final File root = new File(WhatsAppLegacyPaths.databasesDir).getParentFile().getParentFile();

    @Before
    public void prepareDevice() {
        TestHost.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        delete(root);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        preferences.edit().putBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", false)
                .putLong(CUTOFF_KEY, cutoff).commit();
    }

    @After
    public void emptyStorage() {
        delete(root);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** A file modified before the cutoff; each one a second later than the one made before. */
    File old(String directory, String name) throws IOException {
        return file(directory, name, cutoff - 86_400_000L + 1000L * ++filesMade);
    }

    File file(String directory, String name, long modified) throws IOException {
        File file = new File(directory, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        file.setLastModified(modified);
        return file;
    }

    /** Records the file as kept, as an earlier Save did. */
    void keep(File file) {
        ContentValues row = new ContentValues();
        row.put("file_path", file.getAbsolutePath());
        row.put("parent_directory", file.getParent());
        row.put("file_last_modified_time", file.lastModified());
        app.getContentResolver().insert(KeptImagesUri.uri, row);
    }

    void start() {
        activity = Robolectric.buildActivity(ViewMediaActivity.class).setup().get();
        pager = activity.findViewById(R.id.activity_view_media_view_pager);
    }

    void openCategory(int drawerItemId) {
        NavigationView drawer = activity.findViewById(R.id.activity_view_media_nav_drawer);
        drawer.getMenu().performIdentifierAction(drawerItemId, 0);
        idle();
    }

    /** Selects the tab through the pager and returns the list it shows. */
    AbsListView tab(int position) {
        pager.setCurrentItem(position);
        idle();
        return list(((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView());
    }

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
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            names.add(new File(row.getString(row.getColumnIndexOrThrow("file_path"))).getName());
        }
        Collections.sort(names);
        return String.join(" ", names);
    }

    void assertTabShows(int position, String names) {
        await(() -> shown(tab(position)).equals(names));
        assertEquals(names, shown(tab(position)));
    }

    /** Checks the rows at the positions, which starts the list's contextual action mode. */
    ActionMode select(AbsListView list, int... positions) throws Exception {
        for (int position : positions) list.setItemChecked(position, true);
        idle();
        Field field = ViewMediaActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
