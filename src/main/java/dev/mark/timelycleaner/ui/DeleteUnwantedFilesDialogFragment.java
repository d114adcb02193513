/*
 * Shows a confirmation dialog that starts a cleaning run on demand. The positive button reads the
 * settings SharedPreferences first. If any cleaning schedule is on and either a notification of
 * the current cycle was already shown, or the first notification is due within three days, or the
 * daily one is due today, it broadcasts to UpdateNotificationDisplayTimesBroadcastReceiver which
 * notifications still need new display times. It then stamps the cleaning eligibility time if none
 * is set and starts each intent from MediaCleaningIntentBuilder as a service. Both buttons end by
 * calling onAction on the hosting activity, which must implement AdCallback.
 */
package dev.mark.timelycleaner.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ads.AdCallback;
import dev.mark.timelycleaner.cleaning.MediaCleaningIntentBuilder;
import dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DeleteUnwantedFilesDialogFragment extends DialogFragment {

    /**
     * getName gives the fully qualified class name, unlike getSimpleName.
     */
    private static final String LOG_TAG = DeleteUnwantedFilesDialogFragment.class.getName();

    private class DeleteUnwantedFilesClickListener implements DialogInterface.OnClickListener {

        /**
         * The hosting activity, notified at the end of every click.
         */
        private final AdCallback activity;

        private DeleteUnwantedFilesClickListener(AdCallback activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button does work. The negative button, the only other one set,
            // falls to the else branch.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Context context = getContext();
                SharedPreferences preferencesToEdit = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

                // Postponement is considered only when at least one schedule flag is on; otherwise
                // no update broadcast is sent.
                if (isScheduledCleaningEnabled(preferencesToEdit)) {
                    Logger.logInfo(getLogTag(), " Scheduled cleaning is enabled");

                    // If a cleaning notification was already shown this cycle or is due soon,
                    // ask that the display times of the scheduled notifications be updated
                    if (hasNotificationDisplayed(preferencesToEdit)) {
                        Logger.logInfo(getLogTag(), " At least one upcoming cleaning notification was displayed");

                        requestNotificationTimeUpdates(context, preferencesToEdit);
                        Toast.makeText(context.getApplicationContext(), R.string.scheduled_cleaning_postponed, Toast.LENGTH_LONG).show();
                    } else if (isFirstNotificationDueSoon(preferencesToEdit) || isDailyNotificationDue(preferencesToEdit)) {
                        Logger.logInfo(getLogTag(), " Scheduled cleaning occurs soon, so it will be postponed");

                        requestNotificationTimeUpdates(context, preferencesToEdit);
                        Toast.makeText(context.getApplicationContext(), R.string.scheduled_cleaning_postponed, Toast.LENGTH_LONG).show();
                    }
                }

                // Set the clock for this cycle of cleaning, if the clock isn't already running
                if (isCleaningEligibilityUnset(preferencesToEdit)) {
                    markCleaningEligible(preferencesToEdit);
                }

                // Start the services necessary for cleaning
                startCleaningServices(context);

                Toast.makeText(context.getApplicationContext(), R.string.cleaning_progress_ongoing_notification_content_text, Toast.LENGTH_LONG).show();
            } else {
                dialog.cancel();
            }

            // Called for both buttons, after any cleaning services have been started.
            activity.onAction();
        }

        /**
         * The window runs from today at hour 0, minute 0 to one day later, with both ends
         * excluded. For example, a stored time of 15:00 today falls inside. The default of 0 for a
         * missing key never does, because startTime is far above 0.
         */
        private boolean isDailyNotificationDue(SharedPreferences preferencesToEdit) {
            // Determine whether the daily notification is next eligible to be displayed during the current day
            boolean isDue = false;

            // Get the start of the current day
            Calendar midnightCurrentDay = Calendar.getInstance();
            midnightCurrentDay.set(Calendar.HOUR_OF_DAY, 0);
            midnightCurrentDay.set(Calendar.MINUTE, 0);
            final long startTime = midnightCurrentDay.getTimeInMillis();

            // One day after the start time
            long endTime = startTime + TimeUnit.DAYS.toMillis(1);

            final String dailyNotificationNextEligibleDisplayTimeKey = "dev.mark.timelycleaner.cleaning.notifications.Notifications.daily_notification_next_eligible_display_time";

            long dailyNotificationNextEligibleDisplayTime = preferencesToEdit.getLong(dailyNotificationNextEligibleDisplayTimeKey, 0);
            if (dailyNotificationNextEligibleDisplayTime > startTime && dailyNotificationNextEligibleDisplayTime < endTime) {
                isDue = true;
            }

            return isDue;
        }

        /**
         * Checks only an upper bound, so any nonzero time before now plus three days counts,
         * including one already past. For example, a time two days ahead gives true, four days
         * ahead gives false, and unset (0) gives false.
         */
        private boolean isFirstNotificationDueSoon(SharedPreferences preferencesToEdit) {
            boolean isDueSoon = false;

            // Three days from the current time
            long endTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3);


            final String firstNotificationNextEligibleDisplayTimeKey = "dev.mark.timelycleaner.cleaning.notifications.Notifications.first_notification_next_eligible_display_time";

            long firstNotificationNextEligibleDisplayTime = preferencesToEdit.getLong(firstNotificationNextEligibleDisplayTimeKey, 0);
            if (firstNotificationNextEligibleDisplayTime != 0
                    && (firstNotificationNextEligibleDisplayTime < endTime)) {
                // The first notification is scheduled and eligible within the next three days
                isDueSoon = true;
            }

            return isDueSoon;
        }

        /**
         * True if any of the four per-cycle flags (first, second, third or daily) is set. Missing
         * keys read as false.
         */
        private boolean hasNotificationDisplayed(SharedPreferences preferencesToEdit) {
            boolean hasNotificationDisplayed;

            final String firstNotificationExecuted = "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle";
            hasNotificationDisplayed = preferencesToEdit.getBoolean(firstNotificationExecuted, false);

            final String secondNotificationExecuted = "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.second_notification_executed_this_cycle";
            hasNotificationDisplayed = hasNotificationDisplayed || preferencesToEdit.getBoolean(secondNotificationExecuted, false);

            final String thirdNotificationExecuted = "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.third_notification_executed_this_cycle";
            hasNotificationDisplayed = hasNotificationDisplayed || preferencesToEdit.getBoolean(thirdNotificationExecuted, false);

            final String dailyNotificationPosted = "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle";
            hasNotificationDisplayed = hasNotificationDisplayed || preferencesToEdit.getBoolean(dailyNotificationPosted, false);

            return hasNotificationDisplayed;
        }

        /**
         * Zero, which is also the default for a missing key, means no eligibility time has been
         * stamped for the current cycle.
         */
        private boolean isCleaningEligibilityUnset(SharedPreferences preferencesToEdit) {
            final String cleaningEligibilityTimeConstraintKey = "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";

            long cleaningEligibilityTimeConstraint = preferencesToEdit.getLong(cleaningEligibilityTimeConstraintKey, 0);

            return cleaningEligibilityTimeConstraint == 0;
        }

        /**
         * On O and later each intent is started with startForegroundService, which requires the
         * started service to call startForeground soon after. Earlier versions use plain
         * startService.
         */
        private void startCleaningServices(Context context) {
            MediaCleaningIntentBuilder cleaningIntentCreator = new MediaCleaningIntentBuilder(context.getApplicationContext());
            List<Intent> cleaningIntents = cleaningIntentCreator.buildCleaningIntents();

            for (Intent cleaningIntent : cleaningIntents) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(cleaningIntent);
                } else {
                    context.startService(cleaningIntent);
                }
            }
        }

        /**
         * Reads the same four per-cycle flags as hasNotificationDisplayed and sends their
         * negations as extras, so new times are requested only for notifications not yet shown.
         * For example, if only the first was shown, the first extra is false and the second, third
         * and daily extras are true.
         */
        private void requestNotificationTimeUpdates(Context context, SharedPreferences preferencesToEdit) {
            Logger.logInfo(getLogTag(), " Requesting that notification times of all notifications which weren't already displayed be updated");

            final String firstNotificationExecuted = "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.first_notification_executed_this_cycle";
            boolean firstNotificationDisplayed = preferencesToEdit.getBoolean(firstNotificationExecuted, false);

            final String secondNotificationExecuted = "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.second_notification_executed_this_cycle";
            boolean secondNotificationDisplayed = preferencesToEdit.getBoolean(secondNotificationExecuted, false);

            final String thirdNotificationExecuted = "dev.mark.timelycleaner.cleaning.notifications.NotificationsJobService.third_notification_executed_this_cycle";
            boolean thirdNotificationDisplayed = preferencesToEdit.getBoolean(thirdNotificationExecuted, false);

            final String dailyNotificationPosted = "dev.mark.timelycleaner.cleaning.notifications.PostNotificationBroadcastReceiver.daily_notification_was_posted_this_cycle";
            boolean dailyNotificationDisplayed = preferencesToEdit.getBoolean(dailyNotificationPosted, false);

            Intent updateNotificationTimes = new Intent(context, UpdateNotificationDisplayTimesBroadcastReceiver.class);
            final String updateFirstNotificationTime = "dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_first_notification_display_time";
            updateNotificationTimes.putExtra(updateFirstNotificationTime, !firstNotificationDisplayed);
            final String updateSecondNotificationTime = "dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_second_notification_display_time";
            updateNotificationTimes.putExtra(updateSecondNotificationTime, !secondNotificationDisplayed);
            final String updateThirdNotificationTime = "dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_third_notification_display_time";
            updateNotificationTimes.putExtra(updateThirdNotificationTime, !thirdNotificationDisplayed);
            final String updateDailyNotificationTime = "dev.mark.timelycleaner.cleaning.notifications.UpdateNotificationDisplayTimesBroadcastReceiver.update_daily_notification_display_time";
            updateNotificationTimes.putExtra(updateDailyNotificationTime, !dailyNotificationDisplayed);
            // An explicit intent naming the receiver class, so the broadcast is delivered to that
            // receiver.
            context.sendBroadcast(updateNotificationTimes);
        }

        /**
         * Any one of the four schedule flags enables scheduled cleaning. The daily flag is read
         * under a different key prefix than the other three.
         */
        private boolean isScheduledCleaningEnabled(SharedPreferences preferencesToEdit) {
            boolean isEnabled = false;

            boolean weeklySchedule = preferencesToEdit.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule", false);
            isEnabled = weeklySchedule;

            boolean monthlySchedule = preferencesToEdit.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule", false);
            isEnabled = isEnabled || monthlySchedule;

            boolean fourteenDaySchedule = preferencesToEdit.getBoolean("dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule", false);
            isEnabled = isEnabled || fourteenDaySchedule;

            boolean dailySchedule = preferencesToEdit.getBoolean("dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule", false);
            isEnabled = isEnabled || dailySchedule;

            return isEnabled;
        }

        /**
         * Stores the current time. isCleaningEligibilityUnset then reports false, so later taps
         * keep this first time for as long as it stays nonzero.
         */
        private void markCleaningEligible(SharedPreferences preferencesToEdit) {
            final String cleaningEligibilityTimeConstraint = "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint";

            long currentSystemTime = System.currentTimeMillis();

            // Mark the time that this cycle of cleaning becomes eligible to proceed
            preferencesToEdit.edit().putLong(cleaningEligibilityTimeConstraint, currentSystemTime).apply();
        }
    }

    /**
     * Static, so the inner listener can reach the tag without an instance.
     */
    static String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String firstMessageLine = getString(R.string.fragment_set_schedule_and_delete_unwanted_files_dialog_message_line_1);
        // The two message strings are joined by a blank line.
        String dialogMessage = firstMessageLine + "\n\n" + getString(R.string.fragment_delete_unwanted_files_dialog_message_line_2);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.fragment_delete_unwanted_files_dialog_title);

        alertDialogBuilder.setMessage(dialogMessage);

        // This cast throws ClassCastException if the hosting activity doesn't implement
        // AdCallback.
        AdCallback adCallback = (AdCallback) getActivity();

        DeleteUnwantedFilesClickListener clickListener = new DeleteUnwantedFilesClickListener(adCallback);
        alertDialogBuilder.setPositiveButton(R.string.fragment_delete_unwanted_files_dialog_positive_response, clickListener);
        alertDialogBuilder.setNegativeButton(R.string.fragment_delete_unwanted_files_dialog_negative_response, clickListener);

        return alertDialogBuilder.create();

    }
}
