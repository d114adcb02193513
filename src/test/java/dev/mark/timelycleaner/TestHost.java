package dev.mark.timelycleaner;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The host's start-up step that a device does and Robolectric does not: the manifest's
 * WorkManager initializer provider.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void start() {
        // WorkManager keeps its instance in static fields that outlive each test's application
        // (a second initialisation throws): drop it, so each test starts one for its own.
        try {
            Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class,
              "dev.mark.timelycleaner.workmanager-init");
    }
}
