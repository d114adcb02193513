/*
 * Polling helpers for tests. until() loops, idling the main looper and checking a condition each
 * time; the other two methods build their conditions from a receiver's pending result or from an
 * executor's task counts and then hand them to until().
 */
package dev.mark.timelycleaner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app works on its own threads (receivers that go async, services, workers, the main screen's
 * tasks): these wait for it with a timeout, idling the main looper meanwhile.
 */
public final class Await {
    private Await() {
    }

    public static void until(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                // The deadline is checked only after a failed check, so a condition that turns
                // true on the last pass still passes. This AssertionError is an Error, so it
                // escapes the catch below without being wrapped.
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition, and an interruption of the sleep, end the wait
            // as a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the receiver has finished the broadcast it took last, work on its own threads
     * included: for checking what it did not do.
     */
    public static void receiverDone(Class<? extends BroadcastReceiver> receiver) {
        ShadowLooper.idleMainLooper();
        for (ShadowApplication.Wrapper registered :
                shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only the first registered instance of the class is examined.
            if (receiver.isInstance(registered.broadcastReceiver)) {
                BroadcastReceiver.PendingResult result =
                        shadowOf(registered.broadcastReceiver).getOriginalPendingResult();
                // A null pending result means that receiver instance never took a broadcast.
                assertNotNull(receiver.getSimpleName() + " took no broadcast", result);
                ShadowBroadcastPendingResult shadow = Shadow.extract(result);
                until(shadow.getFuture()::isDone);
                return;
            }
        }
        throw new AssertionError(receiver.getSimpleName() + " is not registered");
    }

    /** Waits until the pool has run every task it was given so far. */
    public static void tasksDone(ExecutorService pool) {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool;
        // Equal counts mean every task given so far has finished. A task added during the wait
        // raises getTaskCount, so it is waited for too.
        until(() -> executor.getCompletedTaskCount() == executor.getTaskCount());
    }
}
