/*
 * Checks what boot, an app update and the main screen's start set up. This covers the alarms for
 * notice validation and eligibility checks, the two reset alarms, the two indexing workers, and
 * the reminder validation queued as unique work. Each test seeds the settings preferences, sends
 * the broadcast or builds the activity, and then polls with Await until the expected alarms or
 * work exist. Whether a schedule is chosen decides what appears: with no schedule, boot queues
 * only the reminder validation.
 */
package dev.mark.timelycleaner.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import dev.mark.timelycleaner.Alarms;
import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationDisplayTimeValidationBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver;
import dev.mark.timelycleaner.utilities.ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;
import dev.mark.timelycleaner.utilities.ResetNewFilesIndicatorPreferencesBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Boot and app update; and the main screen's start restarting what has stopped. */
@RunWith(RobolectricTestRunner.class)
public class BootAndUpdateTest {
    private static final String PREFS = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
    /**
     * Name of the unique work the reminder validation is queued under; its presence or absence
     * tells which path ran.
     */
    private static final String VALIDATION = "whatsapp_storage_use_notification_scheduled_validation";
    private static final String ELIGIBILITY_KEY =
          "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";
    private static final String NO_SCHEDULE_KEY =
          "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule";
    private static final String TUTORIAL_KEY = "dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Workers are tagged with their class name, so the tag lookup finds them by class; the
     * blocking get waits for the result.
     */
    private List<WorkInfo> work(Class<?> worker) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
    }

    /**
     * The preferences file the reported user properties are read back from, keyed "user_property."
     * plus the property name.
     */
    private SharedPreferences analytics() {
        return app.getSharedPreferences("com.google.firebase.analytics.stand_in", Context.MODE_PRIVATE);
    }

    /** The pending notice boot re-posts is in cleaning.ScheduledCleaningTest. */
    @Test
    public void bootReArmsTheScheduleAndIndexingAndSetsTheResetAlarms() throws Exception {
        // An eligibility time two hours ahead, used to check how the reset alarms are derived from
        // it.
        long eligibility = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        prefs.edit().putBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", true)
              .putBoolean(NO_SCHEDULE_KEY, false).putLong(ELIGIBILITY_KEY, eligibility).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Await.until(() -> Alarms.to(ScheduleNotificationDisplayTimeValidationBroadcastReceiver.class) != null
              && Alarms.to(ScheduleNotificationEligibilityCheckBroadcastReceiver.class) != null
              && Alarms.to(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class) != null
              && Alarms.to(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class) != null
              && !work(MediaDatabaseAdditionsWorker.class).isEmpty()
              && !work(MediaDatabaseDeletionsWorker.class).isEmpty());
        // Both reset alarms fire ten minutes after the stored eligibility time: with eligibility
        // at now + 2 h they trigger at now + 2 h 10 min.
        assertEquals(eligibility + TimeUnit.MINUTES.toMillis(10),
              Alarms.to(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class).getTriggerAtMs());
        assertEquals(eligibility + TimeUnit.MINUTES.toMillis(10),
              Alarms.to(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class).getTriggerAtMs());
        // With a weekly schedule, boot queues no reminder validation.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(VALIDATION).get().isEmpty());
    }

    @Test
    public void packageReplacedReportsTheUserPropertiesAndValidatesTheReminder() throws Exception {
        // The tutorial is done and no schedule is chosen, so the update reports a cleaning type of
        // "no_schedule".
        prefs.edit().putBoolean(TUTORIAL_KEY, false).putBoolean(NO_SCHEDULE_KEY, true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        Await.until(() -> !WorkManager.getInstance(app).getWorkInfosForUniqueWork(VALIDATION).get().isEmpty());
        // Notifications are not turned off anywhere in this test, and the reported state is
        // "enabled".
        assertEquals("no_schedule", analytics().getString("user_property.cleaning_type", null));
        assertEquals("enabled", analytics().getString("user_property.notification_state", null));
        assertTrue(prefs.getBoolean(NO_SCHEDULE_KEY, false));
    }

    @Test
    public void updateBeforeTheTutorialAppliesTheDefaultScheduleWithoutReporting() throws Exception {
        // Nothing is seeded, so the tutorial has not been shown; the update still applies the
        // no-schedule default.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        Await.until(() -> !WorkManager.getInstance(app).getWorkInfosForUniqueWork(VALIDATION).get().isEmpty());
        assertTrue(prefs.getBoolean(NO_SCHEDULE_KEY, false));
        // No property is reported before the tutorial.
        assertNull(analytics().getString("user_property.cleaning_type", null));
    }

    @Test
    public void bootWithoutScheduleValidatesTheReminderAndSetsNoResetsAfterANotice() throws Exception {
        // A daily notice marked as posted this cycle would be a reason for reset alarms if a
        // schedule were set; with no schedule, none may be armed.
        prefs.edit().putBoolean(NO_SCHEDULE_KEY, true).putBoolean(
              "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle",
              true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The receiver is awaited to finish, so the counts below reflect the whole boot handling
        // and not a moment before it.
        Await.receiverDone(BootCompletedBroadcastReceiver.class);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(VALIDATION).get().size());
        assertNull(Alarms.to(ScheduleNotificationEligibilityCheckBroadcastReceiver.class));
        assertNull(Alarms.to(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class));
        assertNull(Alarms.to(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class));
    }

    @Test
    public void appStartRestartsAStaleNotificationChainAndIndexing() throws Exception {
        // The last additions run was two days ago and a daily schedule is chosen, so starting the
        // main screen finds indexing stale and the notice chain not armed.
        prefs.edit().putBoolean(TUTORIAL_KEY, false).putBoolean(NO_SCHEDULE_KEY, false)
              .putBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", true)
              .putLong("dev.mark.timelycleaner.monitoring.ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.background_media_database_additions_last_execution",
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).commit();

        // setup() takes the activity through create, start and resume, where the restart happens.
        Robolectric.buildActivity(ViewMediaActivity.class).setup();

        Await.until(() -> Alarms.to(ScheduleNotificationDisplayTimeValidationBroadcastReceiver.class) != null
              && Alarms.to(ScheduleNotificationEligibilityCheckBroadcastReceiver.class) != null
              && !work(MediaDatabaseAdditionsWorker.class).isEmpty()
              && !work(MediaDatabaseDeletionsWorker.class).isEmpty());
        // With a daily schedule, the re-armed check carries the daily action.
        assertEquals(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityDaily,
              shadowOf(Alarms.to(ScheduleNotificationEligibilityCheckBroadcastReceiver.class).operation)
                    .getSavedIntent().getAction());
    }
}
