/*
 * Exercises the reminder that posts how much media storage is used while no cleaning schedule is
 * chosen, which involves the schedule settings screen, a unique daily validation work, an RTC
 * alarm to the initiating receiver, and the posting worker that shows notification 11. Files are
 * created at set lengths under the test storage root and registered with Records, so the worker
 * has sizes to add up. runValidation starts the enqueued validation by hand, as the system's
 * scheduler would, and the validation arms the alarm; sending the alarm's PendingIntent enqueues
 * the posting worker. Tests find that worker's runs by its class-name tag and poll until they have
 * finished.
 */
package dev.mark.timelycleaner.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import dev.mark.timelycleaner.Alarms;
import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.Records;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.database.ReceivedVideosUris;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The storage-use reminder while no schedule is chosen. */
@RunWith(RobolectricTestRunner.class)
public class StorageUseReminderTest {
    private static final String PREFS = "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference";
    /**
     * Unique work name of the daily validation; exactly one enqueued entry is expected after
     * choosing no schedule, and it must end CANCELLED once a weekly schedule is chosen.
     */
    private static final String VALIDATION = "whatsapp_storage_use_notification_scheduled_validation";
    /**
     * Time in milliseconds of the last posted reminder; set at or after a successful post and left
     * absent when nothing is posted.
     */
    private static final String POSTED_KEY =
          "dev.mark.timelycleaner.monitoring.PostWhatsAppStorageUseNotificationJobIntentService.NOTIFICATION_LAST_POSTED_TIME";
    /**
     * Notification switch; with it false the posting run ends FAILED and no validation is
     * enqueued.
     */
    private static final String CONTROLS_KEY =
          "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS";
    private static final String NO_SCHEDULE_KEY =
          "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    private final NotificationManager notifications =
          (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Assigned in setUp after TestHost.start, so each test writes under that run's storage root.
     */
    private File storage;

    @Before
    public void setUp() {
        TestHost.start();
        storage = TestHost.storage();
    }

    /**
     * Creates the parent folders first, since RandomAccessFile in rw mode creates the file but not
     * missing directories, then sets the exact length so the app reads that many bytes, and
     * finally registers the file in the given Uri's list.
     */
    private void record(Uri uri, String name, long bytes) throws Exception {
        File file = new File(storage, "WhatsApp/Media/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        Records.add(uri, file);
    }

    private List<WorkInfo> postingRuns() throws Exception {
        // Returns every run of the posting worker, finished ones included, so the count grows by
        // one with each trigger.
        return WorkManager.getInstance(app).getWorkInfosByTag(PostWhatsAppStorageUseNotificationWorker.class.getName()).get();
    }

    /** Waits until the given number of the Kotlin worker's runs have all finished. */
    private List<WorkInfo> awaitPostingRuns(int count) throws Exception {
        // Both conditions are needed: waiting for the count alone could read a run still ENQUEUED
        // or RUNNING.
        Await.until(() -> postingRuns().size() == count
              && postingRuns().stream().allMatch(run -> run.getState().isFinished()));
        return postingRuns();
    }

    /** Runs the daily validation the app enqueued, as the system's job scheduler does. */
    private void runValidation() throws Exception {
        List<WorkInfo> validation = WorkManager.getInstance(app).getWorkInfosForUniqueWork(VALIDATION).get();
        // Exactly one entry, still ENQUEUED, so a duplicate enqueue or a validation that already
        // ran fails here rather than later.
        assertEquals(1, validation.size());
        assertEquals(WorkInfo.State.ENQUEUED, validation.get(0).getState());
        WorkManagerImpl.getInstance(app).startWork(validation.get(0).getId().toString());
    }

    @Test
    public void choosingNoScheduleArmsTheReminderThatPostsTheMegabytesUntilAScheduleIsChosen() throws Exception {
        // Last open three days ago and last post five days ago; the alarm is expected at last open
        // plus seven days, four days from now, not at a time derived from the post.
        long opened = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
        prefs.edit().putLong(SetLastAppOpenTimeBroadcastReceiver.lastAppOpenTimeKey, opened)
              .putLong(POSTED_KEY, opened - TimeUnit.DAYS.toMillis(2)).commit();
        // Sizes 1 500 000 + 2 000 000 + 600 000 add up to 4 100 000 bytes, which the expected text
        // shows as 4 MB.
        record(SentImagesUris.uri, "WhatsApp Images/Sent/a.jpg", 1_500_000);
        record(ReceivedVideosUris.uri, "WhatsApp Video/b.mp4", 2_000_000);
        record(SentAndReceivedVoiceNotesUris.uri, "WhatsApp Voice Notes/c.opus", 600_000);
        // Registered and then deleted from disk, so it must add nothing and must not stop the sum.
        record(SentImagesUris.uri, "WhatsApp Images/Sent/gone.jpg", 0);
        new File(storage, "WhatsApp/Media/WhatsApp Images/Sent/gone.jpg").delete();
        CleaningScheduleSettingsActivity settings =
              Robolectric.buildActivity(CleaningScheduleSettingsActivity.class).setup().get();

        // Choosing no schedule is what enqueues the validation that runValidation then starts.
        settings.findViewById(R.id.activity_cleaning_schedule_settings_no_schedule_selection_radio_button).performClick();
        runValidation();
        // Waits for the alarm because it is armed by the validation work, not by the click.
        ScheduledAlarm alarm = Alarms.awaitTo(InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.class);
        // RTC rather than RTC_WAKEUP: the reminder does not wake a sleeping device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(opened + TimeUnit.DAYS.toMillis(7), alarm.getTriggerAtMs());

        // Taken before the send so any post time the worker writes must be at or after it.
        long beforePost = System.currentTimeMillis();
        // The receiver enqueues the posting worker, which must succeed and post notification id
        // 11.
        alarm.operation.send();
        assertEquals(WorkInfo.State.SUCCEEDED, awaitPostingRuns(1).get(0).getState());
        Notification notification = shadowOf(notifications).getNotification(11);
        assertEquals("WhatsApp media takes 4 MB of your storage",
              notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(prefs.getLong(POSTED_KEY, 0) >= beforePost);

        // Choosing a weekly schedule cancels the reminder alarm and the daily validation.
        settings.findViewById(R.id.activity_cleaning_schedule_settings_weekly_schedule_selection_radio_button).performClick();
        // Runs the click handling posted to the main looper before the cancellations are checked.
        ShadowLooper.idleMainLooper();
        assertNull(Alarms.to(InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.class));
        assertEquals(WorkInfo.State.CANCELLED,
              WorkManager.getInstance(app).getWorkInfosForUniqueWork(VALIDATION).get().get(0).getState());
    }

    @Test
    public void firstValidationRecordsTheAppOpenTimeInsteadOfSettingTheReminder() throws Exception {
        long before = System.currentTimeMillis();

        // Run with no last-open time stored, so the first validation writes the current time as
        // the last-open time and arms no reminder.
        new WhatsAppStorageUseNotificationValidatorScheduler(app).run();
        runValidation();

        Await.until(() -> prefs.getLong(SetLastAppOpenTimeBroadcastReceiver.lastAppOpenTimeKey, 0) >= before);
        assertNull(Alarms.to(InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.class));
    }

    @Test
    public void reminderIsOnlyValidatedWithoutScheduleAndWithNotificationsOn() throws Exception {
        // Two runs, each missing one condition: no schedule but notifications off, then
        // notifications on with a schedule chosen; neither may enqueue the validation.
        prefs.edit().putBoolean(NO_SCHEDULE_KEY, true).putBoolean(CONTROLS_KEY, false).commit();
        new WhatsAppStorageUseNotificationValidatorScheduler(app).run();
        prefs.edit().putBoolean(NO_SCHEDULE_KEY, false).putBoolean(CONTROLS_KEY, true).commit();
        new WhatsAppStorageUseNotificationValidatorScheduler(app).run();

        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(VALIDATION).get().isEmpty());
    }

    @Test
    public void postingFailsWithNotificationsOffAndPostsNothingUnderOneMegabyte() throws Exception {
        // 500 000 + 400 000 = 900 000 bytes, under one megabyte, so the second run succeeds yet
        // posts nothing.
        record(SentImagesUris.uri, "WhatsApp Images/Sent/a.jpg", 500_000);
        record(ReceivedVideosUris.uri, "WhatsApp Video/b.mp4", 400_000);
        prefs.edit().putBoolean(CONTROLS_KEY, false).commit();
        // Broadcast straight to the receiver, skipping the alarm.
        app.sendBroadcast(new Intent(app, InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.class));
        // With notifications off the run ends FAILED rather than succeeding quietly.
        assertEquals(WorkInfo.State.FAILED, awaitPostingRuns(1).get(0).getState());

        prefs.edit().putBoolean(CONTROLS_KEY, true).commit();
        app.sendBroadcast(new Intent(app, InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.class));
        List<WorkInfo.State> states = new ArrayList<>();
        // The order of runs in the WorkInfo list is not relied on; the states are collected and
        // searched instead.
        for (WorkInfo run : awaitPostingRuns(2)) states.add(run.getState());
        assertTrue(states.contains(WorkInfo.State.SUCCEEDED));
        assertNull(shadowOf(notifications).getNotification(11));
        // No post, so no post time is written.
        assertFalse(prefs.contains(POSTED_KEY));
    }
}
