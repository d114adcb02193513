package dev.mark.timelycleaner.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * An implementation of {@link UserConsentRequestCoordinator}.
 * <p>
 * This implementation expresses a time interval at which repeated requests will be allowed.
 * <p>
 * The implementation stores the time of the last request it made in the application's settings
 * {@link SharedPreferences} file.
 */
public class UserConsentRequestCoordinatorImpl implements UserConsentRequestCoordinator {

    private final TimeUnit timeUnit;
    private final long interval;
    /**
     * This is the same settings file the dialogs in this package write to.
     */
    private SharedPreferences preferences;


    /**
     * Creates a new {@code UserConsentRequestCoordinatorImpl} that requires there to be a time
     * interval between two requests for user consent.
     *
     * @param context  the {@code Context} in which this instance operates
     * @param timeUnit the unit in which the specified time interval is expressed
     * @param interval the duration to wait before allowing repeated user consent requests
     */
    public UserConsentRequestCoordinatorImpl(Context context,
                                             TimeUnit timeUnit,
                                             long interval) {

        this.timeUnit = timeUnit;
        this.interval = interval;
        preferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE);
    }

    private boolean hasPreviousRequest() {

        // 0 is the getLong default, so a stored 0 counts as no previous request.
        return getLastRequestMillis() != 0;
    }

    private boolean isRequestExpired() {

        // The comparison is strict, so a new request is allowed only once more than the interval
        // has passed. For example, last at 1,000,000 ms with an interval of 1 minute (60,000 ms)
        // allows a request once the clock exceeds 1,060,000.
        return hasPreviousRequest()
                && getLastRequestMillis() + timeUnit.toMillis(interval) < System.currentTimeMillis();
    }

    /**
     * Synchronized so two threads on one instance cannot both pass the check before the time is
     * stored. Separate instances share the preference but not this lock.
     */
    @Override
    public synchronized boolean requestConsent(UserConsentCallback consentCallback) {

        if (hasPreviousRequest()) {

            if (isRequestExpired()) {

                // The callback runs before the new time is stored. If it throws, the time is not
                // updated and the next call may request again.
                consentCallback.onConsentGranted();
                preferences.edit()
                        .putLong(MILLIS_LAST_REQUEST_WAS_MADE_PREFERENCE_KEY,
                                System.currentTimeMillis())
                        .apply();
                return true;
            } else {
                return false;
            }
        } else {

            consentCallback.onConsentGranted();
            preferences.edit()
                    .putLong(MILLIS_LAST_REQUEST_WAS_MADE_PREFERENCE_KEY,
                            System.currentTimeMillis())
                    .apply();
            return true;
        }
    }

    private long getLastRequestMillis() {

        // 0 also serves as the marker for never requested.
        long defaultValue = 0;
        return preferences.getLong(MILLIS_LAST_REQUEST_WAS_MADE_PREFERENCE_KEY, defaultValue);
    }

    private final static String MILLIS_LAST_REQUEST_WAS_MADE_PREFERENCE_KEY =
            "dev.mark.timelycleaner.ui.UserConsentRequestCoordinatorImpl.MILLIS_LAST_REQUEST_WAS_MADE_PREFERENCE_KEY";
}
