/*
 * Holds one interstitial ad together with its loader and keeps the most recent AdRequest. The
 * request is loaded when it is set, when a time change is reported, and when a ready ad is asked
 * for before one has loaded. Load completion is forwarded to the loader.
 */
package dev.mark.timelycleaner.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class AdController implements TimeListener, AdReloadable {

    private final InterstitialAd interstitialAd;
    private final InterstitialAdLoader loader;

    /**
     * Null until setPendingRequest is called; every load attempt is skipped while it stays null.
     */
    private AdRequest pendingRequest;

    public AdController(InterstitialAd interstitialAd,
                        InterstitialAdLoader loader) {
        this.interstitialAd = interstitialAd;
        this.loader = loader;
    }

    private void loadPendingRequest() {

        AdRequest adRequest = pendingRequest;

        if (adRequest != null) {

            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Returns null when interstitialAd.isLoaded() is false, and starts a load as a side effect.
     */
    @Nullable
    InterstitialAd getReadyAd() {

        InterstitialAd adReturn = null;

        if (interstitialAd.isLoaded()) {

            adReturn = interstitialAd;
        } else {

            loadPendingRequest();
        }

        return adReturn;
    }

    @NonNull
    InterstitialAdLoader getLoader() {

        return loader;
    }

    public void notifyAdLoaded() {

        loader.onAdLoaded();
    }

    public void setPendingRequest(AdRequest pendingRequest) {

        this.pendingRequest = pendingRequest;
        loadPendingRequest();
    }

    /**
     * Each reported time change retries the load with the stored request.
     */
    @Override
    public void onTimeChanged(long newTime) {

        loadPendingRequest();
    }

}
