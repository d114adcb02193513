package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.widget.Toast;

import dev.mark.timelycleaner.R;

/**
 * An {@code UnsupportedMediaNotifier} is used to notify a user of errors that might be encountered
 * when opening files with an external app.
 */
final class UnsupportedMediaNotifier {

    private final Context context;

    /**
     * Creates a new {@code UnsupportedMediaNotifier} that operates in the specified {@code Context}.
     *
     * @param context the {@code Context} in which this instance operates
     */
    UnsupportedMediaNotifier(Context context) {
        this.context = context;
    }

    /**
     * Displays a {@link Toast} informing the user of the inability to open a media file.
     */
    void showUnsupportedToast() {
        // Uses the application context, so the toast does not depend on the lifetime of the
        // context passed in.
        Toast.makeText(context.getApplicationContext(),
                context.getString(R.string.fragment_view_image_based_media_on_click_unable_to_display_media),
                Toast.LENGTH_LONG)
                .show();
    }
}
