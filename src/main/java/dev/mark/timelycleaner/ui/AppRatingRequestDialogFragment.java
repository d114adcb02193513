/*
 * Shows a dialog asking the user to rate the app and acts on the answer. A positive answer opens
 * the app's store page: it tries the store app intent first, falls back to the web page, and shows
 * an error toast when neither resolves. Positive and negative answers both store a flag in the
 * settings SharedPreferences marking the request as answered. The neutral answer only closes the
 * dialog and leaves that flag unset. One listener serves all three buttons and tells them apart by
 * the which argument.
 */
package dev.mark.timelycleaner.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.utilities.AppStoreIntents;

public class AppRatingRequestDialogFragment extends DialogFragment {

    /**
     * An inner, non-static class, so it can call the fragment's getContext and startActivity.
     */
    private class AppRatingDialogClickListener implements DialogInterface.OnClickListener {
         @Override
         public void onClick(DialogInterface dialog, int which) {
             Context context = getContext();
             // The preferences file and key are plain strings. Changing either would make earlier
             // stored answers unreadable under the new name.
             SharedPreferences preferencesToEdit = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                     Context.MODE_PRIVATE);
             if (which == DialogInterface.BUTTON_POSITIVE) {
                 // Indicate that the user has made a response to the app rating request
                 preferencesToEdit.edit().putBoolean("dev.mark.timelycleaner.ui.AppRatingRequestDialogFragment.USER_APP_RATING_REQUEST_MADE", true).apply();

                 AppStoreIntents playStorePageIntentCreator = new AppStoreIntents(context);
                 Intent playStorePageIntent = playStorePageIntentCreator.playStoreAppIntent();
                 Intent playStoreWebpageIntent = playStorePageIntentCreator.playStoreWebIntent();
                 // Each intent is checked with resolveActivity before starting it, because
                 // startActivity throws ActivityNotFoundException when no activity can handle the
                 // intent.
                 if (canResolveIntent(playStorePageIntent, context.getPackageManager())) {
                     startActivity(playStorePageIntent);
                 } else if (canResolveIntent(playStoreWebpageIntent, context.getPackageManager())) {
                     // Fall back to the web page
                     startActivity(playStoreWebpageIntent);
                 } else {
                     String errorMessage = context.getString(R.string.error_text);
                     Toast.makeText(context.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                 }
                 dialog.cancel();
             } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                 // Indicate that the user has made a response to the app rating request
                 preferencesToEdit.edit().putBoolean("dev.mark.timelycleaner.ui.AppRatingRequestDialogFragment.USER_APP_RATING_REQUEST_MADE", true).apply();
                 dialog.cancel();
             } else {
                 dialog.cancel();
             }
         }

        private boolean canResolveIntent(Intent intent, PackageManager packageManager) {
            boolean canResolve = false;

            // resolveActivity returns null when no installed activity matches the intent.
            ComponentName componentName = intent.resolveActivity(packageManager);
            if (componentName != null) {
                // An installed activity can handle the intent
                canResolve = true;
            }

            return canResolve;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The app label fills the format argument of the message string.
        String message = getString(R.string.fragment_app_rating_request_dialog_message,
                getString(R.string.app_label));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(message);

        AppRatingDialogClickListener clickListener = new AppRatingDialogClickListener();
        alertDialogBuilder.setPositiveButton(R.string.fragment_dialog_positive_response, clickListener);
        alertDialogBuilder.setNeutralButton(R.string.fragment_dialog_neutral_response, clickListener);
        alertDialogBuilder.setNegativeButton(R.string.fragment_dialog_negative_response, clickListener);

        return alertDialogBuilder.create();
    }
}
