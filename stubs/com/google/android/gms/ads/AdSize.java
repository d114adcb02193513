// Stand-in for the Google Mobile Ads SDK's AdSize: the width asked for, kept; no ad is ever
// drawn at it.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private final int widthDp;

    private AdSize(int widthDp) {
        this.widthDp = widthDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp);
    }
}
