/*
 * Turns the consent status reported by ConsentInformation into an AdRequest and hands it to a
 * ConsentResultListener. When the request location is known to be outside the EEA, a personalized
 * request is sent at once. Otherwise a known status is applied directly. An UNKNOWN status, once a
 * day has passed since install, asks the hosting activity for consent, then loads and shows a
 * consent form whose close result is applied the same way. The form is created lazily and cached
 * in one field shared by showConsentForm, getConsentForm and the form's listener.
 */
package dev.mark.timelycleaner.ads;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ui.UserConsentRequestCoordinator;
import dev.mark.timelycleaner.ui.UserConsentRequestCoordinator.UserConsentCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public final class ConsentManager implements ConsentInfoUpdateListener {

    private final Activity activity;
    private final ConsentInformation consentInformation;
    private final ConsentResultListener callback;
    /**
     * Created on first use by showConsentForm or getConsentForm and reused afterwards; the form
     * listener reads it to show the loaded form.
     */
    private ConsentForm consentForm;

    /**
     * May be called more than once: once from the status update path and again after the form is
     * closed with a known status.
     */
    public interface ConsentResultListener {
        void onAdRequestReady(AdRequest adRequest);
    }

    public ConsentManager(Activity activity,
                          ConsentInformation consentInformation,
                          ConsentResultListener callback) {
        this.activity = activity;
        this.consentInformation = consentInformation;
        this.callback = callback;
    }

    private void showConsentForm() {

        URL privacyUrl = getPrivacyPolicyUrl();

        if (consentForm == null) {
            // Create the consent form if it doesn't exist yet.
            consentForm = createConsentForm(privacyUrl);
        }

        // Loading is asynchronous; the form is shown from onConsentFormLoaded once loading
        // finishes.
        consentForm.load();
    }

    @Nullable
    private URL getPrivacyPolicyUrl() {

        URL privacyUrl = null;

        // A malformed string resource yields null rather than an exception, and that null URL is
        // then passed to the form builder.
        try {
            privacyUrl = new URL(activity.getString(R.string.privacy_policy_uri));
        } catch (MalformedURLException e) {
            // Leave the URL null if it is malformed
        }

        return privacyUrl;
    }

    private boolean hasInstallGracePassed() {

        long firstInstallTime;

        try {
            //noinspection deprecation
            firstInstallTime = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException ex) {
            // When the package cannot be found, install time is treated as now, so the one-day
            // grace has not passed.
            firstInstallTime = System.currentTimeMillis();
        }

        // Example: installed at time T, the grace ends at T + 86,400,000 ms; before that no
        // consent is requested.
        long gracePeriod = firstInstallTime + TimeUnit.DAYS.toMillis(1);

        return System.currentTimeMillis() >= gracePeriod;
    }

    private void applyConsentStatus(ConsentStatus consentStatus) {

        AdRequest.Builder builder;

        // Only NON_PERSONALIZED adds network extras; PERSONALIZED and any other status produce a
        // plain request.
        if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED)) {

            Bundle extras = new Bundle();
            // Network extras that request non-personalized ads and set the maximum ad content
            // rating to T.
            extras.putString("npa", "1");
            extras.putString("max_ad_content_rating", "T");

            builder = new AdRequest.Builder();

            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {

            builder = new AdRequest.Builder();
        }

        AdRequest adRequest = builder.build();

        callback.onAdRequestReady(adRequest);
    }

    /**
     * When consentInformation.isRequestLocationInEeaOrUnknown() is false, a PERSONALIZED request is sent without looking at the
     * status. Otherwise a known status is applied, and a null status does nothing.
     */
    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {

        // User's consent status successfully updated.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {

            if (consentStatus != null) {

                if (!consentStatus.equals(ConsentStatus.UNKNOWN)) {

                    applyConsentStatus(consentStatus);
                } else {

                    // Within the first day after install nothing happens, so no AdRequest is
                    // delivered on this path.
                    if (hasInstallGracePassed()) {

                        // The hosting activity must implement UserConsentRequestCoordinator, or
                        // the cast below throws ClassCastException; the form loads only once it
                        // reports consent granted.
                        UserConsentCallback consentCallback = new UserConsentCallback() {

                            @Override
                            public void onConsentGranted() {

                                showConsentForm();
                            }
                        };

                        ((UserConsentRequestCoordinator)activity).requestConsent(consentCallback);
                    }
                }
            }
        } else {

            applyConsentStatus(ConsentStatus.PERSONALIZED);
        }
    }

    /**
     * Lazily creates the shared form with the current privacy URL, the same instance
     * showConsentForm loads.
     */
    public ConsentForm getConsentForm() {

        if (consentForm == null) {

            consentForm = createConsentForm(getPrivacyPolicyUrl());
        }

        return consentForm;
    }

    private ConsentForm createConsentForm(URL privacyUrl) {

        // Offers both personalized and non-personalized choices; the listener refers to the
        // consentForm field rather than to the built object.
        return new ConsentForm.Builder(activity, privacyUrl).withListener(new ConsentFormListener() {

            @Override
            public void onConsentFormLoaded() {

                // Skips showing when the activity is finishing or the field has not been set.
                if ((consentForm != null) && !activity.isFinishing()) {
                    consentForm.show();
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                // Consent form error.
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // Consent form was closed.

                if (!consentStatus.equals(ConsentStatus.UNKNOWN)) {

                    applyConsentStatus(consentStatus);
                }
            }

            @Override
            public void onConsentFormOpened() {
            }
        }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
    }

    /**
     * Falls back to the status from consentInformation.getConsentStatus(). A null or UNKNOWN value delivers
     * nothing, and this path never shows the form.
     */
    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        // User's consent status failed to update.

        if (consentInformation.isRequestLocationInEeaOrUnknown()) {

            ConsentStatus consentStatus = consentInformation.getConsentStatus();

            if ((consentStatus != null) && !consentStatus.equals(ConsentStatus.UNKNOWN)) {

                applyConsentStatus(consentStatus);
            }
        } else {

            applyConsentStatus(ConsentStatus.PERSONALIZED);
        }
    }

}
