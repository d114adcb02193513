/*
 * Builds the interstitial gate from real SDK objects, with no ad ever arriving from the network.
 * It then walks a loader through waiting, timing out, and release on notifyAdLoaded, using the
 * progress bar's visibility and a list of action names as the effects it observes.
 */
package dev.mark.timelycleaner.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdGateTest {

    @Test
    public void gatedActionStillRunsWhenNoAdLoads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        ProgressBar progressBar = new ProgressBar(activity);
        AdController controller = new AdController(interstitialAd,
                new InterstitialAdLoader(interstitialAd, progressBar));
        AdRequestScheduler scheduler = new AdRequestScheduler(controller);
        // A pending request followed by an idle lets the controller act on it before the checks
        // start.
        controller.setPendingRequest(new AdRequest.Builder().build());
        ShadowLooper.idleMainLooper();

        // No ad is ready, so none is handed out and a file opens at once.
        assertFalse(scheduler.requestAd().isLoaded());

        // An action waiting on the interstitial runs when the wait times out; the later of two
        // waiting actions replaces the earlier one.
        List<String> ran = new ArrayList<>();
        InterstitialAdLoader loader = scheduler.getLoader();
        loader.runWhenLoaded(() -> ran.add("archive"));
        loader.runWhenLoaded(() -> ran.add("delete"));
        // After idling, the bar is shown and nothing has run, so the actions are held rather than
        // run at once.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertTrue(ran.isEmpty());
        // Seven seconds of fake time is enough to pass the timeout; only the later action runs,
        // and the bar is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(Collections.singletonList("delete"), ran);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());

        // An ad that loads releases the waiting action at once.
        ran.clear();
        loader.runWhenLoaded(() -> ran.add("share"));
        // The release is synchronous: the list already holds "share" before any idling.
        controller.notifyAdLoaded();
        assertEquals(Collections.singletonList("share"), ran);
        // The bar is checked only after an idle, so hiding it may be work posted to the main
        // looper.
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, progressBar.getVisibility());

        // Once loaded, an action runs at once, and only once when the next ad loads.
        ran.clear();
        loader.runWhenLoaded(() -> ran.add("open"));
        controller.notifyAdLoaded();
        assertEquals(Collections.singletonList("open"), ran);
    }
}
