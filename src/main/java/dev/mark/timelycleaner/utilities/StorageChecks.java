/*
 * Reports whether primary external storage is mounted and the write-storage permission is not
 * denied.
 */
package dev.mark.timelycleaner.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

public final class StorageChecks {

    public static boolean isStorageReady(Context context) {
        String externalStoragePrimaryStatus = Environment.getExternalStorageState();

        int writeExternalStoragePermissionGrantResult = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A read-only mount also passes, and only PERMISSION_DENIED fails the permission test, so
        // any other result counts as allowed.
        return (externalStoragePrimaryStatus.equals(Environment.MEDIA_MOUNTED) || externalStoragePrimaryStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) &&
                writeExternalStoragePermissionGrantResult != PackageManager.PERMISSION_DENIED;
    }

}
