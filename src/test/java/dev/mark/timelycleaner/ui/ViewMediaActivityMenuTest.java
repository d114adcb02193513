/*
 * Tests ViewMediaActivity's toolbar menu, the sharing and rating prompts, and the ad request.
 * start() builds each screen, drains the intents its start-up starts and records it, so tearDown
 * can close every screen a test opened. An intent resolves only after resolvable registers a
 * ResolveInfo for it in the package manager shadow, which lets each test choose what appears
 * installed and so drive either the normal path or the fallback. Menu items are clicked through
 * the toolbar menu, dialogs are found by fragment tag and pressed by button, and the main looper
 * is idled after each step so posted work runs before checks. Postponing scheduled cleaning shows
 * up as broadcasts to UpdateNotificationDisplayTimesBroadcastReceiver, and starting it as services
 * collected by StartedServices.
 */
package dev.mark.timelycleaner.ui;

import static dev.mark.timelycleaner.ui.ViewMediaActivityTest.CATEGORY;
import static dev.mark.timelycleaner.ui.ViewMediaActivityTest.ELIGIBILITY;
import static dev.mark.timelycleaner.ui.ViewMediaActivityTest.PREFS;
import static dev.mark.timelycleaner.ui.ViewMediaActivityTest.SHOW_TUTORIAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.StartedServices;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;
import dev.mark.timelycleaner.ui.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen's options menu, the rating and sharing prompts, and the ads. */
@RunWith(RobolectricTestRunner.class)
public class ViewMediaActivityMenuTest {
    /**
     * Set true only by the positive answer to the sharing prompt; a neutral answer leaves it
     * absent.
     */
    private static final String SHARE_MADE = "dev.mark.timelycleaner.ui.AppSharingRequestDialogFragment.USER_APP_SHARING_REQUEST_MADE";
    /**
     * Time of the last prompt; a prompt made within the last two days keeps the next one from
     * showing.
     */
    private static final String LAST_PROMPT = "dev.mark.timelycleaner.ui.UserConsentRequestCoordinatorImpl.MILLIS_LAST_REQUEST_WAS_MADE_PREFERENCE_KEY";
    /**
     * The store app link and its web fallback; the web link is also what the share text ends with.
     */
    private static final String STORE_APP = "market://details?id=dev.mark.timelycleaner";
    private static final String STORE_WEB = "https://play.google.com/store/apps/details?id=dev.mark.timelycleaner";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    /**
     * Every controller start() builds, closed in tearDown so no screen outlives its test.
     */
    private final List<ActivityController<ViewMediaActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.start();
        // External storage reported as mounted; the storage permission is a separate grant that
        // most tests leave off.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Installed just now, so no sharing prompt is due unless a test back-dates the install.
        installedAgo(0);
        // apply is enough here: it changes the in-memory copy at once, before the activity is
        // built.
        prefs.edit().putBoolean(SHOW_TUTORIAL, false).apply();
    }

    @After
    public void tearDown() {
        for (ActivityController<ViewMediaActivity> controller : started) {
            // Pause, stop, destroy: the lifecycle order from a resumed screen.
            controller.pause().stop().destroy();
        }
    }

    private void installedAgo(long millis) {
        // Back-dates the first install time by millis; for example 8 days gives an app old enough
        // for the sharing prompt, 6 days does not.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
              .firstInstallTime = System.currentTimeMillis() - millis;
    }

    private ActivityController<ViewMediaActivity> start() {
        ActivityController<ViewMediaActivity> controller =
              Robolectric.buildActivity(ViewMediaActivity.class).setup();
        started.add(controller);
        // Idled first so start-up work posted to the main looper has run before any intent is
        // drained.
        ShadowLooper.idleMainLooper();
        // Each getNextStartedActivity call removes one intent, so the empty body drains them all
        // and tests see only what their own clicks start.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the storage request, when the permission is not yet granted
        }
        return controller;
    }

    /** Makes an intent resolve, as an app installed to handle it would. */
    private void resolvable(Intent intent, String packageName) {
        // Registers a match for this exact intent only; every other intent still resolves to
        // nothing, which is what drives the fallback paths.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Menu menu(ViewMediaActivity activity) {
        // Items are read from the toolbar's menu, the one the screen fills.
        return ((Toolbar) activity.findViewById(R.id.activity_view_media_toolbar)).getMenu();
    }

    private static void click(ViewMediaActivity activity, int itemId) {
        // Checked first so a hidden item fails clearly instead of doing nothing.
        assertNotNull(menu(activity).findItem(itemId));
        menu(activity).performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment dialog(ViewMediaActivity activity, String tag) {
        // Idled first because DialogFragment.show commits its transaction asynchronously; without
        // it findFragmentByTag can return null.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Runs whatever the button click posts before the caller checks its effects.
        ShadowLooper.idleMainLooper();
    }

    private List<Intent> timeUpdates() {
        List<Intent> updates = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only explicit broadcasts naming the receiver count; implicit ones have no component,
            // which the null check skips.
            if (intent.getComponent() != null && intent.getComponent().getClassName()
                  .equals(UpdateNotificationDisplayTimesBroadcastReceiver.class.getName())) {
                updates.add(intent);
            }
        }
        return updates;
    }

    @Test
    public void eachMenuItemStartsItsIntentOrScreen() {
        // Granted so the settings item opens its screen instead of showing a toast.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every item's target is made resolvable, so each item takes its normal path.
        resolvable(new Intent().setPackage("com.whatsapp"), "com.whatsapp");
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP)), "com.android.vending");
        resolvable(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "com.example.mail");
        String privacy = app.getString(R.string.privacy_policy_uri);
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse(privacy)), "com.example.browser");
        ViewMediaActivity activity = start().get();
        // Outside the EEA there are no ad controls.
        assertNull(menu(activity).findItem(R.id.activity_view_media_menu_item_ad_controls));

        click(activity, R.id.activity_view_media_menu_item_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        // Share goes to the messaging package only, and its text ends with the store web link
        // after a blank line.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + STORE_WEB));

        click(activity, R.id.activity_view_media_menu_item_give_rating);
        // With the store app present, rating opens the app link rather than the web page.
        assertEquals(Uri.parse(STORE_APP), shadowOf(app).getNextStartedActivity().getData());

        click(activity, R.id.activity_view_media_menu_item_report_problems);
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.developer_email_address)},
              report.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(activity, R.id.activity_view_media_menu_item_privacy_policy);
        assertEquals(Uri.parse(privacy), shadowOf(app).getNextStartedActivity().getData());

        click(activity, R.id.activity_view_media_menu_item_settings);
        assertEquals(SettingsActivity.class.getName(),
              shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        click(activity, R.id.activity_view_media_menu_item_tutorial);
        assertEquals(TutorialActivity.class.getName(),
              shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        click(activity, R.id.activity_view_media_menu_item_begin_cleaning);
        // Begin cleaning asks for confirmation first instead of starting at once.
        assertNotNull(dialog(activity, "DeleteUnwantedFilesDialog"));
    }

    @Test
    public void menuFallsBackWhenNothingHandlesAnItemAndFollowsTheSchedule() {
        // No schedule, nothing resolvable and no storage permission: the share and begin-cleaning
        // items are missing.
        prefs.edit().putBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", true).apply();
        ActivityController<ViewMediaActivity> controller = start();
        ViewMediaActivity activity = controller.get();
        assertNull(menu(activity).findItem(R.id.activity_view_media_menu_item_share));
        assertNull(menu(activity).findItem(R.id.activity_view_media_menu_item_begin_cleaning));

        click(activity, R.id.activity_view_media_menu_item_give_rating);
        click(activity, R.id.activity_view_media_menu_item_privacy_policy);
        // Neither rating nor the privacy policy starts anything when no app handles its intent.
        assertNull(shadowOf(app).getNextStartedActivity());
        click(activity, R.id.activity_view_media_menu_item_report_problems);
        assertEquals(app.getString(R.string.activity_view_media_menu_item_report_problems_unable_to_execute),
              ShadowToast.getTextOfLatestToast());
        // No storage permission: no settings, a toast instead.
        click(activity, R.id.activity_view_media_menu_item_settings);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.activity_view_media_critical_permission_needed_snackbar_text),
              ShadowToast.getTextOfLatestToast());

        // The store's web page when the store app is missing.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB)), "com.example.browser");
        // With only the web link resolvable, rating falls back to the store's web page.
        click(activity, R.id.activity_view_media_menu_item_give_rating);
        assertEquals(Uri.parse(STORE_WEB), shadowOf(app).getNextStartedActivity().getData());

        prefs.edit().putBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", false).apply();
        // Pausing and resuming makes the screen read the schedule again, and the menu regains
        // begin cleaning.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(menu(activity).findItem(R.id.activity_view_media_menu_item_begin_cleaning));
    }

    @Test
    public void cleaningNowPostponesASoonDueScheduleKeepsARunningClockAndCancelDoesNothing() {
        // Eligibility clock started a minute ago; it must come through every press unchanged.
        long clock = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1);
        String first = "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_next_eligible_display_time";
        // Weekly schedule with the first notice four days away, the starting case for the
        // postponement checks.
        prefs.edit().putBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", true)
              .putLong(first, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(4))
              .putLong(ELIGIBILITY, clock).apply();
        ViewMediaActivity activity = start().get();

        click(activity, R.id.activity_view_media_menu_item_begin_cleaning);
        // The negative button starts nothing; take() empties the collected services, so each check
        // sees only its own step.
        press(dialog(activity, "DeleteUnwantedFilesDialog"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(StartedServices.take().isEmpty());

        // Four days away: not postponed.
        click(activity, R.id.activity_view_media_menu_item_begin_cleaning);
        press(dialog(activity, "DeleteUnwantedFilesDialog"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(StartedServices.take().isEmpty());
        // Cleaning starts, but with the first notice four days away no postponement is broadcast.
        assertTrue(timeUpdates().isEmpty());

        // Two days away: every notice not yet shown is moved on.
        prefs.edit().putLong(first, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2)).apply();
        click(activity, R.id.activity_view_media_menu_item_begin_cleaning);
        press(dialog(activity, "DeleteUnwantedFilesDialog"), DialogInterface.BUTTON_POSITIVE);
        List<Intent> updates = timeUpdates();
        // Exactly one broadcast, carrying the update flag for all four notices at once.
        assertEquals(1, updates.size());
        for (String which : new String[]{"first", "second", "third", "daily"}) {
            assertTrue(updates.get(0).getBooleanExtra("dev.mark.timelycleaner.cleaning.notifications."
                  + "UpdateNotificationDisplayTimesBroadcastReceiver.update_" + which + "_notification_display_time", false));
        }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.scheduled_cleaning_postponed)));
        // Postponing moves the notices but leaves the running eligibility clock as it was.
        assertEquals(clock, prefs.getLong(ELIGIBILITY, 0));
    }

    /** A main screen whose start-up tasks have decided on the prompts, resumed: where they show. */
    private ActivityController<ViewMediaActivity> startAndResume() {
        ActivityController<ViewMediaActivity> controller = start();
        // Waits for the start-up tasks that decide the prompts, then pauses and resumes, since the
        // prompts are shown on resume.
        Await.tasksDone(ReflectionHelpers.getField(controller.get(), "scanExecutor"));
        controller.pause().resume();
        return controller;
    }

    @Test
    public void sharingPromptAfterAWeekRationedToOneInTwoDaysAndItsButtons() throws Exception {
        installedAgo(TimeUnit.DAYS.toMillis(6));
        // Six days after install no sharing prompt is shown.
        assertNull(dialog(startAndResume().get(), "RequestAppShare"));

        installedAgo(TimeUnit.DAYS.toMillis(8));
        // Eight days: the prompt shows, and the neutral answer records nothing and opens nothing.
        press(dialog(startAndResume().get(), "RequestAppShare"), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.contains(SHARE_MADE));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Asked within the last two days: not again yet.
        assertNull(dialog(startAndResume().get(), "RequestAppShare"));

        // Back-dating the last prompt by three days takes it outside the two-day window, so the
        // prompt shows again.
        prefs.edit().putLong(LAST_PROMPT, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).apply();
        ActivityController<ViewMediaActivity> controller = startAndResume();
        press(dialog(controller.get(), "RequestAppShare"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(SHARE_MADE, false));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Exactly FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, share.getFlags());

        // The rating dialog (the form below API 21): its answer is kept and the store opens.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP)), "com.android.vending");
        // Shown by hand, because the screen itself does not raise the rating prompt in this test.
        new AppRatingRequestDialogFragment().show(controller.get().getSupportFragmentManager(), "RequestAppRating");
        press(dialog(controller.get(), "RequestAppRating"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("dev.mark.timelycleaner.ui.AppRatingRequestDialogFragment.USER_APP_RATING_REQUEST_MADE", false));
        assertEquals(Uri.parse(STORE_APP), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void consentBecomesAnAdRequestAndGatedActionsRunWithNoAdLoaded() {
        // Databases cleaning is enabled so its drawer item can be opened below.
        prefs.edit().putBoolean(CATEGORY + "databases_cleaning_enabled", true).apply();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        ViewMediaActivity activity = start().get();

        // Outside the EEA the request is personalised, whatever status is kept.
        AdRequest request = ReflectionHelpers.getField(activity, "currentAdRequest");
        assertNotNull(request);
        // A null extras bundle for the AdMob adapter shows that no non-personalised flag was added
        // to the request.
        assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));

        View adWait = activity.findViewById(R.id.activity_view_media_interstitial_loading_progress_bar);
        FloatingActionButton fab = activity.findViewById(R.id.activity_view_media_fab);
        ViewPager pager = activity.findViewById(R.id.activity_view_media_view_pager);
        // Page 2 hides the floating button and page 1 shows it; isOrWillBeHidden also counts an
        // animation still running.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(fab.isOrWillBeHidden());
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertFalse(fab.isOrWillBeHidden());

        fab.performClick();
        // The floating button opens the per-section delete dialog.
        assertNotNull(dialog(activity, "DeleteFilesInSection"));

        ((NavigationView) activity.findViewById(R.id.activity_view_media_nav_drawer)).getMenu()
              .performIdentifierAction(R.id.activity_view_media_nav_drawer_menu_item_databases, 0);
        // Opening databases from the drawer retitles the bar, hides the tabs and keeps the button
        // shown.
        ShadowLooper.idleMainLooper();
        assertEquals("Databases", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_view_media_tab_layout).getVisibility());
        assertFalse(fab.isOrWillBeHidden());

        click(activity, R.id.activity_view_media_menu_item_begin_cleaning);
        press(dialog(activity, "DeleteUnwantedFilesDialog"), DialogInterface.BUTTON_POSITIVE);
        // With no ad loaded, the cleaning still starts a service instead of waiting for an ad.
        assertFalse(StartedServices.take().isEmpty());
        // The ad wait indicator is not left showing.
        assertEquals(View.INVISIBLE, adWait.getVisibility());
    }
}
