// Stand-in for the Google consent library's ConsentInformation: there is no consent server, so
// the location comes from the debug geography alone and an update answers with the status kept
// on the device.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

    private static final String PREFERENCES_NAME = "com.google.ads.consent.stand_in";
    private static final String KEY_CONSENT_STATUS = "consent_status";

    private static ConsentInformation instance;

    private final Context context;
    private final SharedPreferences preferences;

    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** One per application, as the code gets it anew in each activity. */
    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ConsentInformation(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Applied on any device here; the library applies a debug geography only on devices added as
     * test devices.
     */
    public void setDebugGeography(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    /**
     * NOT_EEA gives false and EEA true. Without a debug geography only a server could tell the
     * location; there is none, so the location is unknown and the answer is true.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return debugGeography != DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(KEY_CONSENT_STATUS, consentStatus.name()).apply();
    }

    /**
     * Answers later on the main thread, as the server's answer would: the caller finishes its
     * set-up before the listener runs.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // The publisher ids are ignored, and the failure callback is never called.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }
}
