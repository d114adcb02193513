/*
 * Shows a dialog asking the user to share the app. A positive answer starts the share intent built
 * by ShareIntents. Positive and negative answers both store a flag in the settings
 * SharedPreferences marking the request as answered. The neutral button only closes the dialog,
 * leaving the flag unset. One listener serves all three buttons and branches on the which
 * argument.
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
import dev.mark.timelycleaner.utilities.ShareIntents;

public class AppSharingRequestDialogFragment extends DialogFragment {

    private class AppSharingDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Context context = getContext();
            SharedPreferences preferencesToEdit = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                    Context.MODE_PRIVATE);

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Indicate that the user has made a response to the app sharing request
                preferencesToEdit.edit().putBoolean("dev.mark.timelycleaner.ui.AppSharingRequestDialogFragment.USER_APP_SHARING_REQUEST_MADE", true).apply();

                ShareIntents appSharingIntentCreator = new ShareIntents(context);
                Intent appSharingIntent = appSharingIntentCreator.createShareIntent();
                // setFlags replaces any flags the intent already carried, leaving only
                // FLAG_ACTIVITY_NEW_TASK.
                appSharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appSharingIntent);

                dialog.cancel();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Indicate that the user has made a response to the app sharing request
                preferencesToEdit.edit().putBoolean("dev.mark.timelycleaner.ui.AppSharingRequestDialogFragment.USER_APP_SHARING_REQUEST_MADE", true).apply();
                dialog.cancel();
            } else {
                dialog.cancel();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The app label fills the format argument of the message string.
        String message = getString(R.string.fragment_app_sharing_request_dialog_message,
                getString(R.string.app_label));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(message);

        AppSharingDialogClickListener clickListener = new AppSharingDialogClickListener();
        alertDialogBuilder.setPositiveButton(R.string.fragment_dialog_positive_response, clickListener);
        alertDialogBuilder.setNeutralButton(R.string.fragment_dialog_neutral_response, clickListener);
        alertDialogBuilder.setNegativeButton(R.string.fragment_dialog_negative_response, clickListener);

        return alertDialogBuilder.create();
    }
}
