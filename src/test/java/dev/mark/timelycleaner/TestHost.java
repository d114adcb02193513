package dev.mark.timelycleaner;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;
import androidx.work.impl.constraints.trackers.Trackers;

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
        // WorkManager keeps its instance and its constraint trackers (charging...) in static
        // fields, which outlive a test in Robolectric's shared sandbox; a device starts each
        // process without them.
        Trackers.setInstance(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class,
              "dev.mark.timelycleaner.workmanager-init");
    }
}
