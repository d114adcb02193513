package dev.mark.timelycleaner;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's start-up step that a device does and Robolectric does not: the manifest's
 * WorkManager initializer provider. Each test is a fresh app process, so the WorkManager left by
 * an earlier test in the same JVM is dropped first.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void start() {
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class,
              "dev.mark.timelycleaner.workmanager-init");
    }
}
