/*
 * Resets process-wide state between Robolectric tests. start() clears WorkManager's static
 * singletons and runs its initializer provider again, and storage() hands out one external-storage
 * root, recreated each time.
 */
package dev.mark.timelycleaner;

import android.os.Environment;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;
import androidx.work.impl.constraints.trackers.Trackers;

import dev.mark.timelycleaner.utilities.WhatsAppLegacyPaths;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * What a device's process has and Robolectric's shared sandbox does not: the manifest's WorkManager
 * initializer provider run at start, and one storage root for the process.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void start() {
        // WorkManager keeps its instance and its constraint trackers (charging...) in static
        // fields, which outlive a test in Robolectric's shared sandbox; a device starts each
        // process without them.
        Trackers.setInstance(null);
        // Both the delegated instance and the default instance are cleared, so neither an earlier
        // test's override nor its default survives.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Registering the initializer under the manifest's authority runs its onCreate, which
        // initializes WorkManager afresh.
        Robolectric.setupContentProvider(WorkManagerInitializer.class,
              "dev.mark.timelycleaner.workmanager-init");
    }

    /**
     * The device's shared storage, mounted and empty. The app's path classes fix the storage root
     * when first loaded, while the host gives each test a new one: every test gets that first root
     * back, emptied, so none sees another's files.
     */
    public static File storage() {
        // The root is two levels above WhatsAppLegacyPaths.databasesDir: for a path a/b/c, the
        // root is a.
        File root = new File(WhatsAppLegacyPaths.databasesDir).getParentFile().getParentFile();
        delete(root);
        root.mkdirs();
        // Environment now reports this folder, mounted, as the external storage.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return root;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            // Children are deleted first because File.delete fails on a directory that is not
            // empty; listFiles returns null for plain files, which skips the loop.
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
