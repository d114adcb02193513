/*
 * Builds ACTION_VIEW intents for the Play Store listing. Each call reads the app-scheme or web URI
 * from string resources, so a caller can try one and fall back to the other.
 */
package dev.mark.timelycleaner.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dev.mark.timelycleaner.R;

public class AppStoreIntents {

    private final Context context;

    public AppStoreIntents(Context context) {
        this.context = context;
    }

    public Intent playStoreAppIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.timely_cleaner_playstore_app_uri)));
    }

    public Intent playStoreWebIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.timely_cleaner_playstore_web_uri)));
    }
}
