package dev.mark.timelycleaner;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's start-up step that a device does and Robolectric does not: the manifest's
 * WorkManager initializer provider.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void start() {
        // A device starts in a new process; Robolectric keeps static fields from test to test,
        // so the previous test's WorkManager is dropped first.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class,
              "dev.mark.timelycleaner.workmanager-init");
    }
}
