package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import dev.mark.timelycleaner.utilities.FileMimeTypes;

import java.io.File;

/**
 * A {@code ViewFileIntentLauncher} can be used to open files with an external app.
 */
final class ViewFileIntentLauncher {

    private final Context context;

    /**
     * Creates a new {@code ViewFileIntentLauncher} which operates in the specified {@code Context}
     *
     * @param context the {@code Context} in which this instance operates
     */
    ViewFileIntentLauncher(Context context) {
        this.context = context;
    }

    private Intent createViewIntent(File file) {

        Intent viewIntent;

        // Below Android N a file URI is shared directly with an explicit MIME type. From N on,
        // exposing a file URI to another app throws FileUriExposedException, so a FileProvider
        // content URI is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            viewIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(file),
                            FileMimeTypes.getMimeType(file));

        } else {

            // This must match the authority of the FileProvider the app declares. getUriForFile
            // throws IllegalArgumentException for files outside its configured paths.
            String fileProviderAuthority = "dev.mark.timelycleaner.FileProvider";

            Uri accessibleURI =
                    FileProvider.getUriForFile(context, fileProviderAuthority, file);

            // Without the read grant, the receiving app could not open the content URI.
            viewIntent = new Intent(Intent.ACTION_VIEW)
                    .setData(accessibleURI)
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return viewIntent;
    }

    /**
     * Launches an implicit intent to open the specified file with an external app.
     *
     * @param file the {@code File} to open
     */
    void launch(File file) {
        context.startActivity(createViewIntent(file));
    }

    /**
     * Determines whether an external app exists to open the specified file.
     *
     * @param file the {@code File} to open
     * @return {@code true} if an app exists on the device to open the specified file;
     * {@code false} otherwise.
     */
    boolean canResolve(File file) {
        // Builds the same intent that launch starts, so the check reflects what will actually be
        // launched.
        return createViewIntent(file).resolveActivity(context.getPackageManager()) != null;
    }
}
