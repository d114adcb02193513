// Stand-in for the Google consent library's ConsentForm: the form comes from a consent server,
// and there is none here, so it never loads and is never shown.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public final class ConsentForm {

    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    /** Reports the error later on the main thread, as a load finishes there. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onConsentFormError("The consent form cannot load: there is no consent server.");
            }
        });
    }

    /** Only a loaded form shows, and none ever loads. */
    public void show() {
    }

    public static final class Builder {

        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The ad options are not recorded here, as no form is shown. In the library, they choose
         * which ad choices the form offers.
         */
        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
