/*
 * Shows a confirmation before clearing one media category, which is identified by enum names in
 * the fragment arguments. On confirm, the listener reads or sets a cleaning start time in the
 * settings preferences. It then builds a progress callback bound to the activity's progress bar, a
 * counting task and a deletion job for the same category and time. The count runs on the
 * activity's executor before the job is passed to the activity. Either button ends by notifying
 * the activity through its ad callback.
 */
package dev.mark.timelycleaner.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ads.AdCallback;
import dev.mark.timelycleaner.cleaning.MediaFileDeleter;
import dev.mark.timelycleaner.cleaning.MediaCleaningTaskFactory;
import dev.mark.timelycleaner.cleaning.CleaningCallback;
import dev.mark.timelycleaner.database.MediaUris;
import dev.mark.timelycleaner.ui.media.MediaActionModeCallback;
import dev.mark.timelycleaner.utilities.MediaType;
import dev.mark.timelycleaner.utilities.MediaType.MessageDirection;

/**
 * A {@link DialogFragment} subclass that is shown before clearing the contents of a
 * specified media category. Its arguments {@link Bundle} must contain the {@link MediaType}
 * and the {@link MessageDirection} (if a media category has sub categories) of the media category
 * whose contents have to be cleared. The hosting activity should also implement the
 * {@link CleaningJobListener} interface so it can receive a {@link MediaFileDeleter} to execute the
 * actual deletion based on the user action.
 */
