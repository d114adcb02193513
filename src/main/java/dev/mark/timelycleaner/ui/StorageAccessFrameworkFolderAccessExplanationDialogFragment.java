/*
 * Explains why folder access is needed and, when the user taps OK, records in the settings
 * preferences that the explanation was shown. It then opens the system folder picker from the
 * hosting activity. The request code comes from the fragment arguments, so the activity can match
 * the picker's result to this request in its own result handling.
 */
package dev.mark.timelycleaner.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dev.mark.timelycleaner.R;

public class StorageAccessFrameworkFolderAccessExplanationDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // getInt returns 0 if the key is absent, so the caller must supply the code the activity
        // expects.
        final int activityRequestCode =
                bundle.getInt("dev.mark.timelycleaner.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment.ACTIVITY_REQUEST_CODE_FRAGMENT_ARGUMENT");

        // The app label is formatted into the placeholder of the message string.
        String dialogMessage = getString(R.string.fragment_storage_access_framework_folder_access_explanation_dialog_message,
                getString(R.string.app_label));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(dialogMessage);

        StorageAccessClickListener listener =
                new StorageAccessClickListener(activityRequestCode);

        builder.setPositiveButton(R.string.fragment_dialog_positive_response_ok, listener);
        return builder.create();
    }

    private class StorageAccessClickListener implements DialogInterface.OnClickListener {

        private final int requestCode;

        private StorageAccessClickListener(int requestCode) {

            this.requestCode = requestCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_POSITIVE) {

                Context context = getContext();
                SharedPreferences sharedPreferences =
                        context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                                Context.MODE_PRIVATE);

                // Stored before the picker opens, so the flag is set even if the user backs out of
                // the picker.
                sharedPreferences.edit().putBoolean("dev.mark.timelycleaner.ui.StorageAccessFrameworkFolderAccessExplanationDialogFragment.FOLDER_ACCESS_EXPLANATION_SHOWN",
                        true).apply();

                Intent accessFrameworkIntent =
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                // Started on the activity rather than on this fragment, so the result goes to the
                // activity's onActivityResult with requestCode.
                getActivity().startActivityForResult(accessFrameworkIntent, requestCode);
            } else {
                dialog.cancel();
            }
        }
    }
}
