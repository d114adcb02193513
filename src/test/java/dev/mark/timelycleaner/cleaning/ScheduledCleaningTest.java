/*
 * Drives the notices that come before a scheduled cleaning, using real broadcasts and the shadowed
 * alarm manager. A check broadcast re-arms itself and arms a post alarm. Firing that alarm posts a
 * notice and moves that notice's next display time one period on; the last notice also enqueues
 * the cleaning initiator work, whose result decides whether cleaning services start. The tests
 * share the settings preferences through key strings that must equal those the app writes. Each
 * test fixes now once, so expected times such as now + 7 days compare exactly.
 */
package dev.mark.timelycleaner.cleaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import dev.mark.timelycleaner.Alarms;
import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.DeviceDocuments;
import dev.mark.timelycleaner.DeviceMediaStore;
import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.Records;
import dev.mark.timelycleaner.StartedServices;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.RenotificationBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationDisplayTimeValidationBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver;
import dev.mark.timelycleaner.database.CreatedDatabasesUri;
import dev.mark.timelycleaner.database.KeptImagesUri;
import dev.mark.timelycleaner.database.SentAndReceivedVoiceNotesUris;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.monitoring.BootCompletedBroadcastReceiver;
import dev.mark.timelycleaner.monitoring.OnPowerConnectedBroadcastReceiver;
import dev.mark.timelycleaner.moving.MoveFilesService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The notices before a scheduled cleaning, from the eligibility check to the cleaning run. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledCleaningTest {
    /**
     * Prefix shared by the notice preference keys; each constant joins it to a class and key name
     * so that the full string equals the key the app stores under.
     */
    private static final String NOTICES = "dev.mark.timelycleaner.cleaning.notifications.";
    private static final String DAILY_SCHEDULE =
            "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule";
    private static final String WEEKLY_SCHEDULE = "dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule";
    private static final String DAILY_TIME = NOTICES + "Notifications.daily_notification_next_eligible_display_time";
    private static final String FIRST_TIME = NOTICES + "Notifications.first_notification_next_eligible_display_time";
    private static final String FIRST_PREVIOUS_TIME =
            NOTICES + "Notifications.first_notification_previous_eligible_display_time";
    private static final String SECOND_TIME = NOTICES + "Notifications.second_notification_next_eligible_display_time";
    private static final String THIRD_TIME = NOTICES + "Notifications.third_notification_next_eligible_display_time";
    private static final String DAILY_POSTED = NOTICES + "PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle";
    private static final String FIRST_DONE = NOTICES + "NotificationsJobService.first_notification_executed_this_cycle";
    private static final String SECOND_DONE = NOTICES + "NotificationsJobService.second_notification_executed_this_cycle";
    private static final String THIRD_DONE = NOTICES + "NotificationsJobService.third_notification_executed_this_cycle";
    private static final String RENOTIFY_FIRST = NOTICES + "RenotificationJobService.on_reboot_renotify_with_first_notification";
    private static final String CUTOFF =
            "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";
    private static final String MOVE_SETTINGS = "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.";
    /**
     * One day in milliseconds. It is the daily period, and 7 and 14 times it are the weekly steps.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(
            "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Taken once when the test instance is built, before any receiver runs, so every expected time
     * in a test measures from the same instant.
     */
    private final long now = System.currentTimeMillis();
    private final File storage = TestHost.storage();

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * The action of the intent the alarm's PendingIntent would send, which tells whether the daily
     * or the twice-daily check was re-armed.
     */
    private static String actionOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    /**
     * A check re-arms itself on the next day (or half day) boundary: minute 0, within a period
     * (and the minute it ran in, whose seconds it keeps).
     */
    private void assertArmedAtNextBoundary(ScheduledAlarm alarm, int hours) {
        // The trigger must be strictly after now and at most one period plus a minute ahead; the
        // extra 60 000 ms covers the seconds of the minute the check ran in.
        assertTrue(alarm.triggerAtTime > now
                && alarm.triggerAtTime <= now + TimeUnit.HOURS.toMillis(hours) + 60_000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.triggerAtTime);
        // Calendar uses the default time zone, so a boundary means minute 0 of a local hour.
        assertEquals(0, calendar.get(Calendar.MINUTE));
    }

    /**
     * Every notice these tests check is posted under id 2. Returning null when nothing is posted
     * lets Await poll this method.
     */
    private String postedText() {
        Notification notification = notifications.getNotification(2);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Work is found by the worker's class name as tag. The blocking get turns the future into a
     * list, and any failure becomes an AssertionError so callers need no checked exceptions.
     */
    private List<WorkInfo> cleaningWork() {
        try {
            return WorkManager.getInstance(app)
                    .getWorkInfosByTag(MediaScheduledCleaningInitiatorWorker.class.getName()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A sticky broadcast stays available to later registrations, so a charging state sent first is
     * still readable when a cleaning run looks for it.
     */
    private void deviceIsCharging() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    @Test
    public void dailyCheckArmsThePostAlarmWhichPostsTheDailyNoticeStampsTheCutoffMovesTheTimeAndEnqueuesCleaning() {
        // The first moment of today's window is in it.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The daily time is set to today's midnight in the system zone, the first instant of
        // today's window, so the check finds the daily notice due at once.
        prefs.edit().putBoolean(DAILY_SCHEDULE, true).putLong(DAILY_TIME, midnight).commit();

        app.sendBroadcast(new Intent(app, ScheduleNotificationEligibilityCheckBroadcastReceiver.class)
                .setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityDaily));

        // The check re-arms itself with the same daily action at the next hour boundary within 24
        // hours.
        ScheduledAlarm recheck = Alarms.awaitTo(ScheduleNotificationEligibilityCheckBroadcastReceiver.class);
        assertEquals(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityDaily, actionOf(recheck));
        assertArmedAtNextBoundary(recheck, 24);
        // The post alarm is set exactly at the stored display time, midnight here.
        ScheduledAlarm post = Alarms.awaitTo(PostNotificationBroadcastReceiver.class);
        assertEquals(midnight, post.triggerAtTime);

        alarms.fireAlarm(post);

        // Posting moves the daily time one day on, from midnight to midnight + DAY, sets the
        // posted flag and enqueues one cleaning work. Await.until polls until all three hold at
        // once.
        Await.until(() -> prefs.getLong(DAILY_TIME, 0) == midnight + DAY && prefs.getBoolean(DAILY_POSTED, false)
                && cleaningWork().size() == 1);
        assertEquals(app.getString(R.string.upcoming_media_cleaning_daily_notification_content_text), postedText());
        // The cutoff is stamped when the notice is posted, so it is no earlier than this test's
        // now.
        assertTrue(prefs.getLong(CUTOFF, 0) >= now);
        // The work is only enqueued here; the twice-daily test sends the charging state and sees
        // it run.
        assertEquals(WorkInfo.State.ENQUEUED, cleaningWork().get(0).getState());
    }

    @Test
    public void twiceDailyChecksPostTheFirstSecondAndThirdNoticesThenTheChargingRunStartsCleaning() {
        // Charging is reported before anything else, so the state is already there when the third
        // notice enqueues the cleaning work.
        deviceIsCharging();
        // All three display times are now, so each check in turn finds the next notice due.
        prefs.edit().putBoolean(WEEKLY_SCHEDULE, true)
                .putLong(FIRST_TIME, now).putLong(SECOND_TIME, now).putLong(THIRD_TIME, now).commit();
        String[] times = {FIRST_TIME, SECOND_TIME, THIRD_TIME};
        String[] done = {FIRST_DONE, SECOND_DONE, THIRD_DONE};
        int[] texts = {R.string.upcoming_media_cleaning_first_notification_content_text,
                R.string.upcoming_media_cleaning_second_notification_content_text,
                R.string.upcoming_media_cleaning_third_notification_content_text};

        app.sendBroadcast(new Intent(app, ScheduleNotificationEligibilityCheckBroadcastReceiver.class)
                .setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityTwiceDaily));
        long cutoff = 0;
        // Each round fires the post alarm for notice i. From the second round on, the re-armed
        // check must be fired first, because firing it is what arms the next post alarm.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                alarms.fireAlarm(Alarms.awaitTo(ScheduleNotificationEligibilityCheckBroadcastReceiver.class));
            }
            alarms.fireAlarm(Alarms.awaitTo(PostNotificationBroadcastReceiver.class));
            String time = times[i], executed = done[i];
            // Posting moves that notice's time one week on, to now + 7 * DAY, and sets its done
            // flag for this cycle.
            Await.until(() -> prefs.getLong(time, 0) == now + 7 * DAY && prefs.getBoolean(executed, false));
            assertEquals(app.getString(texts[i]), postedText());
            // Only the first notice stamps the cutoff; the second and third must leave it at the
            // value read here.
            if (i == 0) {
                cutoff = prefs.getLong(CUTOFF, 0);
                assertTrue(cutoff >= now);
            }
            assertEquals(cutoff, prefs.getLong(CUTOFF, 0));
        }
        ScheduledAlarm recheck = Alarms.awaitTo(ScheduleNotificationEligibilityCheckBroadcastReceiver.class);
        assertEquals(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityTwiceDaily,
                actionOf(recheck));
        // The twice-daily check re-arms within 12 hours rather than 24.
        assertArmedAtNextBoundary(recheck, 12);

        // The work must reach a finished state and end as SUCCEEDED, not just be enqueued.
        Await.until(() -> cleaningWork().size() == 1 && cleaningWork().get(0).getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, cleaningWork().get(0).getState());
        // Cleaning starts one MediaCleaningService for each intent the builder makes, so the count
        // and the component of every started intent are compared.
        List<Intent> started = StartedServices.take();
        assertEquals(new MediaCleaningIntentBuilder(app).buildCleaningIntents().size(), started.size());
        for (Intent intent : started) {
            assertEquals(MediaCleaningService.class.getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void aThirdNoticeWithoutTheFirstTwoSaysCleaningWasPostponedAndTheChargingRunStartsNoCleaning() {
        deviceIsCharging();
        // Only the third notice's time is set, and no first or second done flag exists, so the
        // third notice comes without the earlier ones.
        prefs.edit().putBoolean(WEEKLY_SCHEDULE, true).putLong(THIRD_TIME, now).commit();

        app.sendBroadcast(new Intent(app, ScheduleNotificationEligibilityCheckBroadcastReceiver.class)
                .setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityTwiceDaily));
        alarms.fireAlarm(Alarms.awaitTo(PostNotificationBroadcastReceiver.class));

        // The work is awaited until it finishes; here it ends FAILED and no service is started, so
        // the postponement reaches the cleaning run too.
        Await.until(() -> cleaningWork().size() == 1 && cleaningWork().get(0).getState().isFinished());
        assertEquals(app.getString(R.string.upcoming_media_cleaning_third_notification_alternate_content_text),
                postedText());
        assertEquals(WorkInfo.State.FAILED, cleaningWork().get(0).getState());
        assertTrue(StartedServices.take().isEmpty());
    }

    @Test
    public void dailyValidationMovesAMissedTimeOnAndClearsTheCycle() {
        // Eight days ago, which is more than one weekly period late.
        long missed = now - 8 * DAY;
        prefs.edit().putBoolean(WEEKLY_SCHEDULE, true).putLong(FIRST_TIME, missed)
                .putLong(SECOND_TIME, now + DAY).putLong(THIRD_TIME, now + 2 * DAY)
                .putLong(CUTOFF, missed).putBoolean(FIRST_DONE, true).commit();

        app.sendBroadcast(new Intent(app, ScheduleNotificationDisplayTimeValidationBroadcastReceiver.class)
                .setAction(NOTICES + "ScheduleNotificationDisplayTimeValidationBroadcastReceiver.ACTION_VALIDATE_DAILY"));

        // The wait ends once the first time has changed. The new value is missed + 14 days: missed
        // + 7 days is still a day in the past, so two weekly steps are needed to reach now + 6
        // days.
        Await.until(() -> prefs.getLong(FIRST_TIME, 0) != missed);
        assertEquals(missed + 14 * DAY, prefs.getLong(FIRST_TIME, 0));
        // The missed time is kept as the previous eligible display time.
        assertEquals(missed, prefs.getLong(FIRST_PREVIOUS_TIME, 0));
        // Times that were not missed keep their values.
        assertEquals(now + DAY, prefs.getLong(SECOND_TIME, 0));
        assertEquals(now + 2 * DAY, prefs.getLong(THIRD_TIME, 0));
        // Clearing the cycle removes both the cutoff and the first notice's done flag rather than
        // resetting them.
        assertFalse(prefs.contains(CUTOFF) || prefs.contains(FIRST_DONE));
        assertArmedAtNextBoundary(Alarms.awaitTo(ScheduleNotificationDisplayTimeValidationBroadcastReceiver.class), 24);
    }

    @Test
    public void bootRepostsAPendingNoticeUntilTheUserSwipesItAway() throws Exception {
        // The renotify flag, together with a previous first-notice time an hour ago, describes a
        // first notice that was posted and is still pending.
        prefs.edit().putBoolean(WEEKLY_SCHEDULE, true).putBoolean(RENOTIFY_FIRST, true)
                .putLong(FIRST_PREVIOUS_TIME, now - TimeUnit.HOURS.toMillis(1)).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Await.until(() -> postedText() != null);
        assertEquals(app.getString(R.string.upcoming_media_cleaning_first_notification_content_text), postedText());

        // Sending the delete intent acts as the user's swipe. The cancel clears the shadowed
        // manager, so the null check after the second boot passes only if nothing is posted again.
        notifications.getNotification(2).deleteIntent.send();
        manager.cancel(2);
        // The default is true, so the wait ends only when false is stored; if the key were merely
        // removed it would go on waiting.
        Await.until(() -> !prefs.getBoolean(RENOTIFY_FIRST, true));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Both receivers are awaited so that the null check runs after the boot handling,
        // including renotification, has finished.
        Await.receiverDone(BootCompletedBroadcastReceiver.class);
        Await.receiverDone(RenotificationBroadcastReceiver.class);
        assertNull(notifications.getNotification(2));
    }

    private File record(Uri table, String path) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        // Each file holds its own name as content, so a moved copy can be matched to its source by
        // its bytes.
        Files.write(file.toPath(), file.getName().getBytes());
        // A day before now, which is before the cutoff this test stamps at now.
        file.setLastModified(now - DAY);
        Records.add(table, file);
        return file;
    }

    @Test
    public void connectingPowerAfterTheLastNoticeCleansThenMovesTheKeptFilesToTheChosenFolder() throws Exception {
        // The permission, the device media store and the documents provider are in place so that
        // the cleaning and moving services can reach both the files and the chosen tree.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceMediaStore.install();
        File folder = DeviceDocuments.install();
        // The tree URI named as the images destination. Its persistable read and write grant is
        // taken before any move runs.
        Uri tree = DeviceDocuments.tree("primary:Archive");
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The sent image is a cleaning candidate. The two images in the kept table, one of them in
        // the Sent folder, are expected to be moved rather than cleaned.
        File sent = record(SentImagesUris.uri, "WhatsApp/Media/WhatsApp Images/Sent/IMG-1.jpg");
        File kept = record(KeptImagesUri.uri, "WhatsApp/Media/WhatsApp Images/IMG-2.jpg");
        File keptSent = record(KeptImagesUri.uri, "WhatsApp/Media/WhatsApp Images/Sent/IMG-3.jpg");
        // Databases are off by default and voice notes are switched off: neither is cleaned.
        File backup = record(CreatedDatabasesUri.uri, "WhatsApp/Databases/msgstore-1.db.crypt14");
        File voiceNote = record(SentAndReceivedVoiceNotesUris.uri, "WhatsApp/Media/WhatsApp Voice Notes/202401/PTT-1.opus");
        // The first and second notices are done and the cutoff is now, so only the third notice's
        // done flag is missing before a power connection starts cleaning.
        prefs.edit().putBoolean(WEEKLY_SCHEDULE, true).putBoolean(FIRST_DONE, true).putBoolean(SECOND_DONE, true)
                .putLong(CUTOFF, now).putString(MOVE_SETTINGS + "move_images_to", tree.toString())
                .putString(MOVE_SETTINGS + "moved_images_directory_name", "Archive")
                .putBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled", false)
                .commit();

        // Only once the third notice has followed an earlier one.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The first power connection comes before the third notice is done, so no service may
        // start.
        Await.receiverDone(OnPowerConnectedBroadcastReceiver.class);
        assertTrue(StartedServices.take().isEmpty());

        prefs.edit().putBoolean(THIRD_DONE, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Await.receiverDone(OnPowerConnectedBroadcastReceiver.class);
        // The second connection queues the cleaning intents, and running them deletes the sent
        // image.
        StartedServices.run(MediaCleaningService.class, StartedServices.take()).destroy();
        assertFalse(sent.exists());
        assertTrue(backup.exists() && voiceNote.exists());
        // The next take returns the intents queued after cleaning, and these are run through
        // MoveFilesService.
        StartedServices.run(MoveFilesService.class, StartedServices.take()).destroy();

        // Equal content shows the copy in the chosen folder came from that kept file.
        assertEquals("IMG-2.jpg", new String(Files.readAllBytes(new File(folder, "IMG-2.jpg").toPath())));
        assertEquals("IMG-3.jpg", new String(Files.readAllBytes(new File(folder, "IMG-3.jpg").toPath())));
        assertFalse(kept.exists() || keptSent.exists());
        assertTrue(Records.paths(KeptImagesUri.uri).isEmpty());
        // The move notice under id 9 ends with " 2", matching the two kept images that were moved.
        assertTrue(notifications.getNotification(9).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith(" 2"));
        // The moved-files count is removed once the notice has been posted; it is polled because
        // the removal may come after the assertions above.
        Await.until(() -> !prefs.contains("dev.mark.timelycleaner.moving.MoveFilesRunnable.files_moved_count"));
    }
}
