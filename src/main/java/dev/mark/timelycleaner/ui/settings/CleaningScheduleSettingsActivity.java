/*
 * Lets the user pick one cleaning schedule (daily, weekly, fourteen-day, thirty-day or none) and
 * control its notifications, storing the choice as five boolean preferences of which a successful
 * save leaves exactly one true. onCreate restores the radio buttons from those flags and wires one
 * click listener. A click on a different schedule commits the flags and clears per-cycle
 * notification keys, and only when both commits succeed does it send broadcasts and set or cancel
 * alarms. The field selectedScheduleId records the last applied schedule so repeated clicks do
 * nothing. From Oreo on, the switch mirrors the notification channel's importance, re-read in
 * onResume.
 */
package dev.mark.timelycleaner.ui.settings;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationDisplayTimeValidationBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationEligibilityCheckBroadcastReceiver;
import dev.mark.timelycleaner.cleaning.notifications.SetNotificationDisplayTimesBroadcastReceiver;
import dev.mark.timelycleaner.monitoring.ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver;
import dev.mark.timelycleaner.monitoring.WhatsAppStorageUseNotificationValidatorScheduler;
import dev.mark.timelycleaner.monitoring.WhatsAppStorageUseNotificationCanceller;
import dev.mark.timelycleaner.utilities.NotificationChannels;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CleaningScheduleSettingsActivity extends AppCompatActivity
                                              implements SettingsMarker {
    private RadioGroup scheduleRadioGroup;
    /**
     * Id of the radio button whose schedule was last restored or applied; the click listener
     * compares against it to ignore clicks on the current schedule. It stays 0 when no stored flag
     * is true, and a failed save leaves it unchanged.
     */
    private int selectedScheduleId;
    private SwitchCompat notificationControlsSwitch;
    /**
     * Default-locale formatter that formatNumbersInText uses to render the digits it finds in
     * label strings.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * Captures each run of two digits, reluctantly skipping any text before it; the input given
     * here only creates the matcher, which formatNumbersInText resets onto each string it formats.
     */
    private final Matcher digitMatcher = Pattern.compile(".*?(\\d\\d)").matcher("initialization");
    /**
     * Opened in onCreate; holds the schedule flags, the notification switch state before Oreo, the
     * notification cycle keys and the cleaning eligibility time.
     */
    private SharedPreferences preferences;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleaning_schedule_settings);

        // Analytics collection is switched on only when the consent SDK reports the request
        // location as outside the EEA; otherwise this code leaves the collection setting as it is.
        analytics = FirebaseAnalytics.getInstance(this);
        final ConsentInformation consentInformation = ConsentInformation.getInstance(CleaningScheduleSettingsActivity.this);
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        if (!consentInformation.isRequestLocationInEeaOrUnknown()) analytics.setAnalyticsCollectionEnabled(true);

        final Toolbar toolbar = findViewById(R.id.activity_cleaning_schedule_settings_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        preferences = getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

        scheduleRadioGroup = findViewById(R.id.activity_cleaning_schedule_settings_schedule_selection_radio_group);

        final RadioButton dailyScheduleRadioButton = findViewById(R.id.activity_cleaning_schedule_settings_daily_schedule_selection_radio_button);
        final RadioButton weeklyScheduleRadioButton = findViewById(R.id.activity_cleaning_schedule_settings_weekly_schedule_selection_radio_button);
        final RadioButton thirtyDayScheduleRadioButton = findViewById(R.id.activity_cleaning_schedule_settings_thirty_day_schedule_selection_radio_button);
        final RadioButton fourteenDayScheduleRadioButton = findViewById(R.id.activity_cleaning_schedule_settings_fourteen_day_schedule_selection_radio_button);
        final RadioButton noScheduleRadioButton = findViewById(R.id.activity_cleaning_schedule_settings_no_schedule_selection_radio_button);

        // Each button is restored from its own flag. The group keeps at most one button checked,
        // so if several flags were true the last one set here wins (the order is thirty-day,
        // weekly, fourteen-day, daily, none); if none is true nothing is checked.
        thirtyDayScheduleRadioButton.setChecked(
                preferences
                .getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false));

        weeklyScheduleRadioButton.setChecked(
                preferences
                .getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false));

        fourteenDayScheduleRadioButton.setChecked(
                preferences
                .getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false));

        dailyScheduleRadioButton.setChecked(
                preferences
                .getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false));

        noScheduleRadioButton.setChecked(
                preferences
                .getBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", false));

        // Localizes the numbers in these two labels and in the description, e.g. a 30 in the label
        // text becomes the default locale's rendering of 30.
        thirtyDayScheduleRadioButton.setText(formatNumbersInText(R.string.activity_cleaning_schedule_settings_thirty_day_schedule_selection_radio_button_text));
        fourteenDayScheduleRadioButton.setText(formatNumbersInText(R.string.activity_cleaning_schedule_settings_fourteen_day_schedule_selection_radio_button_text));
        final TextView scheduleDescriptionTextView = findViewById(R.id.activity_cleaning_schedule_settings_schedule_selection_description_text_view);
        scheduleDescriptionTextView.setText(formatNumbersInText(R.string.activity_cleaning_schedule_settings_schedule_description));

        // Records which restored button is checked; with nothing checked selectedScheduleId keeps
        // its default of 0, so the first click on any schedule applies it.
        if (dailyScheduleRadioButton.isChecked()) selectedScheduleId = dailyScheduleRadioButton.getId();
        else if (weeklyScheduleRadioButton.isChecked()) selectedScheduleId = weeklyScheduleRadioButton.getId();
        else if (thirtyDayScheduleRadioButton.isChecked()) selectedScheduleId = thirtyDayScheduleRadioButton.getId();
        else if (fourteenDayScheduleRadioButton.isChecked()) selectedScheduleId = fourteenDayScheduleRadioButton.getId();
        else if (noScheduleRadioButton.isChecked()) selectedScheduleId = noScheduleRadioButton.getId();

        // One click listener serves all five buttons; click events come only from the user, so the
        // clearCheck and setChecked calls elsewhere do not re-enter it.
        final ScheduleRadioClickListener scheduleRadioClickListener = new ScheduleRadioClickListener();

        thirtyDayScheduleRadioButton.setOnClickListener(scheduleRadioClickListener);
        weeklyScheduleRadioButton.setOnClickListener(scheduleRadioClickListener);
        fourteenDayScheduleRadioButton.setOnClickListener(scheduleRadioClickListener);
        noScheduleRadioButton.setOnClickListener(scheduleRadioClickListener);
        dailyScheduleRadioButton.setOnClickListener(scheduleRadioClickListener);

        notificationControlsSwitch = findViewById(R.id.activity_cleaning_schedule_settings_notification_controls_switch);

        // Before Oreo the switch stores the notification setting itself; from Oreo on it opens the system's channel settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            final boolean notificationControlsEnabled = preferences.getBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS", true);

            notificationControlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    preferences.edit().putBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.NOTIFICATION_CONTROLS", isChecked).apply();
                    final String notificationType = isChecked ? "enabled" : "disabled";
                    analytics.setUserProperty("notification_state", notificationType);
                }
            });
            // Set after the listener is attached, so if the stored value differs from the switch's
            // current state the listener runs once, writing the same value back and updating the
            // analytics property.
            notificationControlsSwitch.setChecked(notificationControlsEnabled);
        }
        else {
            notificationControlsSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // CompoundButton toggles itself before this listener runs, so flipping it back
                    // leaves the switch showing the channel state; onResume re-reads that state
                    // after the user returns from the system settings screen. The checked-change
                    // listener below fires on both flips.
                    notificationControlsSwitch.setChecked(!notificationControlsSwitch.isChecked());

                    final Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    // Opens the channel matching the current choice: the storage-use channel when
                    // no schedule is selected, otherwise the upcoming-cleaning channel, the same
                    // pairing onResume reads.
                    if (noScheduleRadioButton.isChecked()) {
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "dev.mark.timelycleaner.monitoring.PostWhatsAppStorageUseNotificationJobIntentService.whatsapp_storage_use_channel_id");
                    }
                    else {
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "dev.mark.timelycleaner.cleaning.notifications.Notifications.upcoming_cleaning_channel_id");
                    }
                    startActivity(intent);
                }
            });

            notificationControlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    final String notificationType = isChecked ? "enabled" : "disabled";
                    analytics.setUserProperty("notification_state", notificationType);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_cleaning_schedule_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The tutorial item opens CleaningScheduleTutorialActivity; other items go to the default
        // handling, including the Up button enabled in onCreate.
        if (item.getItemId() == R.id.activity_view_cleaning_schedule_settings_menu_item_tutorial) {
            final Intent tutorialIntent = new Intent(CleaningScheduleSettingsActivity.this, CleaningScheduleTutorialActivity.class);
            startActivity(tutorialIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both channels are created first because getNotificationChannel returns null for a
            // channel that does not exist yet, and the importance check below would then fail.
            NotificationChannels.createUpcomingCleaningChannel(CleaningScheduleSettingsActivity.this);
            NotificationChannels.createWhatsAppStorageUseChannel(CleaningScheduleSettingsActivity.this);

            final NotificationManager notificationManager = (NotificationManager)super.getSystemService(NOTIFICATION_SERVICE);
            final NotificationChannel notificationChannel = scheduleRadioGroup.getCheckedRadioButtonId() == R.id.activity_cleaning_schedule_settings_no_schedule_selection_radio_button ?
                    notificationManager.getNotificationChannel("dev.mark.timelycleaner.monitoring.PostWhatsAppStorageUseNotificationJobIntentService.whatsapp_storage_use_channel_id") :
                    notificationManager.getNotificationChannel("dev.mark.timelycleaner.cleaning.notifications.Notifications.upcoming_cleaning_channel_id");
            // Any importance above IMPORTANCE_NONE means the user has not blocked the channel.
            // Setting the switch here fires its checked-change listener, which updates the
            // notification_state property.
            final boolean isNotificationChannelEnabled = notificationChannel.getImportance() > NotificationManager.IMPORTANCE_NONE;
            notificationControlsSwitch.setChecked(isNotificationChannelEnabled);
        }
    }

    /**
     * Returns the string with each two-digit number replaced by its locale-formatted form. The
     * matcher keeps scanning the original text while replacements go into a copy, and replace
     * swaps every occurrence of the found digits, so a number appearing twice is formatted at its
     * first match and later matches change nothing more. E.g. "every 14 days" finds "14", parses
     * 14 and substitutes numberFormat.format(14).
     */
    private String formatNumbersInText(final int stringId) {
        String stringToFormat = getString(stringId);
        digitMatcher.reset(stringToFormat);
        while (digitMatcher.find()) {
            final String foundNumber = digitMatcher.group(1);
            final Long numberToFormat = Long.parseLong(foundNumber);
            stringToFormat = stringToFormat.replace(foundNumber, numberFormat.format(numberToFormat));
        }
        return stringToFormat;
    }

    /**
     * Decides from the clicked button and selectedScheduleId: clicking the current schedule does
     * nothing, clicking no schedule cancels the eligibility alarms and schedules the storage-use
     * validator, and clicking any other schedule goes through applySchedule.
     */
    private class ScheduleRadioClickListener implements View.OnClickListener {
        private boolean isNoScheduleButton(final RadioButton radioButton) {
            return radioButton.getId() == R.id.activity_cleaning_schedule_settings_no_schedule_selection_radio_button;
        }

        private boolean isCurrentSchedule(final RadioButton radioButton) {
            return radioButton.getId() == selectedScheduleId;
        }

        @Override
        public void onClick(final View v) {
            final RadioButton clickedRadioButton = (RadioButton)v;
            // The outer test groups the ignored case with the no-schedule case; the inner test
            // then acts only when no schedule is clicked and is not already current.
            if (isCurrentSchedule(clickedRadioButton) || isNoScheduleButton(clickedRadioButton)) {
                if (!isCurrentSchedule(clickedRadioButton) && isNoScheduleButton(clickedRadioButton)) {
                    final int noScheduleId = clickedRadioButton.getId();
                    // Both writes are commits, so their results tell whether the preferences were
                    // stored before any broadcast or alarm relies on them.
                    final boolean scheduleSavedSuccessfully = saveScheduleSelection(noScheduleId);
                    final boolean notificationStateCleared = clearNotificationState();
                    if (!scheduleSavedSuccessfully || !notificationStateCleared) {
                        // On failure the group is unchecked and all five flags are removed, so the
                        // next launch restores no selection; selectedScheduleId is not changed.
                        showSchedulingFailedAlert();
                        scheduleRadioGroup.clearCheck();
                        clearLegacyScheduleSettings();
                    }
                    else {
                        selectedScheduleId = noScheduleId;
                        // Checking the switch fires its listener, which before Oreo also stores
                        // the enabled state when it changes.
                        notificationControlsSwitch.setChecked(true);
                        // With the no-schedule id, cancelAlarms cancels both the daily and the
                        // twice-daily eligibility alarm.
                        cancelAlarms(noScheduleId);
                        new WhatsAppStorageUseNotificationValidatorScheduler(CleaningScheduleSettingsActivity.this).run();
                        final Intent setMediaDatabaseUpdateSchedule = new Intent(CleaningScheduleSettingsActivity.this, ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.class);
                        sendBroadcast(setMediaDatabaseUpdateSchedule);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            cancelScheduledJob();
                        }
                    }
                }
            }
            else {
                // Zero, the default, means no eligibility time has been stored yet.
                final long eligibilityWindowStart = preferences.getLong("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint", 0);

                // Read from the group rather than from v; the click has already checked the
                // clicked button by the time this listener runs.
                final int selectedId = scheduleRadioGroup.getCheckedRadioButtonId();

                // Seeds the eligibility time on the first schedule choice with ten minutes before
                // now, e.g. a click at 12:00:00 stores the millis for 11:50:00. An existing value
                // is kept.
                if (eligibilityWindowStart == 0) {
                    final long tenMinutesAgoMillis = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
                    preferences.edit().putLong("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint", tenMinutesAgoMillis).apply();
                }
                applySchedule(selectedId);
            }
        }
    }

    /**
     * Writes the five schedule flags with exactly one true for the given button id and sets the
     * cleaning_type analytics property (the fourteen-day button reports bi_weekly_schedule). An id
     * matching none of the buttons, such as -1 from getCheckedRadioButtonId when nothing is
     * checked, throws IllegalStateException before anything is written. commit writes
     * synchronously and returns whether the change reached storage.
     */
    private boolean saveScheduleSelection(final int selectedId) {
        final boolean thirtyDaySchedule;
        final boolean weeklySchedule;
        final boolean dailySchedule;
        final boolean twoWeeklySchedule;
        final boolean noSchedule;

        if (selectedId == R.id.activity_cleaning_schedule_settings_thirty_day_schedule_selection_radio_button) {
            analytics.setUserProperty("cleaning_type", "thirty_day_schedule");
            thirtyDaySchedule = true;
            weeklySchedule = false;
            dailySchedule = false;
            twoWeeklySchedule = false;
            noSchedule = false;
        }
        else if (selectedId == R.id.activity_cleaning_schedule_settings_weekly_schedule_selection_radio_button) {
            analytics.setUserProperty("cleaning_type", "weekly_schedule");
            thirtyDaySchedule = false;
            weeklySchedule = true;
            dailySchedule = false;
            twoWeeklySchedule = false;
            noSchedule = false;
        }
        else if (selectedId == R.id.activity_cleaning_schedule_settings_daily_schedule_selection_radio_button) {
            analytics.setUserProperty("cleaning_type", "daily_schedule");
            thirtyDaySchedule = false;
            weeklySchedule = false;
            dailySchedule = true;
            twoWeeklySchedule = false;
            noSchedule = false;
        }
        else if (selectedId == R.id.activity_cleaning_schedule_settings_fourteen_day_schedule_selection_radio_button) {
            analytics.setUserProperty("cleaning_type", "bi_weekly_schedule");
            thirtyDaySchedule = false;
            weeklySchedule = false;
            dailySchedule = false;
            twoWeeklySchedule = true;
            noSchedule = false;
        }
        else if (selectedId == R.id.activity_cleaning_schedule_settings_no_schedule_selection_radio_button) {
            analytics.setUserProperty("cleaning_type", "no_schedule");
            thirtyDaySchedule = false;
            weeklySchedule = false;
            dailySchedule = false;
            twoWeeklySchedule = false;
            noSchedule = true;
        }
        else throw new IllegalStateException("Unknown radio button was selected, unable to determine the schedule");

        return preferences.edit()
                .putBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", dailySchedule)
                .putBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", weeklySchedule)
                .putBoolean("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", thirtyDaySchedule)
                .putBoolean("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", twoWeeklySchedule)
                .putBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", noSchedule)
                .commit();
    }

    /**
     * Removes the per-cycle notification flags and the next and previous display times for the
     * daily and the three numbered notifications, so a newly chosen schedule starts without
     * earlier cycle state. Returns the synchronous commit result.
     */
    private boolean clearNotificationState() {
        return preferences.edit()
                .remove("dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle")
                .remove("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle")
                .remove("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.second_notification_executed_this_cycle")
                .remove("dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.third_notification_executed_this_cycle")
                .remove("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_first_notification")
                .remove("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_second_notification")
                .remove("dev.mark.timelycleaner.cleaning.notifications.RenotificationJobService.on_reboot_renotify_with_third_notification")
                .remove("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time")
                .remove("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_next_eligible_display_time")
                .remove("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_next_eligible_display_time")
                .remove("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_next_eligible_display_time")
                .remove("dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_previous_eligible_display_time")
                .remove("dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_previous_eligible_display_time")
                .remove("dev.mark.timelycleaner.cleaning.notifications.Notifications.second_notification_previous_eligible_display_time")
                .remove("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification_previous_eligible_display_time")
                .commit();
    }

    private void showSchedulingFailedAlert() {
        final String alertMessage = getString(R.string.activity_cleaning_schedule_settings_scheduling_failed_alert);
        Toast.makeText(getApplicationContext(), alertMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the same five flags that saveScheduleSelection writes, leaving no schedule stored.
     * Uses apply, so the removal is asynchronous and its outcome is not reported.
     */
    private void clearLegacyScheduleSettings() {
        preferences.edit()
                .remove("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule")
                .remove("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule")
                .remove("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule")
                .remove("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule")
                .remove("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule")
                .apply();
    }

    /**
     * Explicit broadcast to SetNotificationDisplayTimesBroadcastReceiver; applySchedule sends it
     * only after the notification cycle keys were removed.
     */
    private void sendDisplayTimesBroadcast() {
        final Intent displayTimesIntent = new Intent(this, SetNotificationDisplayTimesBroadcastReceiver.class);
        sendBroadcast(displayTimesIntent);
    }

    /**
     * The flags and cleared cycle keys are committed first, and on failure nothing else runs.
     * After success it sends the display-times broadcast, records the schedule, turns the switch
     * on, cancels storage-use notifications (the counterpart of the no-schedule branch scheduling
     * their validator), asks for media database update scheduling and daily display-time
     * validation, then starts the eligibility check for the chosen schedule.
     */
    private void applySchedule(final int selectedId) {
        final boolean scheduleSavedSuccessfully = saveScheduleSelection(selectedId);
        final boolean notificationStateCleared = clearNotificationState();
        if (!scheduleSavedSuccessfully || !notificationStateCleared) {
            showSchedulingFailedAlert();
            scheduleRadioGroup.clearCheck();
            clearLegacyScheduleSettings();
            return;
        }
        sendDisplayTimesBroadcast();

        selectedScheduleId = selectedId;
        notificationControlsSwitch.setChecked(true);
        new WhatsAppStorageUseNotificationCanceller(CleaningScheduleSettingsActivity.this).run();
        final Intent setMediaDatabaseUpdateSchedule = new Intent(CleaningScheduleSettingsActivity.this, ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.class);
        sendBroadcast(setMediaDatabaseUpdateSchedule);
        final Intent validateDailyNotificationEligibilityChecks = new Intent(this, ScheduleNotificationDisplayTimeValidationBroadcastReceiver.class)
                .setAction("dev.mark.timelycleaner.cleaning.notifications.ScheduleNotificationDisplayTimeValidationBroadcastReceiver.ACTION_VALIDATE_DAILY");
        sendBroadcast(validateDailyNotificationEligibilityChecks);
        scheduleEligibilityCheck(selectedId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cancelScheduledJob();
        }
    }

    /**
     * Cancels the alarm of the other schedule type, then sends the eligibility broadcast with the
     * daily action for the daily schedule and the twice-daily action for weekly, fourteen-day and
     * thirty-day.
     */
    private void scheduleEligibilityCheck(final int selectedId) {
        cancelAlarms(selectedId);

        final Intent eligibilityCheckIntent = new Intent(this, ScheduleNotificationEligibilityCheckBroadcastReceiver.class);
        if (selectedId == R.id.activity_cleaning_schedule_settings_daily_schedule_selection_radio_button) {
            eligibilityCheckIntent.setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityDaily);
        }
        else {
            eligibilityCheckIntent.setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityTwiceDaily);
        }
        sendBroadcast(eligibilityCheckIntent);
    }

    /**
     * Both PendingIntents share request code 17 but differ in action, and PendingIntent matching
     * compares actions, so each refers to its own alarm. Flags 0 creates the PendingIntent if none
     * exists, and AlarmManager.cancel matches it against any alarm set with an equal intent. The
     * no-schedule id cancels both alarms.
     */
    private void cancelAlarms(final int selectedId) {
        final Intent dailyEligibilityCheckIntent = new Intent(this, ScheduleNotificationEligibilityCheckBroadcastReceiver.class)
                .setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityDaily);
        final Intent twiceDailyEligibilityCheckIntent = new Intent(this, ScheduleNotificationEligibilityCheckBroadcastReceiver.class)
                .setAction(ScheduleNotificationEligibilityCheckBroadcastReceiver.actionCheckEligibilityTwiceDaily);
        final PendingIntent pendingDailyEligibilityCheckIntent = PendingIntent.getBroadcast(this, 17, dailyEligibilityCheckIntent, 0);
        final PendingIntent pendingTwiceDailyEligibilityCheckIntent = PendingIntent.getBroadcast(this, 17, twiceDailyEligibilityCheckIntent, 0);
        final AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        if (selectedId == R.id.activity_cleaning_schedule_settings_no_schedule_selection_radio_button) {
            alarmManager.cancel(pendingDailyEligibilityCheckIntent);
            alarmManager.cancel(pendingTwiceDailyEligibilityCheckIntent);
        }
        else {
            // Cancel the alarm of the schedule type that is not selected
            if (selectedId == R.id.activity_cleaning_schedule_settings_daily_schedule_selection_radio_button) {
                alarmManager.cancel(pendingTwiceDailyEligibilityCheckIntent);
            }
            else {
                alarmManager.cancel(pendingDailyEligibilityCheckIntent);
            }
        }
    }

    /**
     * Cancels the JobScheduler job with id 10; cancelling an id with no pending job does nothing.
     * Callers invoke it only on Oreo and above.
     */
    private void cancelScheduledJob() {
        final JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(10);
    }
}
