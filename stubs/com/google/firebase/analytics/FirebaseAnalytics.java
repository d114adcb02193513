// Stand-in for Firebase Analytics: there is no analytics server, so the user properties and the
// collection flag are only kept on the device.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public final class FirebaseAnalytics {

    private static final String PREFERENCES_NAME = "com.google.firebase.analytics.stand_in";
    private static final String KEY_COLLECTION_ENABLED = "analytics_collection_enabled";
    private static final String USER_PROPERTY_PREFIX = "user_property.";

    private static FirebaseAnalytics instance;

    private final Context context;
    private final SharedPreferences preferences;

    private FirebaseAnalytics(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** One per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_COLLECTION_ENABLED, enabled).apply();
    }

    /**
     * Stored unchecked; the library drops properties whose names or values are invalid or too
     * long.
     */
    public void setUserProperty(String name, String value) {
        preferences.edit().putString(USER_PROPERTY_PREFIX + name, value).apply();
    }
}
