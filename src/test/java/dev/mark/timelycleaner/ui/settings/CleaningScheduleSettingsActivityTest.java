/*
 * Tests the cleaning schedule settings screen through Robolectric. Each schedule radio button
 * stores one boolean flag, writes notification display times to preferences and arms alarms
 * through AlarmManager; choosing none drops the eligibility-check alarms. The notification switch
 * opens the system settings of the channel tied to the current schedule and reflects whether that
 * channel is blocked. The toolbar menu opens a three-page tutorial. Click work runs
 * asynchronously, so choose() clears the last-check marker and polls until this click's effects
 * appear.
 */
package dev.mark.timelycleaner.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CleaningScheduleSettingsActivityTest {
    /**
     * Alarm constants use the "request code, space, action" form that alarms() builds, so they can
     * be compared directly.
     */
    private static final String VALIDATE = "16 dev.mark.timelycleaner.cleaning.notifications."
            + "ScheduleNotificationDisplayTimeValidationBroadcastReceiver.ACTION_VALIDATE_DAILY";
    private static final String DAILY =
            "17 " + ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityDaily;
    private static final String TWICE_DAILY =
            "17 " + ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityTwiceDaily;
    private static final String LAST_CHECK = "dev.mark.timelycleaner.cleaning.notifications."
            + "ScheduleNotificationEligibilityCheckBroadcastReceiver.TIME_OF_LAST_ELIGIBLE_NOTIFICATION_CHECK";
    private static final String TIMES = "dev.mark.timelycleaner.cleaning.notifications.Notifications.";
    private static final String STORAGE_CHANNEL = "dev.mark.timelycleaner.monitoring."
            + "PostWhatsAppStorageUseNotificationJobIntentService.whatsapp_storage_use_channel_id";
    /**
     * FLAGS and BUTTONS are parallel arrays indexed by schedule. DAILY_SCHEDULE, WEEKLY and NONE
     * name positions 0, 1 and 4; positions 2 and 3 are used as literals.
     */
    private static final String[] FLAGS = {
            "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule",
            "dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule",
            "dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule",
            "dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule",
            "dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule"};
    private static final int[] BUTTONS = {
            R.id.activity_cleaning_schedule_settings_daily_schedule_selection_radio_button,
            R.id.activity_cleaning_schedule_settings_weekly_schedule_selection_radio_button,
            R.id.activity_cleaning_schedule_settings_fourteen_day_schedule_selection_radio_button,
            R.id.activity_cleaning_schedule_settings_thirty_day_schedule_selection_radio_button,
            R.id.activity_cleaning_schedule_settings_no_schedule_selection_radio_button};
    private static final int DAILY_SCHEDULE = 0, WEEKLY = 1, NONE = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private ActivityController<CleaningScheduleSettingsActivity> controller;
    private CleaningScheduleSettingsActivity activity;

    @Before
    public void setUp() {
        TestHost.start();
        prefs = app.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE);
        // The activity is created and resumed before every test, with default preferences.
        controller = Robolectric.buildActivity(CleaningScheduleSettingsActivity.class).setup();
        activity = controller.get();
    }

    /** Request code and action of each alarm set. */
    private Set<String> alarms() {
        // A set, so duplicate alarms collapse and only request code and action are compared, not
        // trigger times.
        Set<String> alarms = new HashSet<>();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            alarms.add(shadowOf(operation).getRequestCode() + " "
                    + shadowOf(operation).getSavedIntent().getAction());
        }
        return alarms;
    }

    /** Clicks a schedule and waits for the eligibility check and the display times it starts. */
    private void choose(int schedule, String displayTimeKey) throws Exception {
        // Removing the marker first makes the wait depend on work started by this click, not on a
        // value left by an earlier one.
        prefs.edit().remove(LAST_CHECK).commit();
        activity.findViewById(BUTTONS[schedule]).performClick();
        // Waits until the eligibility check has run, the expected display time is stored and the
        // validation alarm is set.
        Await.until(() -> prefs.contains(LAST_CHECK) && prefs.contains(displayTimeKey)
                && alarms().contains(VALIDATE));
    }

    private void assertOnlyFlag(int schedule) {
        for (int i = 0; i < FLAGS.length; i++) {
            // The key is the failure message, so a wrong flag names itself.
            assertEquals(FLAGS[i], i == schedule, prefs.getBoolean(FLAGS[i], false));
        }
    }

    @Test
    public void eachScheduleSavesItsFlagSetsDisplayTimesAndArmsItsAlarms() throws Exception {
        // Daily comes last, so each iteration also checks that the previous schedule's flag was
        // cleared.
        for (int schedule : new int[] {WEEKLY, 2, 3, DAILY_SCHEDULE}) {
            boolean daily = schedule == DAILY_SCHEDULE;
            // Daily is expected to store only its daily display time. The other schedules store
            // the third one plus the first and second checked below.
            choose(schedule, TIMES + (daily ? "daily" : "third") + "_notification_next_eligible_display_time");
            assertOnlyFlag(schedule);
            assertEquals(!daily, prefs.contains(TIMES + "first_notification_next_eligible_display_time"));
            assertEquals(!daily, prefs.contains(TIMES + "second_notification_next_eligible_display_time"));
            Set<String> alarms = alarms();
            // Daily arms the daily eligibility check and not the twice-daily one; every other
            // schedule arms the reverse.
            assertTrue(alarms.contains(daily ? DAILY : TWICE_DAILY));
            assertFalse(alarms.contains(daily ? TWICE_DAILY : DAILY));
        }
    }

    /** What "none" arms, the storage-use reminder, is in monitoring.StorageUseReminderTest. */
    @Test
    public void noScheduleSavesItsFlagAndCancelsTheEligibilityChecks() throws Exception {
        choose(WEEKLY, TIMES + "third_notification_next_eligible_display_time");
        // Asserted without waiting, so the flag and the alarm cancellation must be done by the
        // time the click returns.
        activity.findViewById(BUTTONS[NONE]).performClick();

        assertOnlyFlag(NONE);
        assertFalse(alarms().contains(TWICE_DAILY));
        assertFalse(alarms().contains(DAILY));
    }

    @Test
    public void notificationSwitchOpensTheChannelOfTheScheduleAndShowsItsState() throws Exception {
        CompoundButton notificationSwitch =
                activity.findViewById(R.id.activity_cleaning_schedule_settings_notification_controls_switch);
        // With no schedule chosen, the switch is expected to target the storage-use channel.
        activity.findViewById(BUTTONS[NONE]).performClick();
        notificationSwitch.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(STORAGE_CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertTrue(notificationSwitch.isChecked());

        // The user blocks the channel in the system screen and comes back.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(STORAGE_CHANNEL);
        // Recreating the channel with the same id and name at importance none models the user
        // blocking it.
        manager.createNotificationChannel(new NotificationChannel(STORAGE_CHANNEL, channel.getName(),
                NotificationManager.IMPORTANCE_NONE));
        // Pausing and resuming is expected to make the screen read the channel state again and
        // uncheck the switch.
        controller.pause().resume();
        assertFalse(notificationSwitch.isChecked());

        // The weekly schedule targets a different channel, which is not blocked, so the switch
        // shows checked again.
        choose(WEEKLY, TIMES + "third_notification_next_eligible_display_time");
        assertTrue(notificationSwitch.isChecked());
        notificationSwitch.performClick();
        assertEquals("dev.mark.timelycleaner.cleaning.notifications.Notifications.upcoming_cleaning_channel_id",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertTrue(notificationSwitch.isChecked());
    }

    @Test
    public void tutorialMenuOpensTheScheduleTutorialWhoseDoneClosesIt() {
        Toolbar toolbar = activity.findViewById(R.id.activity_cleaning_schedule_settings_toolbar);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(
                R.id.activity_view_cleaning_schedule_settings_menu_item_tutorial, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleaningScheduleTutorialActivity.class.getName(), started.getComponent().getClassName());

        CleaningScheduleTutorialActivity tutorial =
                Robolectric.buildActivity(CleaningScheduleTutorialActivity.class, started).setup().get();
        // The tutorial's buttons are found by their visible text, and the first match is clicked;
        // idling lets each page change finish before the next lookup.
        for (String button : new String[] {"Next", "Next", "Done"}) {
            // Checked before each click, so only the final Done may finish the tutorial.
            assertFalse(tutorial.isFinishing());
            ArrayList<View> found = new ArrayList<>();
            tutorial.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(tutorial.isFinishing());
    }
}
