/*
 * Drives the main screen through Robolectric lifecycle steps and checks how two reset receivers
 * are armed, cancelled and fired, reading the outcome from the shared preferences file and the
 * alarm shadow. Each test first seeds preference keys with commit, then starts ViewMediaActivity,
 * whose start-up reads them and writes the last-open time. Pausing is expected to arm both reset
 * alarms, and resuming to cancel them. Sending an alarm's PendingIntent runs its receiver, and the
 * test polls with Await rather than assuming the keys are gone when send returns. setUp turns the
 * tutorial off so the main screen stays in front instead of launching it.
 */
package dev.mark.timelycleaner.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import dev.mark.timelycleaner.Alarms;
import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;
import dev.mark.timelycleaner.utilities.ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver;
import dev.mark.timelycleaner.utilities.ResetNewFilesIndicatorPreferencesBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The resets while the main screen is away, and the last-open time. */
@RunWith(RobolectricTestRunner.class)
public class ResetReceiversTest {
    /**
     * Name of the one preferences file that every key below is read from and written to.
     */
    private static final String PREFS = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
    /**
     * Holds a time in milliseconds; the reset alarms are expected at this value plus ten minutes,
     * and start-up is expected to remove it once it is more than ten minutes past.
     */
    private static final String ELIGIBILITY_KEY =
          "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";
    /**
     * One of three per-category new-file flags; all three are seeded true and must all be removed
     * when the new-files reset alarm fires.
     */
    private static final String IMAGES_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added";
    private static final String VOICE_NOTES_KEY =
          "dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added";
    private static final String DATABASES_KEY =
          "dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.new_database_files_added";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this handle is opened against that test's
     * application.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        TestHost.start();
        // commit writes synchronously, so the flag is in place before setup() builds the activity;
        // with the tutorial due, start-up would start TutorialActivity instead.
        prefs.edit().putBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", false).commit();
    }

    /** Starts the main screen and waits for the tasks its start runs in the background. */
    private static ActivityController<ViewMediaActivity> startMainScreen() {
        ActivityController<ViewMediaActivity> screen = Robolectric.buildActivity(ViewMediaActivity.class).setup();
        // Reads the private scanExecutor field by reflection and waits for its queued tasks, so
        // later assertions see the preference changes start-up makes off the main thread; renaming
        // that field breaks every caller.
        Await.tasksDone(ReflectionHelpers.getField(screen.get(), "scanExecutor"));
        return screen;
    }

    @Test
    public void awayAlarmsClearTheEligibilityTimeAndTheNewFileFlags() throws Exception {
        // One hour ahead, so both alarms should land at eligibility + 600 000 ms; for example an
        // eligibility of 1 000 000 gives a trigger of 1 600 000.
        long eligibility = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
        // Taken after the seeding values so that a last-open time written by this start-up is at
        // least this value.
        long started = System.currentTimeMillis();
        // Seeds every key the two resets must remove, including the per-cycle flag keyed by
        // TotalMediaFilesFoundUpdateViabilityChecker.
        prefs.edit().putLong(ELIGIBILITY_KEY, eligibility)
              .putBoolean(IMAGES_KEY, true).putBoolean(VOICE_NOTES_KEY, true).putBoolean(DATABASES_KEY, true)
              .putBoolean(TotalMediaFilesFoundUpdateViabilityChecker.updatedThisCycleKey, true).commit();

        ActivityController<ViewMediaActivity> screen = Robolectric.buildActivity(ViewMediaActivity.class).setup();
        // Waits on the last-open time rather than on the executor, which proves start-up has run
        // before the alarms are checked.
        Await.until(() -> prefs.getLong(SetLastAppOpenTimeBroadcastReceiver.lastAppOpenTimeKey, 0) >= started);
        // Nothing is armed while the screen is in front.
        assertNull(Alarms.to(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class));

        // Leaving the screen arms both resets at the same time, eligibility plus ten minutes.
        screen.pause();
        assertEquals(eligibility + TimeUnit.MINUTES.toMillis(10),
              Alarms.to(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class).getTriggerAtMs());
        assertEquals(eligibility + TimeUnit.MINUTES.toMillis(10),
              Alarms.to(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class).getTriggerAtMs());
        // Coming back cancels both, so a short leave and return leaves no reset pending.
        screen.resume();
        assertNull(Alarms.to(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class));
        assertNull(Alarms.to(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class));

        // Pause again to re-arm, then send each alarm's PendingIntent as the alarm manager would
        // when it goes off.
        screen.pause();
        Alarms.to(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class).operation.send();
        Alarms.to(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class).operation.send();
        // Waits on one key from each receiver; the remaining keys are asserted only after these
        // two are gone.
        Await.until(() -> !prefs.contains(ELIGIBILITY_KEY) && !prefs.contains(IMAGES_KEY));
        assertFalse(prefs.contains(VOICE_NOTES_KEY));
        assertFalse(prefs.contains(DATABASES_KEY));
        assertFalse(prefs.contains(TotalMediaFilesFoundUpdateViabilityChecker.updatedThisCycleKey));
    }

    @Test
    public void startClearsOnlyAnEligibilityTimeOverTenMinutesPastAndNothingOnceThisCyclesNoticeIsPosted() {
        // Nine minutes past: inside the ten-minute margin, so start-up must leave the value
        // exactly as it was.
        long recent = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(9);
        prefs.edit().putLong(ELIGIBILITY_KEY, recent).commit();
        startMainScreen();
        assertEquals(recent, prefs.getLong(ELIGIBILITY_KEY, 0));

        // Eleven minutes past: beyond the margin, so start-up must remove the key.
        prefs.edit().putLong(ELIGIBILITY_KEY, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11)).commit();
        startMainScreen();
        assertFalse(prefs.contains(ELIGIBILITY_KEY));

        // Well past the margin, but with the first notification of this cycle marked as executed,
        // start-up must keep the value and pausing must arm neither reset.
        long expired = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        prefs.edit().putLong(ELIGIBILITY_KEY, expired).putBoolean("dev.mark.timelycleaner.cleaning.notifications."
              + "NotificationsJobService.first_notification_executed_this_cycle", true).commit();
        ActivityController<ViewMediaActivity> screen = startMainScreen();
        assertEquals(expired, prefs.getLong(ELIGIBILITY_KEY, 0));
        screen.pause();
        assertNull(Alarms.to(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class));
        assertNull(Alarms.to(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class));
    }
}
