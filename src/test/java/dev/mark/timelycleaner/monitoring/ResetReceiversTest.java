package dev.mark.timelycleaner.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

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
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResetReceiversTest {
    private static final String PREFS = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
    private static final String ELIGIBILITY_KEY =
          "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";
    private static final String IMAGES_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added";
    private static final String VOICE_NOTES_KEY =
          "dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added";
    private static final String DATABASES_KEY =
          "dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.new_database_files_added";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() {
        TestHost.start();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (receiver.getName().equals(
                  shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
        }
        return null;
    }

    @Test
    public void awayAlarmsClearTheEligibilityTimeAndTheNewFileFlags() throws Exception {
        long eligibility = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
        long started = System.currentTimeMillis();
        prefs.edit().putBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", false)
              .putLong(ELIGIBILITY_KEY, eligibility)
              .putBoolean(IMAGES_KEY, true).putBoolean(VOICE_NOTES_KEY, true).putBoolean(DATABASES_KEY, true)
              .putBoolean(TotalMediaFilesFoundUpdateViabilityChecker.updatedThisCycleKey, true).commit();

        ActivityController<ViewMediaActivity> screen = Robolectric.buildActivity(ViewMediaActivity.class).setup();
        await(() -> prefs.getLong(SetLastAppOpenTimeBroadcastReceiver.lastAppOpenTimeKey, 0) >= started);
        assertNull(alarmFor(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class));

        screen.pause();
        assertEquals(eligibility + TimeUnit.MINUTES.toMillis(10),
              alarmFor(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class).getTriggerAtMs());
        assertEquals(eligibility + TimeUnit.MINUTES.toMillis(10),
              alarmFor(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class).getTriggerAtMs());
        screen.resume();
        assertNull(alarmFor(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class));
        assertNull(alarmFor(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class));

        screen.pause();
        alarmFor(ResetCleaningEligibilityMaxTimeConstraintBroadcastReceiver.class).operation.send();
        alarmFor(ResetNewFilesIndicatorPreferencesBroadcastReceiver.class).operation.send();
        await(() -> !prefs.contains(ELIGIBILITY_KEY) && !prefs.contains(IMAGES_KEY));
        assertFalse(prefs.contains(VOICE_NOTES_KEY));
        assertFalse(prefs.contains(DATABASES_KEY));
        assertFalse(prefs.contains(TotalMediaFilesFoundUpdateViabilityChecker.updatedThisCycleKey));
    }

    @Test
    public void startClearsAnEligibilityTimeMoreThanTenMinutesPast() throws Exception {
        prefs.edit().putBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", false)
              .putLong(ELIGIBILITY_KEY, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11)).commit();

        Robolectric.buildActivity(ViewMediaActivity.class).setup();

        await(() -> !prefs.contains(ELIGIBILITY_KEY));
    }
}
