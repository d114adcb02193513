// Stand-in for the Google Mobile Ads SDK's AdListener: the events an ad reports; each does
// nothing unless overridden. No ad loads here, so none is ever reported.
package com.google.android.gms.ads;

/**
 * The library's listener also has failed-load, opened and clicked events.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
