/*
 * Shows an interstitial ad only after a growing delay. requestAd asks the controller for a loaded
 * ad and shows it only when the delay has passed since the last reported time, then lengthens the
 * delay by five seconds. Reported times are forwarded to one optional listener, which callers set
 * or clear through the returned RetryState.
 */
package dev.mark.timelycleaner.ads;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.InterstitialAd;

import dev.mark.timelycleaner.utilities.ObjectNullChecks;

import java.util.concurrent.TimeUnit;

public final class AdRequestScheduler implements TimeListener {

    private final AdController controller;

    /**
     * A single instance is returned by every requestAd call, so callers share its loaded flag.
     */
    private RetryState state = new RetryState();

    private long lastAttemptTime;

    private int retryDelaySeconds = 30;

    private TimeListener listener;

    public AdRequestScheduler(AdController controller) {
        this.controller = controller;
    }

    private boolean isRetryDue() {

        // Example: with lastAttemptTime 1000 ms and a 30 s delay, the ad is due from 31000 ms;
        // lastAttemptTime starts at 0, so before any report it is already due.
        final long dueTime = lastAttemptTime + TimeUnit.SECONDS.toMillis(retryDelaySeconds);
        return System.currentTimeMillis() >= dueTime;
    }

    public InterstitialAdLoader getLoader() {

        return controller.getLoader();
    }

    public RetryState requestAd() {

        final InterstitialAd interstitialAd = controller.getReadyAd();

        if (shouldRetry(interstitialAd)) {

            interstitialAd.show();
            state.setLoaded(true);
            retryDelaySeconds += 5;
        } else {

            state.setLoaded(false);
        }

        return state;
    }

    private boolean shouldRetry(@Nullable InterstitialAd ad) {

        return !ObjectNullChecks.isNull(ad) && isRetryDue();
    }

    @Override
    public void onTimeChanged(long newTime) {

        lastAttemptTime = newTime;

        if (!ObjectNullChecks.isNull(listener)) {

            listener.onTimeChanged(newTime);
        }
    }

    public class RetryState {

        private boolean loaded;

        public void clearListener() {

            listener = null;
        }

        public boolean isLoaded() {

            return loaded;
        }

        private void setLoaded(boolean loaded) {

            this.loaded = loaded;
        }

        public void setListener(TimeListener newListener) {

            listener = newListener;
        }

    }

}
