/*
 * Drives ConsentManager with the consent SDK in its debug EEA geography. Each test sets a consent
 * status and triggers an update with the manager as listener. It then checks the AdRequests handed
 * to the collecting list and how often the activity is asked to request consent. Install time is
 * faked through the package manager shadow to cross the one-day mark.
 */
package dev.mark.timelycleaner.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import dev.mark.timelycleaner.ui.UserConsentRequestCoordinator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The consent rules in the EEA; outside it, through the main screen, is in
 * ui.ViewMediaActivityMenuTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {

    /** Stands where the main screen does: counts the times it is asked to request consent. */
    public static class CoordinatorActivity extends Activity implements UserConsentRequestCoordinator {
        int consentRequests;

        @Override
        public boolean requestConsent(UserConsentCallback consentCallback) {
            consentRequests++;
            // Always reports the request as handled; the tests read only the count.
            return true;
        }
    }

    /**
     * Filled through the requests::add sink given to the manager, so each AdRequest it emits lands
     * here.
     */
    private final List<AdRequest> requests = new ArrayList<>();
    private CoordinatorActivity activity;
    private ConsentInformation consentInformation;
    private ConsentManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CoordinatorActivity.class).setup().get();
        consentInformation = ConsentInformation.getInstance(activity);
        manager = new ConsentManager(activity, consentInformation, requests::add);
        // One hour ago is inside the first day, so the default setup never prompts for consent.
        installedAgo(TimeUnit.HOURS.toMillis(1));
    }

    private void installedAgo(long millis) {
        // Changes the stored package info so the app appears to have been installed the given
        // number of milliseconds before now.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - millis;
    }

    private void updateConsent(DebugGeography geography, ConsentStatus status) {
        // Cleared first, so a check sees only the requests from this update.
        requests.clear();
        consentInformation.setDebugGeography(geography);
        consentInformation.setConsentStatus(status);
        consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, manager);
        // Lets main-thread callbacks from the update run before the assertions.
        ShadowLooper.idleMainLooper();
    }

    private Bundle onlyRequestExtras() {
        assertEquals(1, requests.size());
        // Null when the request carries no AdMobAdapter extras.
        return requests.get(0).getNetworkExtrasBundle(AdMobAdapter.class);
    }

    @Test
    public void consentStatusBecomesTheMatchingAdRequest() {
        updateConsent(DebugGeography.DEBUG_GEOGRAPHY_EEA, ConsentStatus.NON_PERSONALIZED);
        Bundle extras = onlyRequestExtras();
        assertEquals("1", extras.getString("npa"));
        // Non-personalized consent gives npa "1" and a "T" content rating in the adapter extras.
        assertEquals("T", extras.getString("max_ad_content_rating"));

        updateConsent(DebugGeography.DEBUG_GEOGRAPHY_EEA, ConsentStatus.PERSONALIZED);
        // Personalized consent gives a request with no adapter extras at all.
        assertNull(onlyRequestExtras());

        // A failed update falls back to the status kept on the device.
        requests.clear();
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        manager.onFailedToUpdateConsentInfo("no network");
        assertEquals("1", onlyRequestExtras().getString("npa"));
    }

    @Test
    public void unknownConsentGivesNoRequestAndAsksOnlyAfterTheFirstDay() {
        updateConsent(DebugGeography.DEBUG_GEOGRAPHY_EEA, ConsentStatus.UNKNOWN);
        assertEquals(0, requests.size());
        assertEquals(0, activity.consentRequests);

        // One day plus one second puts the install past the first-day mark, so unknown consent now
        // prompts once but still sends no ad request.
        installedAgo(TimeUnit.DAYS.toMillis(1) + 1000);
        updateConsent(DebugGeography.DEBUG_GEOGRAPHY_EEA, ConsentStatus.UNKNOWN);
        assertEquals(0, requests.size());
        assertEquals(1, activity.consentRequests);
    }
}
