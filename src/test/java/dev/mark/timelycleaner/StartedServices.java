/*
 * Connects Robolectric's record of started services to actually running them: take() drains the
 * recorded intents, and run() feeds them to one service instance.
 */
package dev.mark.timelycleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The host records the services the app starts and runs none: these run them as a device would. */
public final class StartedServices {
    private StartedServices() {
    }

    /** The services started since the last call, in order. */
    public static List<Intent> take() {
        List<Intent> started = new ArrayList<>();
        // Each getNextStartedService call removes an intent, so the loop stops once the queue is
        // empty and the next take() starts fresh.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /**
     * One instance takes each start in turn and runs until it has stopped itself after the last
     * one; the caller then ends it (destroy), as the system does.
     */
    public static ServiceController<? extends Service> run(Class<? extends Service> service, List<Intent> starts) {
        ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
        for (int i = 0; i < starts.size(); i++) {
            // Start ids run from 1, as the system numbers them, so three starts get 1, 2 and 3.
            controller.withIntent(starts.get(i)).startCommand(0, i + 1);
        }
        // Waits for stopSelf with the last start id, which is 3 in that example; the service is
        // left created for the caller to destroy.
        Await.until(() -> shadowOf(controller.get()).getStopSelfId() == starts.size());
        return controller;
    }
}
