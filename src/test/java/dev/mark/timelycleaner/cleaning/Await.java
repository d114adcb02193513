package dev.mark.timelycleaner.cleaning;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** The receivers and the service work on their own threads: idle the main looper until done. */
final class Await {
    private Await() {
    }

    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pause();
        }
    }

    /** For checking that nothing happens: lets any started work run for a while. */
    static void settle() {
        long end = System.currentTimeMillis() + 1_000;
        while (System.currentTimeMillis() < end) {
            pause();
        }
    }

    private static void pause() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
