/*
 * Hosts the main media browser: a navigation drawer picks one of seven file categories, and a
 * tabbed pager splits that category into sent, received and saved tabs. Once storage permission is
 * granted and storage is mounted, background scan tasks are built for each category enabled in the
 * preferences and run on a pool of four threads. Consent results feed an ad request to the banner
 * and to an interstitial scheduler, and user actions such as paging, sharing and moving ask that
 * scheduler for an ad. Moving files goes through a system document picker: onArchive stores the
 * pending paths and onActivityResult consumes them while selection mode is still active. Exact
 * alarms that reset the cleaning-eligibility and new-files preferences are scheduled in onPause
 * and cancelled in onResume.
 */
package dev.mark.timelycleaner.ui.media;

import android.Manifest.permission;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ads.AdCallback;
import dev.mark.timelycleaner.ads.AdController;
import dev.mark.timelycleaner.ads.AdRequestScheduler;
import dev.mark.timelycleaner.ads.ConsentManager;
import dev.mark.timelycleaner.ads.InterstitialAdLoader;
import dev.mark.timelycleaner.ads.SchedulerProvider;
import dev.mark.timelycleaner.cleaning.MediaFileDeleter;
import dev.mark.timelycleaner.database.CreatedDatabasesUri;
import dev.mark.timelycleaner.database.KeptAudioUri;
import dev.mark.timelycleaner.database.KeptDocumentsUri;
import dev.mark.timelycleaner.database.KeptGifsUri;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.KeptVideosUris;
import dev.mark.timelycleaner.database.KeptVoiceNotesUris;
import dev.mark.timelycleaner.database.ReceivedAudioUris;
import dev.mark.timelycleaner.database.ReceivedDocumentsUris;
import dev.mark.timelycleaner.database.ReceivedGifsUris;
import dev.mark.timelycleaner.database.ReceivedImagesUris;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;
import dev.mark.timelycleaner.database.SentAudioUris;
import dev.mark.timelycleaner.database.SentDocumentsUris;
import dev.mark.timelycleaner.database.SentGifsUris;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.database.SentVideosUris;
import dev.mark.timelycleaner.monitoring.ComponentRestartChecker;
import dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable;
import dev.mark.timelycleaner.monitoring.MediaScanningRunnable;
import dev.mark.timelycleaner.monitoring.SetLastAppOpenTimeRunnable;
import dev.mark.timelycleaner.monitoring.TotalMediaFilesFoundUpdateViabilityChecker;
import dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable;
import dev.mark.timelycleaner.monitoring.WhatsAppStorageUseNotificationValidatorScheduler;
import dev.mark.timelycleaner.moving.MoveFilesIntentHelper;
import dev.mark.timelycleaner.moving.MoveSingleFileCallable;
import dev.mark.timelycleaner.ui.AppRatingRequestDialogFragment;
import dev.mark.timelycleaner.ui.AppSharingRequestDialogFragment;
import dev.mark.timelycleaner.ui.DeleteUnwantedFilesDialogFragment;
import dev.mark.timelycleaner.ui.SectionalCleaningDialogFragment;
import dev.mark.timelycleaner.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment;
import dev.mark.timelycleaner.ui.StoragePermissionExplanationDialogFragment;
import dev.mark.timelycleaner.ui.TutorialActivity;
import dev.mark.timelycleaner.ui.UserConsentRequestCoordinator;
import dev.mark.timelycleaner.ui.UserConsentRequestCoordinatorImpl;
import dev.mark.timelycleaner.ui.settings.SettingsActivity;
import dev.mark.timelycleaner.utilities.AppStoreIntents;
import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.CleaningEligibilityResetTask;
import dev.mark.timelycleaner.utilities.FileMimeTypes;
import dev.mark.timelycleaner.utilities.GbWhatsAppPaths;
import dev.mark.timelycleaner.utilities.Logger;
import dev.mark.timelycleaner.utilities.MediaType;
import dev.mark.timelycleaner.utilities.ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver;
import dev.mark.timelycleaner.utilities.ResetNewFilesIndicatorPreferencesBroadcastReceiver;
import dev.mark.timelycleaner.utilities.ShareIntents;
import dev.mark.timelycleaner.utilities.ToastShower;
import dev.mark.timelycleaner.utilities.WhatsAppBusinessLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppBusinessMediaPaths;
import dev.mark.timelycleaner.utilities.WhatsAppLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppScopedPaths;
import dev.mark.timelycleaner.utilities.media.MediaCategories;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The listener interfaces all route back into this activity. The drawer, tabs, action-mode
 * callback, consent manager, cleaning dialog and ad helpers hold it as their callback, so they
 * share its fields: the cached category, the selected page, the pending move arguments and the
 * three executors.
 */