public class SectionalCleaningDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String message =
                getString(R.string.fragment_sectional_deletion_dialog_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        // The hosting activity must implement AdCallback, CleaningJobListener and
        // MediaActionModeCallback.TaskExecutor, or the casts here and in onClick throw
        // ClassCastException.
        AdCallback attachedActivity = (AdCallback) getActivity();
        Bundle bundle = getArguments();
        // Both keys are read from the arguments, which must be set. valueOf throws
        // IllegalArgumentException for a name with no matching constant, and NullPointerException
        // if the category key is absent.
        String categoryID = bundle.getString("dev.mark.timelycleaner.ui.SectionalCleaningDialogFragment.media_category_identifier_key");
        String subCategoryID = bundle.getString("dev.mark.timelycleaner.ui.SectionalCleaningDialogFragment.media_category_sub_category_identifier_key");
        MediaType mediaCategory = MediaType.valueOf(categoryID);

        // Stays null for a category with no sub category, and that null is passed on to the URI
        // lookup and the task factory.
        MessageDirection messageDirection = null;

        if (subCategoryID != null) {
            messageDirection = MessageDirection.valueOf(subCategoryID);
        }

        // One listener serves both buttons and tells them apart by the which code in onClick.
        DeletionConfirmListener deletionConfirmListener =
                new DeletionConfirmListener(mediaCategory, messageDirection,
                        attachedActivity);

        int positiveResponseText = R.string.fragment_delete_unwanted_files_dialog_positive_response;
        int negativeResponseText = R.string.fragment_delete_unwanted_files_dialog_negative_response;

        builder.setPositiveButton(positiveResponseText, deletionConfirmListener);
        builder.setNegativeButton(negativeResponseText, deletionConfirmListener);

        return builder.create();
    }


    /**
     * Holds the category, the optional sub category and the activity captured when the dialog was
     * built, so onClick never re-reads the arguments.
     */
    private class DeletionConfirmListener implements DialogInterface.OnClickListener {

        private final MediaType category;
        private final MessageDirection subCategory;
        private final AdCallback attachedActivity;

        private DeletionConfirmListener(MediaType category, MessageDirection subCategory, AdCallback
                attachedActivity) {

            this.category = category;
            this.subCategory = subCategory;
            this.attachedActivity = attachedActivity;
        }

        private void setCleaningEligibilityTime(SharedPreferences preferences,
                                                long eligibilityTime) {

            // Written asynchronously with apply; later reads of this preferences object see the
            // new value straight away.
            preferences.edit().putLong("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                    eligibilityTime).apply();
        }

        /**
         * The int is widened to long before the comparison, so a desired value of 0 matches a
         * stored 0L.
         */
        private boolean matchesValue(long preferenceValue, int desiredValue) {
            return preferenceValue == desiredValue;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_POSITIVE) {

                Context context = getContext();
                SharedPreferences preferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                        Context.MODE_PRIVATE);

                // A missing key yields the default 0, which the check below treats as never set.
                long eligibilityTimeStart =
                        preferences.getLong("dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint",
                                0);

                // No eligibility time stored yet: start counting from now
                if (matchesValue(eligibilityTimeStart, 0)) {
                    eligibilityTimeStart = System.currentTimeMillis();
                    setCleaningEligibilityTime(preferences, eligibilityTimeStart);
                }

                CleaningCallback progressListener = new CleaningCallback() {
                    // Looked up once, when the callback is created. If the activity layout has no
                    // view with this id, the field is null and the first callback throws.
                    ProgressBar progressBar =
                            getActivity().findViewById(R.id.activity_view_image_media_progress_bar);

                    @Override
                    public synchronized void onFileCountKnown(int totalNoOfFiles) {

                        // Adds to the current max rather than replacing it, so counts from runs
                        // whose bar has not yet reset accumulate. For example, a max of 5 with 2
                        // done, plus a new count of 4, gives a max of 9.
                        int previousMax = progressBar.getMax();
                        int newMax = previousMax + totalNoOfFiles;
                        progressBar.setMax(newMax);
                    }

                    @Override
                    public synchronized void onFileDeleted() {

                        progressBar.incrementProgressBy(1);
                        int maxNoOfDeletions = progressBar.getMax();
                        int currentNoOfDeletions = progressBar.getProgress();

                        // Once every counted file is deleted, the bar resets to 0 of 0 so the next
                        // run starts empty. For example, with a max of 3, the third deletion
                        // brings progress to 3 and triggers the reset.
                        if (currentNoOfDeletions >= maxNoOfDeletions) {

                            progressBar.setProgress(0);
                            progressBar.setMax(0);
                        }
                    }
                };

                // The counter and the job are built from the same category, sub category and start
                // time, and both receive progressListener.
                CleaningCallback.FileCountTask contentCounter =
                        new CleaningCallback.FileCountTask(
                                progressListener, context.getContentResolver(),
                                MediaUris.getMediaUri(category, subCategory),
                                eligibilityTimeStart);

                MediaFileDeleter cleaningJob =
                        MediaCleaningTaskFactory.createTask(context, progressListener, category, subCategory,
                                eligibilityTimeStart);

                MediaActionModeCallback.TaskExecutor taskExecutor = (MediaActionModeCallback.TaskExecutor) getActivity();
                CleaningJobListener cleaningJobListener = (CleaningJobListener) getActivity();

                // Counting is started on the activity's executor, and the job is handed over once
                // the count is known, so no deletion comes before the bar's max is set.
                taskExecutor.execute(() -> {
                    contentCounter.run();
                    cleaningJobListener.onCleaningJobReady(cleaningJob);
                });

                // Shown as soon as the work is queued, not when deletion finishes.
                Toast.makeText(context.getApplicationContext(),
                        R.string.cleaning_progress_ongoing_notification_content_text,
                        Toast.LENGTH_LONG).show();

            } else {
                // Any other button cancels the dialog, which also fires its cancel listener.
                dialog.cancel();
            }

            // Runs after either button, so the activity is notified whether or not cleaning was
            // confirmed.
            attachedActivity.onAction();
        }
    }

    /**
     * Implemented by the hosting activity to receive the deletion job after its file count has run
     * on the executor.
     */
    public interface CleaningJobListener {

        void onCleaningJobReady(MediaFileDeleter deletionTask);
    }
}
