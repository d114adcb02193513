/*
 * Defers one action until the interstitial ad has loaded or seven seconds pass, whichever comes
 * first, and shows a progress bar meanwhile. runWhenLoaded stores the action and either runs it at
 * once when the loaded flag is set or starts the timeout. onAdLoaded and the timer's finish each
 * run the stored action and clear it, so it runs once per wait. Progress bar changes are posted to
 * a handler on the main looper.
 */
package dev.mark.timelycleaner.ads;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.TimeUnit;

public final class InterstitialAdLoader {

    /**
     * Set by onAdLoaded and rewritten by isAdLoaded; decides whether runWhenLoaded runs
     * immediately.
     */
    private boolean adLoaded;

    private final InterstitialAd interstitialAd;

    private final Handler handler;

    private final String logTag;

    private final ProgressBar progressBar;

    private final CountDownTimer timeoutTimer;

    /**
     * Only one action waits at a time; a later runWhenLoaded replaces an earlier unrun one.
     */
    private Runnable pendingAction;

    public InterstitialAdLoader(@NonNull InterstitialAd interstitialAd,
                                @NonNull ProgressBar progressBar) {

        this.interstitialAd = interstitialAd;
        this.progressBar =  progressBar;

        this.handler = new Handler(Looper.getMainLooper());

        this.logTag = InterstitialAdLoader.class.getSimpleName();

        // Seven-second timeout ticking each second; only onFinish does work, running the action
        // without marking the ad loaded.
        this.timeoutTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(7),
                TimeUnit.SECONDS.toMillis(1)) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                postProgressVisibility(View.INVISIBLE);

                Runnable pending = pendingAction;

                if (pending != null) {

                    pending.run();
                }

                pendingAction = null;
            }

        };
    }

    public final void onAdLoaded() {

        Log.d(this.logTag, " Interstitial Ad has loaded");

        postProgressVisibility(View.INVISIBLE);

        // Cancelling here stops onFinish from running the action a second time.
        timeoutTimer.cancel();

        this.adLoaded = true;

        Runnable pending = pendingAction;

        if (pending != null) {

            pending.run();
        }

        pendingAction = null;
    }

    public final boolean isAdLoaded() {

        // Returns the ad's isLoading value and stores its negation, so while no load is in
        // progress the next runWhenLoaded runs at once.
        boolean loaded = interstitialAd.isLoading();

        this.adLoaded = !loaded;

        Log.d(logTag, " Interstitial Ad loaded status: " + loaded);

        return loaded;
    }

    public final void runWhenLoaded(Runnable runnable) {

        this.pendingAction = runnable;

        if (adLoaded) {

            postProgressVisibility(View.INVISIBLE);

            Log.d(logTag,
                    " Interstitial Ad has already been loaded, executing runnable"
            );

            // Run at once, so a later onAdLoaded has nothing left to run again.
            pendingAction = null;

            runnable.run();
        } else {

            postProgressVisibility(View.VISIBLE);

            timeoutTimer.start();
        }
    }

    private void postProgressVisibility(int visibility) {

        handler.post(new Runnable() {

            @Override
            public final void run() {

                progressBar.setVisibility(visibility);
            }
        });
    }

}
