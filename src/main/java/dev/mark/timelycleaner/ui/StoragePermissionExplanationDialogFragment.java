/*
 * Explains why storage write access is needed and, on OK, asks the system for
 * WRITE_EXTERNAL_STORAGE on behalf of the hosting activity. The activity is captured when the
 * dialog is built, and the permission result is delivered to its onRequestPermissionsResult.
 */
package dev.mark.timelycleaner.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import dev.mark.timelycleaner.R;

public class StoragePermissionExplanationDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String dialogMessage =
                getString(R.string.fragment_storage_permission_explanation_dialog_message);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(dialogMessage);

        StoragePermissionClickListener listener =
                new StoragePermissionClickListener(getActivity());

        dialogBuilder.setPositiveButton(R.string.fragment_dialog_positive_response_ok, listener);

        return dialogBuilder.create();
    }

    private class StoragePermissionClickListener implements DialogInterface.OnClickListener {

        private final Activity activity;

        private StoragePermissionClickListener(Activity activity) {

            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_POSITIVE) {

                // Fixed at 0, so the activity's result handler must recognise 0 as this request.
                int permissionRequestCode = 0;
                String permissionToRequest = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                // Only this one permission is requested, in a one-element array.
                ActivityCompat.requestPermissions(activity,
                        new String[]{permissionToRequest},
                        permissionRequestCode);
            } else {
                dialog.cancel();
            }
        }
    }
}
