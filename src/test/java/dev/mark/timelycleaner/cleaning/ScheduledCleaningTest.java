package dev.mark.timelycleaner.cleaning;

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
import android.os.BatteryManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.RenotificationBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationDisplayTimeValidationBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The notices before a scheduled cleaning, from the eligibility check to the cleaning run. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledCleaningTest {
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
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(
            "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        TestHost.start();
    }

    private ScheduledAlarm awaitAlarm(Class<?> receiver) {
        ScheduledAlarm[] found = new ScheduledAlarm[1];
        Await.until(() -> {
            for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if (intent.getComponent().getClassName().equals(receiver.getName())) {
                    found[0] = alarm;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String actionOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    /**
     * A check re-arms itself on the next day (or half day) boundary: minute 0, within a period
     * (and the minute it ran in, whose seconds it keeps).
     */
    private void assertArmedAtNextBoundary(ScheduledAlarm alarm, int hours) {
        assertTrue(alarm.triggerAtTime > now
                && alarm.triggerAtTime <= now + TimeUnit.HOURS.toMillis(hours) + 60_000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(0, calendar.get(Calendar.MINUTE));
    }

    private String postedText() {
        Notification notification = notifications.getNotification(2);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private List<WorkInfo> cleaningWork() {
        try {
            return WorkManager.getInstance(app)
                    .getWorkInfosByTag(MediaScheduledCleaningInitiatorWorker.class.getName()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    private void deviceIsCharging() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    @Test
    public void dailyCheckArmsThePostAlarmWhichPostsTheDailyNoticeStampsTheCutoffMovesTheTimeAndEnqueuesCleaning() {
        prefs.edit().putBoolean(DAILY_SCHEDULE, true).putLong(DAILY_TIME, now).commit();

        app.sendBroadcast(new Intent(app, ScheduleNotificationEligibilityCheckBroadcastReceiver.class)
                .setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityDaily));

        ScheduledAlarm recheck = awaitAlarm(ScheduleNotificationEligibilityCheckBroadcastReceiver.class);
        assertEquals(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityDaily, actionOf(recheck));
        assertArmedAtNextBoundary(recheck, 24);
        ScheduledAlarm post = awaitAlarm(PostNotificationBroadcastReceiver.class);
        assertEquals(now, post.triggerAtTime);

        alarms.fireAlarm(post);

        Await.until(() -> prefs.getLong(DAILY_TIME, 0) == now + DAY && prefs.getBoolean(DAILY_POSTED, false)
                && cleaningWork().size() == 1);
        assertEquals(app.getString(R.string.upcoming_media_cleaning_daily_notification_content_text), postedText());
        assertTrue(prefs.getLong(CUTOFF, 0) >= now);
        assertEquals(WorkInfo.State.ENQUEUED, cleaningWork().get(0).getState());
    }

    @Test
    public void twiceDailyChecksPostTheFirstSecondAndThirdNoticesThenTheChargingRunStartsCleaning() {
        deviceIsCharging();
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
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                alarms.fireAlarm(awaitAlarm(ScheduleNotificationEligibilityCheckBroadcastReceiver.class));
            }
            alarms.fireAlarm(awaitAlarm(PostNotificationBroadcastReceiver.class));
            String time = times[i], executed = done[i];
            Await.until(() -> prefs.getLong(time, 0) == now + 7 * DAY && prefs.getBoolean(executed, false));
            assertEquals(app.getString(texts[i]), postedText());
            if (i == 0) {
                cutoff = prefs.getLong(CUTOFF, 0);
                assertTrue(cutoff >= now);
            }
            assertEquals(cutoff, prefs.getLong(CUTOFF, 0));
        }
        ScheduledAlarm recheck = awaitAlarm(ScheduleNotificationEligibilityCheckBroadcastReceiver.class);
        assertEquals(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityTwiceDaily,
                actionOf(recheck));
        assertArmedAtNextBoundary(recheck, 12);

        Await.until(() -> cleaningWork().size() == 1 && cleaningWork().get(0).getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, cleaningWork().get(0).getState());
        List<Intent> started = startedServices();
        assertEquals(new MediaCleaningIntentBuilder(app).buildCleaningIntents().size(), started.size());
        for (Intent intent : started) {
            assertEquals(MediaCleaningService.class.getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void aThirdNoticeWithoutTheFirstTwoSaysCleaningWasPostponedAndTheChargingRunStartsNoCleaning() {
        deviceIsCharging();
        prefs.edit().putBoolean(WEEKLY_SCHEDULE, true).putLong(THIRD_TIME, now).commit();

        app.sendBroadcast(new Intent(app, ScheduleNotificationEligibilityCheckBroadcastReceiver.class)
                .setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityTwiceDaily));
        alarms.fireAlarm(awaitAlarm(PostNotificationBroadcastReceiver.class));

        Await.until(() -> cleaningWork().size() == 1 && cleaningWork().get(0).getState().isFinished());
        assertEquals(app.getString(R.string.upcoming_media_cleaning_third_notification_alternate_content_text),
                postedText());
        assertEquals(WorkInfo.State.FAILED, cleaningWork().get(0).getState());
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void dailyValidationMovesAMissedTimeOnAndClearsTheCycle() {
        long missed = now - 8 * DAY;
        prefs.edit().putBoolean(WEEKLY_SCHEDULE, true).putLong(FIRST_TIME, missed)
                .putLong(SECOND_TIME, now + DAY).putLong(THIRD_TIME, now + 2 * DAY)
                .putLong(CUTOFF, missed).putBoolean(FIRST_DONE, true).commit();

        app.sendBroadcast(new Intent(app, ScheduleNotificationDisplayTimeValidationBroadcastReceiver.class)
                .setAction(NOTICES + "ScheduleNotificationDisplayTimeValidationBroadcastReceiver.ACTION_VALIDATE_DAILY"));

        Await.until(() -> prefs.getLong(FIRST_TIME, 0) != missed);
        assertEquals(missed + 14 * DAY, prefs.getLong(FIRST_TIME, 0));
        assertEquals(missed, prefs.getLong(FIRST_PREVIOUS_TIME, 0));
        assertEquals(now + DAY, prefs.getLong(SECOND_TIME, 0));
        assertEquals(now + 2 * DAY, prefs.getLong(THIRD_TIME, 0));
        assertFalse(prefs.contains(CUTOFF) || prefs.contains(FIRST_DONE));
        assertArmedAtNextBoundary(awaitAlarm(ScheduleNotificationDisplayTimeValidationBroadcastReceiver.class), 24);
    }

    @Test
    public void renotificationRepostsAPendingNoticeUntilTheUserSwipesItAway() throws Exception {
        prefs.edit().putBoolean(WEEKLY_SCHEDULE, true).putBoolean(RENOTIFY_FIRST, true)
                .putLong(FIRST_PREVIOUS_TIME, now - TimeUnit.HOURS.toMillis(1)).commit();

        app.sendBroadcast(new Intent(app, RenotificationBroadcastReceiver.class));
        Await.until(() -> postedText() != null);
        assertEquals(app.getString(R.string.upcoming_media_cleaning_first_notification_content_text), postedText());

        notifications.getNotification(2).deleteIntent.send();
        manager.cancel(2);
        Await.until(() -> !prefs.getBoolean(RENOTIFY_FIRST, true));

        app.sendBroadcast(new Intent(app, RenotificationBroadcastReceiver.class));
        Await.settle();
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void connectingPowerStartsCleaningOnlyWhenTheThirdNoticeFollowedAnEarlierOne() {
        prefs.edit().putBoolean(WEEKLY_SCHEDULE, true).putBoolean(FIRST_DONE, true).putBoolean(SECOND_DONE, true)
                .commit();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Await.settle();
        assertTrue(startedServices().isEmpty());

        prefs.edit().putBoolean(THIRD_DONE, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        int expected = new MediaCleaningIntentBuilder(app).buildCleaningIntents().size();
        List<Intent> started = new ArrayList<>();
        Await.until(() -> {
            started.addAll(startedServices());
            return started.size() == expected;
        });
    }
}
