package dev.mark.timelycleaner;

import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;

/**
 * The host's start-up step that a device does and Robolectric does not: the manifest's
 * WorkManager initializer provider.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void start() {
        Robolectric.setupContentProvider(WorkManagerInitializer.class,
              "dev.mark.timelycleaner.workmanager-init");
    }
}
