// Stand-in for the Google Mobile Ads SDK's AdRequest: there is no ad server to send it to, so
// it carries nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /** The extras would go to the ad server with the request; there is none here. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