public class ViewMediaActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        ViewPager.OnAdapterChangeListener, MediaActionModeCallback.TaskExecutor,
        MediaActionModeCallback.MediaScanRequester, MediaCategoryTabController.MediaCategoryListener,
        ConsentManager.ConsentResultListener, AdCallback, MediaActionModeCallback.ItemCallback,
        MediaActionModeCallback.CompletionCallback, View.OnClickListener,
        MediaActionModeCallback.ArchiveCallback, UserConsentRequestCoordinator,
        SectionalCleaningDialogFragment.CleaningJobListener, SchedulerProvider {

    /**
     * Tag passed to every Logger call in this activity.
     */
    private final String logTag = ViewMediaActivity.class.getSimpleName();

    /**
     * Runs the background checks started in onCreate, the scan tasks from requestMediaScan and the
     * eligibility retry task. It is shut down in onDestroy.
     */
    private ExecutorService scanExecutor;
    /**
     * Runs file moves, both single-file moves and tasks handed over through execute(). Each pool
     * has its own threads, so a long scan cannot delay a move or a deletion.
     */
    private ExecutorService moveExecutor;
    /**
     * Receives the deletion tasks passed to onCleaningJobReady.
     */
    private ExecutorService cleaningExecutor;

    private DrawerLayout drawerLayout;
    private ActionBar actionBar;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Built last in onCreate, because it needs the badge listener, the preferences, the pager and
     * the navigation listener. onResume calls update() on it and reads its item count.
     */
    private NavDrawerMenuUpdater navigationSyncer;
    /**
     * Registered on the shared preferences in onStart, or after the permission is granted, and
     * unregistered in onStop, so badges update only while the activity is visible.
     */
    private MenuBadgeListener preferenceListener;
    private SharedPreferences preferences;

    /**
     * Built with a two-day setting. Both the sharing prompt and the rating prompt go through it,
     * and outside callers reach it through requestConsent.
     */
    private UserConsentRequestCoordinatorImpl requestLimiter;
    /**
     * Written by a background task started in onCreate and read once in onResume, which clears it
     * so the sharing prompt is requested at most once per activity instance.
     */
    private boolean shouldRequestAppShare;
    /**
     * Set by the same kind of background task. On Lollipop and later that task starts the review
     * flow itself, so onResume acts on this flag only below Lollipop.
     */
    private boolean shouldRequestRating;

    private FloatingActionButton fab;
    private Toolbar toolbar;
    /**
     * Index of the pager page last reported to onPageSelected. It survives recreation through
     * onSaveInstanceState, and shouldFinishActionMode compares it with the newly selected page.
     */
    private int selectedPage;
    private TabLayout tabLayout;

    private MediaNavigationListener navigationController;
    private MediaCategoryTabController tabController;

    private AdView bannerAdView;
    private InterstitialAd interstitialAd;

    /**
     * The menu last passed to onCreateOptionsMenu. It stays null until the menu is first built,
     * which is why onResume checks it before use.
     */
    private Menu optionsMenu;

    /**
     * Non-null only between onActionModeStarted and onActionModeFinished. Picker results in
     * onActivityResult are acted on only while it is set.
     */
    private ActionMode actionMode;
    /**
     * Latest request from onAdRequestReady. It stays null until consent has produced one, and
     * reloadBannerAd does nothing before then.
     */
    private AdRequest currentAdRequest;
    /**
     * Makes sure MobileAds.initialize runs only on the first ad request, even if consent results
     * arrive more than once.
     */
    private boolean adsInitialized;

    private FirebaseAnalytics analytics;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    private InterstitialAdLoader interstitialAdLoader;
    private AdController interstitialController;
    private AdRequestScheduler interstitialAdManager;
    /**
     * Each alarm intent is built once, so scheduling (request code 21 or 22) and cancelling use an
     * equal Intent. Otherwise the cancel would not match the alarm set in onPause.
     */
    private Intent resetEligibilityIntent;
    private Intent resetIndicatorIntent;
    /**
     * Cached category for the drawer item. It is cleared by onAdapterChanged when the pager loses
     * its adapter (except for databases), and refilled lazily from the selected drawer item
     * wherever it is needed.
     */
    private MediaType mediaCategory;
    /**
     * Direction of the current tab: sent, received, or null for the saved tab or an unrecognised
     * title.
     */
    private MediaType.MessageDirection mediaSubCategory;

    /**
     * Paths and media URI from the last onArchive call. They are held across the picker round trip
     * and cleared at the end of onActivityResult, whatever the outcome.
     */
    private String[] pendingPaths;
    private Uri pendingUri;


    /**
     * True for any result other than PERMISSION_DENIED, so only an explicit denial counts as
     * missing.
     */
    private boolean hasWriteStoragePermission() {

        return ContextCompat.checkSelfPermission(this,
                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Read-only media counts as mounted, so scans still run when the storage cannot be written.
     */
    private boolean isExternalStorageMounted() {

        String mediaState = Environment.getExternalStorageState();

        return mediaState.equals(Environment.MEDIA_MOUNTED) ||
                mediaState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    /**
     * Missing key means false, so the begin-cleaning menu item is shown unless the schedule is
     * explicitly turned off.
     */
    private boolean isCleaningScheduleDisabled() {
        return getPreferenceBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", false);
    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The order of steps matters. The tab controller must exist before the navigation listener
     * that drives it, and initAds must run before onNavigationItemSelected, because the category
     * and page callbacks it triggers call interstitialAdManager, which initAds creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_media);

        analytics = FirebaseAnalytics.getInstance(this);
        consentInformation = ConsentInformation.getInstance(this);

        // Analytics collection is turned on only when the consent SDK says the request location is
        // outside the EEA. Otherwise it is left at its default.
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);

        if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
            analytics.setAnalyticsCollectionEnabled(true);
        }

        // Three fixed pools of four threads each, so up to four tasks of each kind run at once and
        // the rest wait in queue order.
        scanExecutor = Executors.newFixedThreadPool(4);
        moveExecutor = Executors.newFixedThreadPool(4);
        cleaningExecutor = Executors.newFixedThreadPool(4);

        // Private preference file shared with the settings, tutorial and cleaning components.
        // Every key read in this class lives here.
        preferences = getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", MODE_PRIVATE);

        // Images is the starting category unless a saved drawer item id is restored just below.
        int menuItemToSelect = R.id.
                activity_view_media_nav_drawer_menu_item_images;

        // Both keys are written by onSaveInstanceState. They bring back the pager page and the
        // drawer category after recreation.
        if (hasSavedState(savedInstanceState)) {
            selectedPage = savedInstanceState
                    .getInt("dev.mark.timelycleaner.ui.media.ViewMediaActivity.previously_selected_view_pager_page");
            menuItemToSelect = savedInstanceState
                    .getInt("dev.mark.timelycleaner.ui.media.ViewMediaActivity.FragmentStatePagerAdapterSwapper");
        }

        toolbar = findViewById(R.id.activity_view_media_toolbar);

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        drawerLayout = findViewById(R.id.activity_view_media_nav_drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.activity_view_media_nav_drawer_open_description,
                R.string.activity_view_media_nav_drawer_closed_description);

        // The drawer keeps the hamburger icon fixed, with no animation while the drawer slides.
        drawerToggle.setDrawerSlideAnimationEnabled(false);

        drawerLayout.addDrawerListener(drawerToggle);

        ViewPager pager = findViewById(R.id.activity_view_media_view_pager);

        // The page listener updates the FAB, the sub-category and the ad scheduler. The adapter
        // listener reacts when the tab controller swaps adapters for another category.
        pager.addOnPageChangeListener(this);
        pager.addOnAdapterChangeListener(this);

        fab = findViewById(R.id.activity_view_media_fab);
        fab.setOnClickListener(this);

        tabLayout = findViewById(R.id.activity_view_media_tab_layout);
        // Tabs are generated from the pager's adapter titles; getMediaSubCategory and
        // isSavedMediaTab later compare those titles against string resources.
        tabLayout.setupWithViewPager(pager);

        FrameLayout adContainer = findViewById(R.id.ad_view_container);

        // The banner view is created in code and added to the container. Its ad unit, size and
        // listener are set later in configureBannerAd, called from initAds.
        bannerAdView = new AdView(this);

        adContainer.addView(bannerAdView);

        interstitialAd = new InterstitialAd(this);

        NavigationView navigationView = findViewById(R.id.activity_view_media_nav_drawer);

        // Passing this activity as the listener is how category changes come back through
        // onCategorySelected.
        tabController = new MediaCategoryTabController(this, getSupportFragmentManager(),
                tabLayout, pager, this);

        navigationController = new MediaNavigationListener(this, drawerLayout, tabController);

        navigationView.setNavigationItemSelectedListener(navigationController);

        // The restored or default item is checked by hand and fed straight to the listener below.
        // That loads the first category without a user tap.
        MenuItem itemToSelect = navigationView.getMenu().findItem(menuItemToSelect);

        itemToSelect.setChecked(true);
        // A null tint list lets the menu icons show their own colours instead of the default tint.
        navigationView.setItemIconTintList(null);
        preferenceListener = new MenuBadgeListener(this, navigationController, navigationView);

        initAds();

        navigationController.onNavigationItemSelected(itemToSelect);

        navigationSyncer = new NavDrawerMenuUpdater(navigationView, preferenceListener,
                preferences, pager, navigationController);

        // The limiter is set up after the UI but before the background checks below, which may
        // lead to a prompt in onResume.
        requestLimiter = new UserConsentRequestCoordinatorImpl(this,
                TimeUnit.DAYS, 2);

        // These checks run off the main thread on the scan pool, so reads of package info and
        // preferences do not block startup.
        scanExecutor.submit(new ComponentRestartChecker(this));
        scanExecutor.submit(new SetLastAppOpenTimeRunnable(this));

        scanExecutor.submit(new WhatsAppStorageUseNotificationValidatorScheduler(this));

        // The result lands in a field that onResume reads. If the task has not finished when
        // onResume first runs, the sharing prompt waits for a later resume.
        scanExecutor.submit(new Runnable() {
            @Override
            public void run() {
                shouldRequestAppShare = shouldShowSharingRequest();
            }
        });

        // On Lollipop and later the in-app review flow is started straight from this worker task.
        // Older versions leave the flag for onResume, which shows a dialog through the request
        // limiter.
        scanExecutor.submit(new Runnable() {
            @Override
            public void run() {

                shouldRequestRating = shouldShowRatingRequest();

                if (shouldRequestRating && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    requestAppRating();
                }

            }
        });

        // The eligibility reset task runs only when neither this cycle's daily notification nor
        // the first notification has been posted.
        if (!hasNotificationBeenPosted()) scanExecutor
                .submit(new CleaningEligibilityResetTask(this));

        resetEligibilityIntent = new Intent(this,
                ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class);

        resetIndicatorIntent = new Intent(this, ResetNewFilesIndicatorPreferencesBroadcastReceiver.class);

    }

    /**
     * Keeps a reference to the inflated menu so onResume can check whether the begin-cleaning item
     * is present without waiting for onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_view_media_menu,
                menu);

        optionsMenu = menu;

        return true;
    }

    /**
     * shutdownNow interrupts running scans, moves and deletions and drops queued ones. Later calls
     * to execute or onCleaningJobReady see isShutdown and submit nothing.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        bannerAdView.destroy();

        scanExecutor.shutdownNow();
        moveExecutor.shutdownNow();
        cleaningExecutor.shutdownNow();

    }

    /**
     * Items handled here return true. The tutorial, ad-controls and begin-cleaning branches fall
     * through to the last statement, where the drawer toggle gets the chance to handle the home
     * button before the superclass does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (isSettingsItem(item)) {

            // Settings are opened only with storage permission. Without it a short toast explains
            // that the permission is needed.
            if (hasWriteStoragePermission()) {

                Intent goToSettings = new Intent(this, SettingsActivity.class);
                startActivity(goToSettings);

            } else {

                Toast.makeText(getApplicationContext(),
                        R.string.activity_view_media_critical_permission_needed_snackbar_text,
                        Toast.LENGTH_SHORT).show();
            }

            return true;

        } else if (isTutorialItem(item)) {

            Intent launchTutorial = new Intent(this,
                    TutorialActivity.class);
            startActivity(launchTutorial);

        } else if (isShareItem(item)) {

            ShareIntents shareIntents =
                    new ShareIntents(this);
            Intent shareIntent = shareIntents.createShareIntent();
            startActivity(shareIntent);

            return true;

        } else if (isGiveRatingItem(item)) {

            AppStoreIntents appStoreIntents = new AppStoreIntents(this);

            Intent playStoreAppIntent = appStoreIntents.playStoreAppIntent();

            Intent playStoreWebIntent = appStoreIntents.playStoreWebIntent();

            // The store app is tried first and the web page second. If neither resolves, nothing
            // is launched and the item is still reported as handled.
            if (canResolveIntent(playStoreAppIntent,
                    getPackageManager())) {

                startActivity(playStoreAppIntent);

            } else if (canResolveIntent(playStoreWebIntent,
                    getPackageManager())) {

                startActivity(playStoreWebIntent);
            }

            return true;

        } else if (isReportProblemsItem(item)) {

            // If no email app can take the SENDTO intent, a toast is shown instead of letting
            // startActivity throw.
            Intent feedbackIntent = createFeedbackIntent();

            if (canResolveIntent(feedbackIntent, getPackageManager())) {
                startActivity(feedbackIntent);
            } else {

                String toastText = getString(R.string.activity_view_media_menu_item_report_problems_unable_to_execute);

                Toast.makeText(getApplicationContext(),
                        toastText, Toast.LENGTH_SHORT).show();
            }

            return true;

        } else if (isAdControlsItem(item)) {

            // The form comes from the ConsentManager built in initAds. onPrepareOptionsMenu
            // removes this menu item unless the location is in the EEA or unknown.
            consentForm.load();

        } else if (isPrivacyPolicyItem(item)) {

            String url = getString(R.string.privacy_policy_uri);

            Intent viewPrivacyPolicy = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            if (canResolveIntent(viewPrivacyPolicy, getPackageManager())) {
                startActivity(viewPrivacyPolicy);
            }

            return true;

        } else if (isBeginCleaningItem(item)) {
            // Opens the whole-app cleaning dialog. The item exists only while the cleaning
            // schedule is enabled.
            new DeleteUnwantedFilesDialogFragment().show(getSupportFragmentManager(),
                    "DeleteUnwantedFilesDialog");
        }

        return drawerToggle.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);

    }

    private boolean isGiveRatingItem(MenuItem item) {
        return item.getItemId() == R.id.activity_view_media_menu_item_give_rating;
    }

    private boolean isPrivacyPolicyItem(MenuItem item) {
        return item.getItemId() == R.id.activity_view_media_menu_item_privacy_policy;
    }

    private boolean isReportProblemsItem(MenuItem item) {
        return item.getItemId() == R.id.activity_view_media_menu_item_report_problems;
    }

    private boolean isSettingsItem(MenuItem item) {
        return item.getItemId() == R.id.activity_view_media_menu_item_settings;
    }

    private boolean isShareItem(MenuItem item) {
        return item.getItemId() == R.id.activity_view_media_menu_item_share;
    }

    private boolean isTutorialItem(MenuItem item) {
        return item.getItemId() == R.id.activity_view_media_menu_item_tutorial;
    }

    /**
     * Maps each of the seven drawer category ids to its screen title. Any other id throws, so a
     * new drawer item needs a case here and in getMediaCategory.
     */
    private String getCategoryTitle(int itemId) {

        switch (itemId) {

            case R.id.activity_view_media_nav_drawer_menu_item_audio:
                return getString(R.string.audio_category_title);

            case R.id.activity_view_media_nav_drawer_menu_item_databases:
                return getString(R.string.database_category_title);

            case R.id.activity_view_media_nav_drawer_menu_item_documents:
                return getString(R.string.documents_category_title);

            case R.id.activity_view_media_nav_drawer_menu_item_gifs:
                return getString(R.string.gifs_category_title);

            case R.id.activity_view_media_nav_drawer_menu_item_images:
                return getString(R.string.images_category_title);

            case R.id.activity_view_media_nav_drawer_menu_item_videos:
                return getString(R.string.videos_category_title);

            case R.id.activity_view_media_nav_drawer_menu_item_voice_notes:
                return getString(R.string.voice_notes_category_title);

            default:
                throw new IllegalArgumentException("Unknown MenuItem ID");

        }
    }

    private boolean isAdControlsItem(MenuItem item) {
        return item.getItemId() == R.id.activity_view_media_menu_item_ad_controls;
    }

    private boolean isBeginCleaningItem(MenuItem item) {
        return item.getItemId() == R.id.activity_view_media_menu_item_begin_cleaning;
    }

    /**
     * Not used; only page selection matters to this activity.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * The FAB is hidden on the saved tab. On other tabs it is shown only if no notification was
     * posted this cycle. Selection mode is ended when the page actually changes, then the tab's
     * direction is cached and an interstitial request is passed to the scheduler.
     */
    @Override
    public void onPageSelected(int page) {

        if (isSavedMediaTab(page)) {
            fab.hide();
        } else if (!hasNotificationBeenPosted()) {
            fab.show();
        }

        if (shouldFinishActionMode(page)) {
            actionMode.finish();
        }

        mediaSubCategory = getMediaSubCategory(page);
        selectedPage = page;

        interstitialAdManager.requestAd();

    }

    /**
     * When onAdapterChanged calls onPageSelected with the current item, the page equals
     * selectedPage, so selection mode is not ended just because an adapter was swapped.
     */
    private boolean shouldFinishActionMode(int page) {
        return actionMode != null &&
                selectedPage != page;
    }

    /**
     * Reset alarms are set only while a cycle has no posted notification, and onResume cancels
     * them. So they can fire only while the activity is in the background.
     */
    @Override
    protected void onPause() {

        super.onPause();

        bannerAdView.pause();

        if (!hasNotificationBeenPosted()) {
            scheduleEligibilityReset();
            scheduleIndicatorReset();
        }
    }

    /**
     * Called after state restoration, so syncState can match the toggle icon to whether the drawer
     * was left open or closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        drawerToggle.syncState();
    }

    /**
     * The share item is removed when no share target package is found. Ad controls are removed
     * when the location is known to be outside the EEA. Begin cleaning is removed when the
     * schedule is off; if the schedule is on but the item is missing from the cached menu, the
     * menu is invalidated so onCreateOptionsMenu inflates it again with the item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        MenuItem shareIcon = menu
                .findItem(R.id.activity_view_media_menu_item_share);

        if (!isNull(shareIcon)) {

            ShareIntents shareIntents = new ShareIntents(this);
            Object shareTarget = shareIntents.getWhatsAppPackage();

            if (!isNotNull(shareTarget)) {
                menu.removeItem(R.id.activity_view_media_menu_item_share);
            }

        }

        if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
            menu.removeItem(R.id.activity_view_media_menu_item_ad_controls);
        }

        if (isCleaningScheduleDisabled()) {
            menu.removeItem(R.id.activity_view_media_menu_item_begin_cleaning);
        } else if (isNull(optionsMenu.findItem(R.id.activity_view_media_menu_item_begin_cleaning))) {
            invalidateOptionsMenu();
        }

        return true;
    }

    /**
     * Only the write-storage request from onStart reaches here, so just the first result is
     * checked. On a grant, badge updates start, the drawer opens and the first scan runs straight
     * away, since onStart returned early without the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (isPermissionGranted(permissions, grantResults)) {

            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

            drawerLayout.openDrawer(Gravity.START);

            requestMediaScan();

        } else {

            // The explanation dialog cannot be cancelled, so the user must act on it.
            DialogFragment dialog = new StoragePermissionExplanationDialogFragment();

            dialog.setCancelable(false);

            FragmentTransaction supportFragmentTransaction =
                    getSupportFragmentManager().beginTransaction();

            supportFragmentTransaction.add(dialog, "PermissionRequestExplanationDialog");

            // commitAllowingStateLoss is used because this callback can arrive after state has
            // been saved, when a normal commit would throw.
            supportFragmentTransaction.commitAllowingStateLoss();

        }
    }

    /**
     * At most one prompt per resume, and sharing comes first. Each flag is cleared before its
     * request, so a prompt that the limiter refuses is not retried in this activity instance.
     */
    @Override
    protected void onResume() {

        super.onResume();

        bannerAdView.resume();

        if (shouldRequestAppShare) {

            shouldRequestAppShare = false;

            requestLimiter.requestConsent(new UserConsentRequestCoordinator.UserConsentCallback() {

                @Override
                public void onConsentGranted() {
                    DialogFragment appSharingDialog = new AppSharingRequestDialogFragment();
                    appSharingDialog.show(getSupportFragmentManager(),
                            "RequestAppShare");
                }
            });

        } else if (shouldRequestRating && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            shouldRequestRating = false;

            requestLimiter.requestConsent(new UserConsentRequestCoordinator.UserConsentCallback() {
                @Override
                public void onConsentGranted() {
                    requestAppRating();
                }
            });
        }

        // If the tutorial was cancelled while it is still due, the cancel flag is reset and this
        // activity finishes, leaving the app. If the tutorial is still due and not cancelled, it
        // is launched. Below Marshmallow the drawer is also opened, because no runtime permission
        // flow follows there.
        if (isTutorialCancelled() && shouldShowTutorial()) {

            preferences.edit().putBoolean("dev.mark.timelycleaner.ui.TutorialActivity.tutorial_cancelled", false)
                    .apply();

            finish();

        } else if (shouldShowTutorial()) {

            Intent intent = new Intent(this, TutorialActivity.class);

            startActivity(intent);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                drawerLayout.openDrawer(Gravity.START);
            }

        }

        // After the drawer is synced with the enabled categories, an empty drawer leaves no
        // category to title the screen, so the title is blanked.
        navigationSyncer.update();

        if (navigationSyncer.getItemCount() == 0) {
            getSupportActionBar().setTitle("");
        }

        // Once a notification has been posted this cycle, the FAB stays hidden even if a page or
        // category callback showed it.
        if (hasNotificationBeenPosted()) {
            fab.hide();
        }

        // The menu is invalidated only when the begin-cleaning item's presence disagrees with the
        // schedule setting. For example, if the user turned the schedule off in settings and came
        // back, the item is still present, so the menu is rebuilt without it.
        if (!isNull(optionsMenu)) {

            if (isCleaningScheduleDisabled()) {

                if (!isNull(optionsMenu
                        .findItem(R.id.activity_view_media_menu_item_begin_cleaning))) {
                    invalidateOptionsMenu();
                }

            } else if (isNull(optionsMenu
                    .findItem(R.id.activity_view_media_menu_item_begin_cleaning))) {
                invalidateOptionsMenu();
            }
        }

        // Cancels the alarms set in onPause, so a quick return stops the reset of eligibility and
        // indicators.
        cancelEligibilityReset();
        cancelIndicatorReset();

    }

    /**
     * Both keys must match the ones read in onCreate: the pager page and the drawer item id used
     * to restore the category.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt("dev.mark.timelycleaner.ui.media.ViewMediaActivity.previously_selected_view_pager_page",
                selectedPage);
        outState.putInt("dev.mark.timelycleaner.ui.media.ViewMediaActivity.FragmentStatePagerAdapterSwapper",
                navigationController.getSelectedItemId());
    }

    @Override
    protected void onStart() {

        // Without permission, the request is skipped while the tutorial is still due, presumably
        // because the tutorial covers it. The grant or denial comes back through
        // onRequestPermissionsResult.
        super.onStart();

        // Scans and badge updates need both the permission and mounted storage. The adapter is
        // reloaded only when the category settings have changed.
        if (hasWriteStoragePermission()) {

            if (isExternalStorageMounted()) {

                preferences.registerOnSharedPreferenceChangeListener
                        (preferenceListener);

                preferenceListener.refreshBadges();

                if (!tabController.settingsUnchanged()) tabController.reloadCategory();

                requestMediaScan();
            }

        } else {

            if (!shouldShowTutorial()) ActivityCompat
                    .requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE},
                            0);
        }

    }

    /**
     * Pairs with the registration in onStart or after a permission grant. Badge changes made in
     * the background are picked up by refreshBadges on the next start.
     */
    @Override
    protected void onStop() {

        super.onStop();

        preferences
                .unregisterOnSharedPreferenceChangeListener
                        (preferenceListener);

    }

    /**
     * Undoes onActionModeStarted. The FAB comes back only on a non-saved tab with no notification
     * posted, the toolbar and status bar fade back over 900 ms, the tab text colours are reset,
     * and the drawer is unlocked.
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {

        super.onActionModeFinished(mode);

        actionMode = null;

        if (!isSavedMediaTab(selectedPage) && !hasNotificationBeenPosted()) fab.show();

        animateToolbarColor(900);

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.whatsapp_tab_unselected_text_green),
                ContextCompat.getColor(this, R.color.white));

        // setStatusBarColor exists only from Lollipop on, so older versions skip the status bar
        // fade.
        if (isLollipopOrLater()) animateStatusBarColor(900);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    }

    /**
     * The contextual colours are applied at once, with no animation. The drawer is locked closed
     * so the category cannot change while items are selected.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {

        super.onActionModeStarted(mode);

        actionMode = mode;

        fab.hide();

        int actionBarColor = ContextCompat.getColor(this,
                R.color.whatsapp_contextual_app_bar_green);

        toolbar.setBackgroundColor(actionBarColor);
        tabLayout.setBackgroundColor(actionBarColor);

        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.whatsapp_tab_unselected_text_when_contextual_app_bar_visible_green),
                ContextCompat.getColor(this, R.color.white));

        if (isLollipopOrLater()) {

            int statusBarColor = ContextCompat.getColor(this,
                    R.color.whatsapp_status_bar_when_contextual_app_bar_visible_green);

            getWindow().setStatusBarColor(statusBarColor);

        }

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    /**
     * Does nothing until onAdRequestReady has stored a request, so a banner closed before consent
     * is resolved is not reloaded.
     */
    private void reloadBannerAd() {
        if (!isNull(currentAdRequest)) {
            bannerAdView.loadAd(currentAdRequest);
            Logger.logInfo(logTag, "Requesting that the banner ad be reloaded");
        }
    }

    /**
     * The lint suppression is needed because setStatusBarColor is Lollipop-only. The only caller
     * checks isLollipopOrLater first.
     */
    @SuppressLint("NewApi")
    private void animateStatusBarColor(int millis) {

        int startColor = ContextCompat.getColor(this,
                R.color.whatsapp_status_bar_when_contextual_app_bar_visible_green);

        int endColor = ContextCompat.getColor(this, R.color.whatsapp_status_bar_green);

        // ArgbEvaluator blends each of A, R, G and B separately. At fraction 0.5, a red channel
        // going from 0x20 to 0x60 gives 0x40.
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                startColor, endColor);

        colorAnimator.addUpdateListener(new StatusBarColorAnimator());

        colorAnimator.setDuration(millis);
        colorAnimator.start();
    }

    /**
     * Same fade as the status bar, but applied to both the toolbar and the tab strip through
     * ToolbarColorAnimator, so they stay the same colour.
     */
    private void animateToolbarColor(int millis) {

        int startColor = ContextCompat.getColor(this,
                R.color.whatsapp_contextual_app_bar_green);

        int endColor = ContextCompat.getColor(this, R.color.whatsapp_toolbar_green);

        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                startColor, endColor);

        colorAnimator.addUpdateListener(new ToolbarColorAnimator());

        colorAnimator.setDuration(millis);
        colorAnimator.start();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Mount state is checked again here because this method is also called from the permission
     * callback and by the action-mode callback. Each task is submitted on its own, so at most four
     * run at once and the rest queue.
     */
    @Override
    public void requestMediaScan() {

        if (isExternalStorageMounted()) {

            for (Runnable task : buildScanTasks()) {
                scanExecutor.submit(task);
            }

            Logger.logDebug(logTag, "WhatsApp media scanning requested");
        }

    }

    /**
     * The list grows past its starting capacity of 8: each enabled category adds five tasks, and
     * one notifier or retry task always goes last. With the defaults (databases off), that is 6 ×
     * 5 + 1 = 31 tasks; with every category on it is 36.
     */
    private List<Runnable> buildScanTasks() {

        List<Runnable> tasks = new ArrayList<>(8);

        boolean updateNewImagesFlag;
        boolean updateNewVideosFlag;
        boolean updateNewGifsFlag;
        boolean updateNewAudioFlag;
        boolean updateNewVoiceNotesFlag;
        boolean updateNewDocumentsFlag;
        boolean updateNewDatabasesFlag;

        // The new-files flags are updated only by the scan that claims this cycle's update, and
        // never for the category selected in the drawer.
        if (TotalMediaFilesFoundUpdateViabilityChecker.tryClaimCycleUpdate(this)) {
            // If the claim succeeds while Images is selected, the image flag is false and the
            // other six are true. The category in view does not get its new-files flag raised.
            updateNewImagesFlag = !navigationController.isSelectedItem(R.id.activity_view_media_nav_drawer_menu_item_images);
            updateNewVideosFlag = !navigationController.isSelectedItem(R.id.activity_view_media_nav_drawer_menu_item_videos);
            updateNewGifsFlag = !navigationController.isSelectedItem(R.id.activity_view_media_nav_drawer_menu_item_gifs);
            updateNewAudioFlag = !navigationController.isSelectedItem(R.id.activity_view_media_nav_drawer_menu_item_audio);
            updateNewVoiceNotesFlag = !navigationController.isSelectedItem(R.id.activity_view_media_nav_drawer_menu_item_voice_notes);
            updateNewDocumentsFlag = !navigationController.isSelectedItem(R.id.activity_view_media_nav_drawer_menu_item_documents);
            updateNewDatabasesFlag = !navigationController.isSelectedItem(R.id.activity_view_media_nav_drawer_menu_item_databases);
        } else {
            updateNewImagesFlag = false;
            updateNewVideosFlag = false;
            updateNewGifsFlag = false;
            updateNewAudioFlag = false;
            updateNewVoiceNotesFlag = false;
            updateNewDocumentsFlag = false;
            updateNewDatabasesFlag = false;
        }

        // Each category is scanned only if its settings toggle is on. All default to on except
        // databases.
        if (getPreferenceBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.image_cleaning_enabled", true)) {
            addImageScanTasks(tasks, updateNewImagesFlag);
        }

        if (getPreferenceBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.video_cleaning_enabled", true)) {
            addVideoScanTasks(tasks, updateNewVideosFlag);
        }

        if (getPreferenceBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.gif_cleaning_enabled", true)) {
            addGifScanTasks(tasks, updateNewGifsFlag);
        }

        if (getPreferenceBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.audio_cleaning_enabled", true)) {
            addAudioScanTasks(tasks, updateNewAudioFlag);
        }

        if (getPreferenceBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.documents_cleaning_enabled", true)) {
            addDocumentScanTasks(tasks, updateNewDocumentsFlag);
        }

        if (getPreferenceBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.databases_cleaning_enabled", false)) {
            addDatabaseScanTasks(tasks, updateNewDatabasesFlag);
        }

        if (getPreferenceBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled", true)) {
            addVoiceNoteScanTasks(tasks, updateNewVoiceNotesFlag);
        }

        // Added last, so it is submitted after the scans. With four threads it may start before
        // earlier scans finish.
        addUriNotifierTaskIfEligible(tasks);

        return tasks;
    }

    // Records the eligibility start time when none is stored yet; otherwise notifies observers of every media URI.
    private void addUriNotifierTaskIfEligible(List<Runnable> tasks) {

        // A stored non-zero time means the eligibility window has started, so content observers
        // are just told to refresh.
        if (hasEligibilityConstraint()) {
            tasks.add(createUriNotifierTask());
            return;
        }

        // runOnUiThread shows the toast on the main thread even when this runs elsewhere. The
        // toast is suppressed while the tutorial is still due.
        if (!shouldShowTutorial()) {
            runOnUiThread(new ToastShower(getApplicationContext(),
                    R.string.activity_view_media_inform_user_of_when_new_files_are_displayed,
                    Toast.LENGTH_LONG));
        }

        Logger.logDebug(logTag, " The cleaning eligibility max time constraint was set");
        // The retry task stores the current time as the start of the window and keeps retrying if
        // the write fails.
        tasks.add(createEligibilityRetryTask());

    }

    /**
     * One task per path set (legacy, scoped, the two business sets and the GB set). Each passes
     * its new-files flag to DatabaseScanningRunnable.
     */
    private void addDatabaseScanTasks(List<Runnable> tasks, boolean updateNewFilesFlag) {

        tasks.add(new DatabaseScanningRunnable(this, WhatsAppLegacyPaths.databasesDir, updateNewFilesFlag));

        tasks.add(new DatabaseScanningRunnable(this, WhatsAppScopedPaths.databasesDir, updateNewFilesFlag));

        tasks.add(new DatabaseScanningRunnable(this, WhatsAppBusinessLegacyPaths.databasesPath,
                updateNewFilesFlag));

        tasks.add(new DatabaseScanningRunnable(this, WhatsAppBusinessMediaPaths.databasesPath,
                updateNewFilesFlag));

        tasks.add(new DatabaseScanningRunnable(this, GbWhatsAppPaths.databasesDir, updateNewFilesFlag));

    }

    /**
     * Each document task gets the sent, received and private directories of one path set. Matches
     * go to the shared sent, received and kept document URIs, and every task uses the same
     * preference key for the total document count. The NonNoMediaFileFilter passes the files.
     */
    private void addDocumentScanTasks(List<Runnable> tasks, boolean updateNewFilesFlag) {

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.documentsSentDir,
                WhatsAppLegacyPaths.documentsDir, WhatsAppLegacyPaths.documentsPrivateDir, new MediaScanningRunnable.NonNoMediaFileFilter(),
                SentDocumentsUris.uri, ReceivedDocumentsUris.uri, KeptDocumentsUri.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.documentsSentDir,
                WhatsAppScopedPaths.documentsDir, WhatsAppScopedPaths.documentsPrivateDir, new MediaScanningRunnable.NonNoMediaFileFilter(),
                SentDocumentsUris.uri, ReceivedDocumentsUris.uri, KeptDocumentsUri.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.documentsSentPath,
                WhatsAppBusinessLegacyPaths.documentsPath, WhatsAppBusinessLegacyPaths.documentsPrivatePath,
                new MediaScanningRunnable.NonNoMediaFileFilter(), SentDocumentsUris.uri,
                ReceivedDocumentsUris.uri, KeptDocumentsUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.documentsSentPath,
                WhatsAppBusinessMediaPaths.documentsPath, WhatsAppBusinessMediaPaths.documentsPrivatePath,
                new MediaScanningRunnable.NonNoMediaFileFilter(), SentDocumentsUris.uri,
                ReceivedDocumentsUris.uri, KeptDocumentsUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.documentsSentDir,
                GbWhatsAppPaths.documentsDir, GbWhatsAppPaths.documentsPrivateDir,
                new MediaScanningRunnable.NonNoMediaFileFilter(), SentDocumentsUris.uri,
                ReceivedDocumentsUris.uri, KeptDocumentsUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_document_files"));

        Logger.logDebug(logTag, "added Documents to media scan request");
    }

    private void addGifScanTasks(List<Runnable> tasks, boolean updateNewFilesFlag) {

        // The alternation accepts names ending in .mp4 or .gif, such as clip.mp4 or anim.gif.
        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.gifsSentDir,
                WhatsAppLegacyPaths.gifsDir, WhatsAppLegacyPaths.gifsPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"), SentGifsUris.uri,
                ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.gifsSentDir,
                WhatsAppScopedPaths.gifsDir, WhatsAppScopedPaths.gifsPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"), SentGifsUris.uri,
                ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.animatedGifsSentPath,
                WhatsAppBusinessLegacyPaths.animatedGifsPath, WhatsAppBusinessLegacyPaths.animatedGifsPrivatePath,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"),
                SentGifsUris.uri, ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.animatedGifsSentPath,
                WhatsAppBusinessMediaPaths.animatedGifsPath, WhatsAppBusinessMediaPaths.animatedGifsPrivatePath,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"),
                SentGifsUris.uri, ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.gifsSentDir,
                GbWhatsAppPaths.gifsDir, GbWhatsAppPaths.gifsPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.gif"),
                SentGifsUris.uri, ReceivedGifsUris.uri, KeptGifsUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_gif_files"));

        Logger.logDebug(logTag, "added Gifs to media scan request");
    }

    /**
     * Same pattern as the other media categories. The regex lists the accepted image extensions,
     * and the counts go to the total_image_files key.
     */
    private void addImageScanTasks(List<Runnable> tasks, boolean updateNewFilesFlag) {

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.imagesSentDir,
                WhatsAppLegacyPaths.imagesDir, WhatsAppLegacyPaths.imagesPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                SentImagesUris.uri,
                ReceivedImagesUris.uri, KeptImagesUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.imagesSentDir,
                WhatsAppScopedPaths.imagesDir, WhatsAppScopedPaths.imagesPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                SentImagesUris.uri,
                ReceivedImagesUris.uri, KeptImagesUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.imagesSentPath,
                WhatsAppBusinessLegacyPaths.imagesPath, WhatsAppBusinessLegacyPaths.imagesPrivatePath,
                new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                SentImagesUris.uri, ReceivedImagesUris.uri, KeptImagesUri.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.imagesSentPath,
                WhatsAppBusinessMediaPaths.imagesPath, WhatsAppBusinessMediaPaths.imagesPrivatePath,
                new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                SentImagesUris.uri, ReceivedImagesUris.uri, KeptImagesUri.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.imagesSentDir,
                GbWhatsAppPaths.imagesDir, GbWhatsAppPaths.imagesPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.jpg|.+\\.jpeg|.+\\.png|.+\\.bmp|.+\\.webp"),
                SentImagesUris.uri, ReceivedImagesUris.uri, KeptImagesUri.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_image_files"));

        Logger.logDebug(logTag, "added Images to media scan request");
    }

    /**
     * ConsentManager handles the consent info update, and this activity is its result listener.
     * The banner and interstitial are configured before any ad request exists, so loading can
     * start as soon as a request arrives through onAdRequestReady.
     */
    private void initAds() {

        String[] publisherIDs = {"pub-0000000000000000"};

        ConsentManager manager = new ConsentManager(this, consentInformation, this);

        consentForm = manager.getConsentForm();

        consentInformation.requestConsentInfoUpdate(publisherIDs, manager);

        // This frame layout is the one BannerAdListener moves above the ad container once the
        // first banner loads.
        configureBannerAd(findViewById(R.id.activity_view_media_frame_layout));

        initInterstitialAd();

    }

    /**
     * The alarm time is the stored eligibility start plus ten minutes, or now if that has already
     * passed. If the start is 1,000,000 ms, the target is 1,600,000 ms; at now = 1,200,000 the
     * alarm is set for 1,600,000 ms (now plus the difference). At now = 2,000,000 it is set for
     * now and fires at once.
     */
    private void scheduleEligibilityReset() {

        long now = System.currentTimeMillis();

        long minutes = 10;

        long cleaningEligibilityConstraint = preferences.getLong(
                "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                0) + TimeUnit.MINUTES.toMillis(minutes);

        long constraintExpiryTime;

        if (!isEligibilityExpired()) {
            constraintExpiryTime = now + (cleaningEligibilityConstraint - now);
        } else {
            constraintExpiryTime = now;
        }

        Logger.logDebug(logTag, " Scheduling the reset of the cleaning eligibility constraint");
        // RTC_WAKEUP with an exact alarm fires at the wall-clock time even if the device is
        // asleep. Request code 21 must match cancelEligibilityReset.
        new AlarmScheduler(this)
                .scheduleAlarm(AlarmManager.RTC_WAKEUP,
                        AlarmScheduler.AlarmType.EXACT, resetEligibilityIntent, 21,
                        constraintExpiryTime);
    }

    /**
     * Same timing as scheduleEligibilityReset, but it targets the new-files indicator receiver
     * with request code 22, which cancelIndicatorReset must match.
     */
    private void scheduleIndicatorReset() {

        long now = System.currentTimeMillis();

        long minutes = 10;

        long cleaningEligibilityConstraint = preferences.getLong(
                "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                0) + TimeUnit.MINUTES.toMillis(minutes);

        long constraintExpiryTime;

        if (!isEligibilityExpired()) {
            constraintExpiryTime = now + (cleaningEligibilityConstraint - now);
        } else {
            constraintExpiryTime = now;
        }

        Logger.logDebug(logTag, " Scheduling the reset of the new file indicator preferences");

        new AlarmScheduler(this)
                .scheduleAlarm(AlarmManager.RTC_WAKEUP, AlarmScheduler.AlarmType.EXACT,
                        resetIndicatorIntent, 22, constraintExpiryTime);
    }

    /**
     * Building a PendingIntent from the same request code and an equal Intent finds the alarm set
     * in scheduleEligibilityReset, so cancel removes it.
     */
    private void cancelEligibilityReset() {

        PendingIntent resetAlarmIntent = PendingIntent.
                getBroadcast(this, 21,
                        resetEligibilityIntent, 0);

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.cancel(resetAlarmIntent);

        Logger.logDebug(logTag, " Cancelled the reset of the cleaning eligibility max time constraint");
    }

    /**
     * Same cancel as above, for the indicator alarm with request code 22.
     */
    private void cancelIndicatorReset() {

        PendingIntent resetAlarmIntent = PendingIntent.
                getBroadcast(this, 22,
                        resetIndicatorIntent, 0);

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.cancel(resetAlarmIntent);

        Logger.logDebug(logTag, " Cancelled the reset of the new file indicator preferences");
    }

    /**
     * Below Lollipop a dialog asks for a rating. Otherwise the Play in-app review is requested
     * and, on success, launched with the returned ReviewInfo. The launch listener fires whether or
     * not the review UI actually appeared.
     */
    private void requestAppRating() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            DialogFragment appRatingDialogFragment = new AppRatingRequestDialogFragment();
            appRatingDialogFragment.show(getSupportFragmentManager(),
                    "RequestAppRating");

        } else {

            ReviewManager manager = ReviewManagerFactory.create(this);

            manager.requestReviewFlow().addOnCompleteListener(task -> {

                if (task.isSuccessful()) {

                    Logger.logInfo(logTag,
                            "The review flow was successfully initiated");

                    manager.launchReviewFlow(ViewMediaActivity.this, task.getResult())
                            .addOnCompleteListener(reviewFlowTask -> Logger.logInfo(logTag,
                                    "There review flow was completed successfully"));

                } else {
                    Logger.logInfo(logTag, "There was a problem initiating the review flow");
                }

            });
        }

    }

    /**
     * All booleans in this class are read from the one shared preference file.
     */
    private boolean getPreferenceBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * True once either the daily notification or the first notification of the current cycle has
     * run. Either one hides the FAB and skips scheduling the reset alarms.
     */
    private boolean hasNotificationBeenPosted() {

        return getPreferenceBoolean(
                "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle",
                false) ||
                getPreferenceBoolean(
                        "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle",
                        false);
    }

    /**
     * The loader, controller and scheduler are chained around one InterstitialAd. The loader also
     * drives the loading progress bar. The scheduler is what the rest of the activity asks for
     * ads, and what getScheduler hands out.
     */
    private void initInterstitialAd() {

        ProgressBar loadingProgressView =
                findViewById(R.id.activity_view_media_interstitial_loading_progress_bar);

        interstitialAdLoader = new InterstitialAdLoader(interstitialAd, loadingProgressView);
        interstitialController = new AdController(interstitialAd, interstitialAdLoader);
        interstitialAdManager = new AdRequestScheduler(interstitialController);

    }

    /**
     * If the package lookup fails, the install time is taken as now, so any positive duration
     * reads as not yet reached. Example: for 7 days the result is true once now ≥ install time +
     * 604,800,000 ms.
     */
    private boolean hasAppBeenInstalledFor(TimeUnit unit, long amount) {

        long installTime;

        try {
            installTime = getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            installTime = System.currentTimeMillis();
        }

        long daysInMillis = unit.toMillis(amount);


        long installTimePlusDays = installTime + daysInMillis;

        return System.currentTimeMillis() >= installTimePlusDays;
    }

    /**
     * Below Lollipop the prompt is also skipped once the dialog has been shown, as recorded in
     * preferences. From Lollipop on, only the 14-day age is checked, and the Play review flow
     * decides whether anything is shown.
     */
    private boolean shouldShowRatingRequest() {

        boolean appRatingRequestMade =
                preferences.getBoolean("dev.mark.timelycleaner.ui.AppRatingRequestDialogFragment.USER_APP_RATING_REQUEST_MADE",
                        false);

        boolean appInstalledFor14Days = hasAppBeenInstalledFor(TimeUnit.DAYS, 14);

        boolean shouldRequestRating;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shouldRequestRating = !appRatingRequestMade && appInstalledFor14Days;
        } else {
            shouldRequestRating = appInstalledFor14Days;
        }

        return shouldRequestRating;

    }

    /**
     * The sharing prompt is due once the app is 7 days old and the prompt has never been shown.
     */
    private boolean shouldShowSharingRequest() {

        boolean shareAppRequestMade = preferences.getBoolean(
                "dev.mark.timelycleaner.ui.AppSharingRequestDialogFragment.USER_APP_SHARING_REQUEST_MADE", false);

        boolean appInstalledFor7Days = hasAppBeenInstalledFor(TimeUnit.DAYS, 7);

        return !shareAppRequestMade &&
                appInstalledFor7Days;
    }

    /**
     * Expired means the stored start plus ten minutes lies in the past. With nothing stored (0),
     * any real clock time counts as expired.
     */
    private boolean isEligibilityExpired() {

        long cleaningEligibilityConstraint = preferences.getLong(
                "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                0);

        long now = System.currentTimeMillis();

        long minutes = 10;

        long currentConstraintPlus10 = cleaningEligibilityConstraint +
                TimeUnit.MINUTES.toMillis(minutes);

        return currentConstraintPlus10 < now;

    }

    /**
     * Zero is the default when nothing is stored, so any stored start time counts as a constraint.
     */
    private boolean hasEligibilityConstraint() {
        return preferences.getLong(
                "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                0) != 0;
    }

    /**
     * SENDTO with mailto: data limits the chooser to email apps. The address and subject come from
     * string resources.
     */
    private Intent createFeedbackIntent() {

        Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
        feedbackIntent.setType("text/plain")
                .setData(Uri.parse("mailto:"));
        feedbackIntent
                .putExtra(Intent.EXTRA_EMAIL,
                        new String[]{getString(R.string.developer_email_address)});
        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_label));

        return feedbackIntent;
    }

    /**
     * MediaUriNotifier sends a change notice for each of the 18 category URIs, so every open list
     * re-queries. A null observer means no registered observer is left out.
     */
    private Runnable createUriNotifierTask() {

        class MediaUriNotifier implements Runnable {

            private Uri[] getUris() {

                // The array size must match the indices below, 0 through 17.
                Uri[] uris = new Uri[18];

                uris[0] = SentImagesUris.uri;
                uris[1] = ReceivedImagesUris.uri;
                uris[2] = KeptImagesUri.uri;
                uris[3] = SentVideosUris.uri;
                uris[4] = ReceivedVideosUris.uri;
                uris[5] = KeptVideosUris.uri;
                uris[6] = SentGifsUris.uri;
                uris[7] = ReceivedGifsUris.uri;
                uris[8] = KeptGifsUri.uri;
                uris[9] = SentAndReceivedVoiceNotesUris.uri;
                uris[10] = KeptVoiceNotesUris.uri;
                uris[11] = SentAudioUris.uri;
                uris[12] = ReceivedAudioUris.uri;
                uris[13] = KeptAudioUri.uri;
                uris[14] = SentDocumentsUris.uri;
                uris[15] = ReceivedDocumentsUris.uri;
                uris[16] = KeptDocumentsUri.uri;
                uris[17] = CreatedDatabasesUri.uri;

                return uris;
            }

            @Override
            public void run() {

                ContentResolver resolver = getContentResolver();
                Uri[] uris = getUris();

                for (Uri uri : uris) {
                    resolver.notifyChange(uri, null);
                }

            }
        }

        return new MediaUriNotifier();

    }

    /**
     * commit() writes at once and returns false on failure. Each failure queues a fresh task, so
     * it keeps retrying until a write succeeds or the scan pool is shut down.
     */
    private Runnable createEligibilityRetryTask() {

        class EligibilityRetryTask implements Runnable {

            @Override
            public void run() {

                long eligibilityTime = System.currentTimeMillis();

                boolean constraintSet = preferences.edit()
                        .putLong("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                                eligibilityTime)
                        .commit();

                if (!constraintSet &&
                        scanExecutor != null &&
                        !scanExecutor.isShutdown()) {

                    Logger.logDebug(logTag, "Setting the cleaning eligibility max time constraint failed, retrying");

                    scanExecutor.submit(new EligibilityRetryTask());

                }

            }
        }

        return new EligibilityRetryTask();
    }

    /**
     * Five audio tasks, one per path set. The regex accepts the listed audio extensions, for
     * example track.opus, and counts go to total_audio_files.
     */
    private void addAudioScanTasks(List<Runnable> tasks, boolean updateNewFilesFlag) {

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.audioSentDir,
                WhatsAppLegacyPaths.audioDir, WhatsAppLegacyPaths.audioPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"),
                SentAudioUris.uri,
                ReceivedAudioUris.uri, KeptAudioUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.audioSentDir,
                WhatsAppScopedPaths.audioDir, WhatsAppScopedPaths.audioPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"),
                SentAudioUris.uri,
                ReceivedAudioUris.uri, KeptAudioUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.audioSentPath,
                WhatsAppBusinessLegacyPaths.audioPath, WhatsAppBusinessLegacyPaths.audioPrivatePath,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"),
                SentAudioUris.uri, ReceivedAudioUris.uri, KeptAudioUri.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.audioSentPath,
                WhatsAppBusinessMediaPaths.audioPath, WhatsAppBusinessMediaPaths.audioPrivatePath,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"),
                SentAudioUris.uri, ReceivedAudioUris.uri, KeptAudioUri.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.audioSentDir,
                GbWhatsAppPaths.audioDir, GbWhatsAppPaths.audioPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp3|.+\\.m4a|.+\\.opus|.+\\.aac|.+\\.flac|.+\\.wav|.+\\.ogg"),
                SentAudioUris.uri,
                ReceivedAudioUris.uri, KeptAudioUri.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_audio_files"));

        Logger.logDebug(logTag, "added Audio to media scan request");
    }

    /**
     * resolveActivity returns null when no installed app can handle the intent. Checking first
     * avoids ActivityNotFoundException from startActivity.
     */
    private boolean canResolveIntent(Intent intent, PackageManager packageManager) {

        return intent.resolveActivity(packageManager) != null;

    }

    /**
     * Five video tasks, one per path set. The pattern accepts .mp4, .3gp, .mkv and .webm names,
     * and the counts share the total_videos_files key.
     */
    private void addVideoScanTasks(List<Runnable> tasks, boolean updateNewFilesFlag) {

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppLegacyPaths.videoSentDir,
                WhatsAppLegacyPaths.videoDir, WhatsAppLegacyPaths.videoPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                SentVideosUris.uri, ReceivedVideosUris.uri, KeptVideosUris.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppScopedPaths.videoSentDir,
                WhatsAppScopedPaths.videoDir, WhatsAppScopedPaths.videoPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                SentVideosUris.uri, ReceivedVideosUris.uri, KeptVideosUris.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessLegacyPaths.videoSentPath,
                WhatsAppBusinessLegacyPaths.videoPath, WhatsAppBusinessLegacyPaths.videoPrivatePath,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                SentVideosUris.uri,
                ReceivedVideosUris.uri, KeptVideosUris.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), WhatsAppBusinessMediaPaths.videoSentPath,
                WhatsAppBusinessMediaPaths.videoPath, WhatsAppBusinessMediaPaths.videoPrivatePath,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                SentVideosUris.uri,
                ReceivedVideosUris.uri, KeptVideosUris.uri, updateNewFilesFlag,
                "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));

        tasks.add(new MediaScanningRunnable(getApplicationContext(), GbWhatsAppPaths.videoSentDir,
                GbWhatsAppPaths.videoDir, GbWhatsAppPaths.videoPrivateDir,
                new MediaScanningRunnable.RegexFileFilter(".+\\.mp4|.+\\.3gp|.+\\.mkv|.+\\.webm"),
                SentVideosUris.uri, ReceivedVideosUris.uri, KeptVideosUris.uri,
                updateNewFilesFlag, "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.total_videos_files"));

        Logger.logDebug(logTag, "added Videos to media scan request");

    }

    /**
     * Voice notes use their own scanner, one per path set, and get the activity as their context.
     */
    private void addVoiceNoteScanTasks(List<Runnable> tasks, boolean updateNewFilesFlag) {

        tasks.add(new VoiceNoteScanningRunnable(this, WhatsAppLegacyPaths.voiceNotesDir, updateNewFilesFlag));

        tasks.add(new VoiceNoteScanningRunnable(this, WhatsAppScopedPaths.voiceNotesDir, updateNewFilesFlag));

        tasks.add(new VoiceNoteScanningRunnable(this, WhatsAppBusinessLegacyPaths.voiceNotesPath, updateNewFilesFlag));

        tasks.add(new VoiceNoteScanningRunnable(this, WhatsAppBusinessMediaPaths.voiceNotesPath, updateNewFilesFlag));

        tasks.add(new VoiceNoteScanningRunnable(this, GbWhatsAppPaths.voiceNotesDir, updateNewFilesFlag));

    }

    /**
     * The same seven ids as getCategoryTitle, mapped to MediaType. Any other id throws
     * IllegalArgumentException rather than returning null.
     */
    private MediaType getMediaCategory(int itemId) {

        switch (itemId) {

            case R.id.activity_view_media_nav_drawer_menu_item_audio:
                return MediaType.AUDIO;

            case R.id.activity_view_media_nav_drawer_menu_item_databases:
                return MediaType.DATABASES;

            case R.id.activity_view_media_nav_drawer_menu_item_documents:
                return MediaType.DOCUMENTS;

            case R.id.activity_view_media_nav_drawer_menu_item_gifs:
                return MediaType.GIFS;

            case R.id.activity_view_media_nav_drawer_menu_item_images:
                return MediaType.IMAGES;

            case R.id.activity_view_media_nav_drawer_menu_item_videos:
                return MediaType.VIDEOS;

            case R.id.activity_view_media_nav_drawer_menu_item_voice_notes:
                return MediaType.VOICE_NOTES;

            default:
                throw new IllegalArgumentException("Unknown MediaCategory MenuItem ID");

        }

    }

    /**
     * FAB handler: fills in the category and direction if they are not cached yet, then opens the
     * sectional cleaning dialog. The direction argument is left out on the saved tab or when the
     * tab title is not recognised.
     */
    @Override
    public void onClick(View v) {

        if (isNull(mediaCategory)) {
            mediaCategory = getMediaCategory(navigationController.getSelectedItemId());
        }

        if (isNull(mediaSubCategory)) {
            mediaSubCategory =
                    getMediaSubCategory(selectedPage);
        }

        if (!isNull(mediaCategory)) {

            SectionalCleaningDialogFragment deleteFilesDialogFragment =
                    new SectionalCleaningDialogFragment();

            Bundle args = new Bundle();

            // The dialog reads the category back by its enum name, so renaming a MediaType
            // constant changes this value.
            args.putString("dev.mark.timelycleaner.ui.SectionalCleaningDialogFragment.media_category_identifier_key",
                    mediaCategory.name());

            if (!isNull(mediaSubCategory)) {
                args.putString("dev.mark.timelycleaner.ui.SectionalCleaningDialogFragment.media_category_sub_category_identifier_key",
                        mediaSubCategory.name());
            }

            deleteFilesDialogFragment.setArguments(args);

            deleteFilesDialogFragment.show(getSupportFragmentManager(),
                    "DeleteFilesInSection");

        } else {
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The direction comes from the tab's title text. A tab titled with the sent string gives SENT,
     * one titled with the received string gives RECEIVED, and any other title or a missing tab
     * gives null.
     */
    private MediaType.MessageDirection getMediaSubCategory(int tabPosition) {

        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);

        if (!isNull(tab)) {

            CharSequence tabTitle = tab.getText();

            if (!isNull(tabTitle)) {

                if (tabTitle.equals(getString(R.string.activity_view_media_tablayout_sent_media_tab_title))) {
                    return MediaType.MessageDirection.SENT;
                } else if (tabTitle.equals(getString(R.string.activity_view_media_tablayout_received_media_tab_title))) {
                    return MediaType.MessageDirection.RECEIVED;
                }

            }

        }

        return null;
    }

    /**
     * Returns true only when the tab's text equals the saved-media title. A missing tab or a tab
     * with no text counts as not saved.
     */
    private boolean isSavedMediaTab(int tabPosition) {

        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);

        if (!isNull(tab)) {

            if (!isNull(tab.getText())) {

                return tab.getText().equals(getString(R.string.activity_view_media_tablayout_saved_media_tab_title));
            }
        }

        return false;
    }

    /**
     * Passes request code 1 to the dialog, the same code the folder-tree branch of
     * onActivityResult handles. It cannot be cancelled.
     */
    private void showStorageAccessExplanation() {

        StorageAccessFrameworkFolderAccessExplanationDialogFragment explanation = new StorageAccessFrameworkFolderAccessExplanationDialogFragment();

        Bundle args = new Bundle();

        args.putInt("dev.mark.timelycleaner.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment.ACTIVITY_REQUEST_CODE_FRAGMENT_ARGUMENT",
                1);

        explanation.setArguments(args);
        explanation.setCancelable(false);
        explanation.show(getSupportFragmentManager(), "SAFStorageAccessExplanation");
    }

    /**
     * If an ad is already loaded, the next request is held until runWhenLoaded runs it. Otherwise
     * a request is made at once.
     */
    @Override
    public void onAction() {

        InterstitialAdLoader adLoader = interstitialAdManager.getLoader();

        if (adLoader.isAdLoaded()) {
            adLoader.runWhenLoaded(interstitialAdManager::requestAd);
        } else {
            interstitialAdManager.requestAd();
        }

    }

    /**
     * Of the contextual bar's items, only sharing triggers an ad request here.
     */
    @Override
    public void onItemAction(int itemId) {
        if (itemId == R.id.activity_view_media_contextual_action_bar_menu_item_share) {
            interstitialAdManager.requestAd();
        }
    }

    /**
     * A new adapter is treated as a fresh page selection so the FAB, direction and ad request
     * match the visible tab. When the adapter is removed, the cached category is cleared, except
     * for databases, and is refilled from the drawer the next time it is needed.
     */
    @Override
    public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        if (!isNull(newAdapter)) {
            onPageSelected(viewPager.getCurrentItem());
        } else if (navigationController.getSelectedItemId() != R.id.activity_view_media_nav_drawer_menu_item_databases) {
            mediaCategory = null;
        }
    }

    /**
     * After an action completes, an interstitial is requested unless the category is audio or
     * voice notes.
     */
    @Override
    public void onFinished() {

        if (isNull(mediaCategory)) {
            mediaCategory = getMediaCategory(navigationController.getSelectedItemId());
        }

        if (!isNull(mediaCategory) &&
                !mediaCategory.equals(MediaType.AUDIO) &&
                !mediaCategory.equals(MediaType.VOICE_NOTES)) {
            interstitialAdManager.requestAd();
        }

    }

    /**
     * Sets the title, shows the FAB for databases when no notification is posted, and asks for an
     * ad on the databases category. Other categories rely on onPageSelected for both the FAB and
     * the ad request.
     */
    @Override
    public void onCategorySelected(int menuItemId) {

        String screenTitle = getCategoryTitle(menuItemId);

        actionBar.setTitle(screenTitle);

        if (menuItemId == R.id.activity_view_media_nav_drawer_menu_item_databases &&
                !hasNotificationBeenPosted()) {
            fab.show();
        }

        if (menuItemId == R.id.activity_view_media_nav_drawer_menu_item_databases) {
            interstitialAdManager.requestAd();
        }

        mediaCategory = getMediaCategory(menuItemId);
    }

    /**
     * The request is kept for later banner reloads. MobileAds is initialised once, with app volume
     * set to 0.0, which mutes ads. Then the banner loads and the interstitial controller receives
     * the same request.
     */
    @Override
    public void onAdRequestReady(AdRequest adRequest) {

        currentAdRequest = adRequest;

        if (!adsInitialized) {
            MobileAds.initialize(this);
            MobileAds.setAppVolume(0.0f);
            adsInitialized = true;
        }

        bannerAdView.loadAd(adRequest);
        interstitialController.setPendingRequest(adRequest);

    }

    /**
     * The adaptive banner width is the screen width in dp, truncated. For example, 1080 px at
     * density 2.75 gives 392.7, cast to 392.
     */
    private AdSize getBannerAdSize() {

        Display display = getWindowManager()
                .getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidthDP = (int) (widthPixels / density);

        return AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDP);
    }

    /**
     * Sets the unit ids, adaptive size and listeners on both ad objects. The frame layout goes to
     * BannerAdListener, which moves it above the ad container when the first banner loads.
     */
    private void configureBannerAd(FrameLayout view) {

        String bannerAdUnitID = "ca-app-pub-0000000000000000/0000000000";
        String interstitialAdUnitID = "ca-app-pub-0000000000000000/1111111111";

        bannerAdView.setAdUnitId(bannerAdUnitID);
        bannerAdView.setAdSize(getBannerAdSize());

        bannerAdView.setAdListener(new BannerAdListener(view));
        interstitialAd.setAdUnitId(interstitialAdUnitID);

        interstitialAd.setAdListener(new InterstitialAdListener());

    }

    /**
     * More than one path opens a folder picker (code 1). On versions above Pie, the explanation
     * dialog is shown first until its shown flag is stored. A single path opens a save-as picker
     * (code 2), prefilled with the file's name and MIME type. The arguments are stored in the
     * fields until onActivityResult.
     */
    @Override
    public void onArchive(String[] paths, Uri mediaUri) {

        this.pendingPaths = paths;
        this.pendingUri = mediaUri;

        if (paths.length > 1) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !preferences.getBoolean(
                    "dev.mark.timelycleaner.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment.FOLDER_ACCESS_EXPLANATION_SHOWN",
                    false)) showStorageAccessExplanation();
            else {

                Intent startPicker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(startPicker, 1);

            }

        } else {

            File file = new File(paths[0]);

            Intent startPicker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            startPicker.addCategory(Intent.CATEGORY_OPENABLE);
            startPicker.setType(FileMimeTypes.getMimeType(file));
            startPicker.putExtra(Intent.EXTRA_TITLE, file.getName());
            startActivityForResult(startPicker, 2);

        }

    }

    /**
     * Both branches need RESULT_OK, stored pending arguments and active selection mode. If
     * selection mode ended while the picker was open, the result is ignored. The pending fields
     * are cleared at the end in every case, including cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 1 && isNotNull(pendingPaths) &&
                isNotNull(pendingUri) && isNotNull(actionMode)) {

            Uri targetTree = data.getData();

            if (isNotNull(targetTree)) {

                // Building a document URI from the tree's own document id gives the chosen folder
                // itself, whose name and flags are read below.
                Uri targetDocument = DocumentsContract.buildDocumentUriUsingTree(targetTree,
                        DocumentsContract.getTreeDocumentId(targetTree));

                String[] projection = {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_FLAGS};

                Cursor cursor = getContentResolver().query(targetDocument, projection, null, null, null);

                if (isNotNull(cursor)) {
                    handleTreeResult(cursor, targetTree);
                }

            }

        } else if (resultCode == RESULT_OK && requestCode == 2 && isNotNull(pendingPaths) &&
                isNotNull(pendingUri) && isNotNull(actionMode) && isNotNull(data)) {

            Uri targetUri = data.getData();

            if (isNotNull(targetUri)) moveFileToUri(targetUri);

        }

        pendingPaths = null;
        pendingUri = null;

    }

    /**
     * All bits of flag must be set. For example, flags 0b1010 with flag 0b0010 gives true, and
     * with flag 0b0101 gives false.
     */
    private boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * A cancelled request comes back with empty arrays, which gives false here and leads to the
     * explanation dialog.
     */
    private boolean isPermissionGranted(String[] permissions, int[] grantResults) {
        return permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowTutorial() {

        return preferences.getBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", true);

    }

    private boolean isTutorialCancelled() {
        return preferences.getBoolean("dev.mark.timelycleaner.ui.TutorialActivity.tutorial_cancelled",
                false);
    }

    private boolean hasSavedState(Bundle bundle) {
        return bundle != null;
    }

    private boolean isNotNull(Object object) {
        return object != null;
    }

    private boolean isNull(Object object) {
        return object == null;
    }

    @Override
    public boolean requestConsent(UserConsentCallback callback) {
        return requestLimiter.requestConsent(callback);
    }

    @Override
    public void onCleaningJobReady(MediaFileDeleter deletionTask) {
        if (!isNull(cleaningExecutor) &&
                !cleaningExecutor.isShutdown()) {
            cleaningExecutor.submit(deletionTask);
        }
    }

    /**
     * The move runs only if the chosen folder accepts new documents; otherwise a toast asks for
     * another folder. The move intent starts a service. Selection mode is ended, the pending
     * fields are cleared, and a persistable read and write grant is kept so the folder stays
     * usable after the app restarts. The cursor is closed in every path.
     */
    private void handleTreeResult(Cursor cursor, Uri targetTree) {

        try {

            cursor.moveToFirst();

            int flags = cursor.getInt(cursor.getColumnIndexOrThrow(Document.COLUMN_FLAGS));

            if (hasFlag(flags, Document.FLAG_DIR_SUPPORTS_CREATE)) {

                interstitialAdManager.requestAd();

                String moveLocation = cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME));

                if (isNull(mediaCategory)) {
                    mediaCategory = getMediaCategory(navigationController.getSelectedItemId());
                }

                MoveFilesIntentHelper intentHelper = new MoveFilesIntentHelper(this);

                Intent moveFilesIntent = intentHelper.
                        createMoveFilesIntent(mediaCategory, pendingPaths, pendingUri, targetTree);

                // From Oreo on, a service started from here must be started as a foreground
                // service and must call startForeground soon after.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(moveFilesIntent);
                } else {
                    startForegroundService(moveFilesIntent);
                }

                String toastText = getString(R.string.activity_view_media_toast_text_file_move_to) +
                        " " + moveLocation;

                Toast.makeText(this.getApplicationContext(), toastText, Toast.LENGTH_LONG)
                        .show();

                actionMode.finish();

                pendingPaths = null;
                pendingUri = null;

                getContentResolver().takePersistableUriPermission(targetTree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } else {

                Toast.makeText(getApplicationContext(), R.string.activity_move_files_settings_choose_another_directory_warning,
                        Toast.LENGTH_SHORT).show();

            }

        } finally {
            cursor.close();
        }

    }

    /**
     * The copy runs as a Callable on the move pool. A second task on the same pool gets its Future
     * and handles the result, using the source file, the target, the old media URI and the
     * category's content URI and data column. Selection mode ends at once and the pending fields
     * are cleared without waiting for the move.
     */
    private void moveFileToUri(Uri targetUri) {

        interstitialAdManager.requestAd();

        Toast.makeText(getApplicationContext(),
                R.string.activity_view_media_moving_file_toast_text,
                Toast.LENGTH_SHORT).show();

        File source = new File(pendingPaths[0]);

        if (isNull(mediaCategory)) {
            mediaCategory =
                    getMediaCategory(navigationController.getSelectedItemId());
        }

        // The content URI and column are looked up for the cached category, so it is filled in
        // just above if it was cleared.
        Uri contentUri = MediaCategories.getContentUri(mediaCategory);
        String dataColumn = MediaCategories.getDataColumn(mediaCategory);

        MoveSingleFileCallable callable =
                new MoveSingleFileCallable(this, targetUri, source);

        Future future = moveExecutor.submit(callable);

        MoveSingleFileCallable.ResultProcessorRunnable moveFileTask =
                new MoveSingleFileCallable.ResultProcessorRunnable(future, this,
                        source, targetUri, pendingUri,
                        contentUri, dataColumn);

        moveExecutor.submit(moveFileTask);

        actionMode.finish();

        pendingPaths = null;
        pendingUri = null;
    }

    /**
     * Gives the action-mode callback and dialogs the same scheduler, so their ad requests follow
     * the same rules.
     */
    @Override
    public AdRequestScheduler getScheduler() {
        return interstitialAdManager;
    }

    /**
     * Tasks from the action-mode callback run on the move pool. After onDestroy they are dropped
     * without being run.
     */
    @Override
    public void execute(Runnable task) {

        if (!isNull(moveExecutor) &&
                !moveExecutor.isShutdown()) {
            moveExecutor.submit(task);
        }

    }

    /**
     * Moves the main frame layout above the ad container the first time a banner loads, and
     * reloads the banner when an opened ad is closed.
     */
    class BannerAdListener extends AdListener {

        private final FrameLayout layout;
        private boolean layoutAdjusted;


        BannerAdListener(FrameLayout frameLayout) {
            layout = frameLayout;
        }

        @Override
        public void onAdClosed() {
            reloadBannerAd();
        }

        @Override
        public void onAdLoaded() {

            // The layout rule is added only once. Later loads would add the same rule again and
            // force needless layout passes.
            if (!layoutAdjusted) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        layout.getLayoutParams();

                params.addRule(RelativeLayout.ABOVE, R.id.ad_view_container);
                layout.getParent().requestLayout();

                layoutAdjusted = true;
            }

            Logger.logDebug(logTag, "Ad loaded");
        }
    }

    /**
     * Reports when the interstitial closes and when it loads. Both the scheduler and the
     * controller get the same close time, so their timing stays in step.
     */
    class InterstitialAdListener extends AdListener {

        @Override
        public void onAdClosed() {

            long now = System.currentTimeMillis();

            interstitialAdManager.onTimeChanged(now);
            interstitialController.onTimeChanged(now);
        }

        @Override
        public void onAdLoaded() {
            Logger.logDebug(logTag, "Interstitial Ad loaded");
            interstitialController.notifyAdLoaded();
        }
    }

    /**
     * Captures the window once at construction. Each animation frame then sets the status bar to
     * the blended colour.
     */
    class StatusBarColorAnimator implements ValueAnimator.AnimatorUpdateListener {

        private Window window;

        StatusBarColorAnimator() {
            window = getWindow();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            int color = (int) animation.getAnimatedValue();

            window.setStatusBarColor(color);

        }
    }

    /**
     * Applies each frame's colour to both the toolbar and the tab strip.
     */
    class ToolbarColorAnimator implements ValueAnimator.AnimatorUpdateListener {

        ToolbarColorAnimator() {
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int color = (int) animation.getAnimatedValue();
            toolbar.setBackgroundColor(color);
            tabLayout.setBackgroundColor(color);
        }
    }

}
