/*
 * Offers to find an app for a file type when no installed app can open it. Each instance builds
 * one long-duration snackbar with fixed text. Each showAppSuggestion call replaces the snackbar's
 * action with a listener bound to that file's extension. A tap opens a store search for the
 * extension, falling back to a web search.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.utilities.media.FileExtensions;

import java.io.File;

public final class MediaAppSuggestionSnackbar {

    private final Snackbar snackbar;
    private final String actionText;

    public MediaAppSuggestionSnackbar(View view) {

        Context context = view.getContext();
        String content =
                context.getString(R.string.on_media_click_listener_snackbar_find_an_app_suggestion_text);

        actionText =
                context.getString(R.string.on_media_click_listener_snackbar_action_text_vist_playstore);

        snackbar = Snackbar.make(view, content, Snackbar.LENGTH_LONG);
    }

    void showAppSuggestion(File file) {

        String extension = FileExtensions.getFileExtension(file);

        // setAction replaces any earlier action, so a reused snackbar searches for the extension
        // of the most recent file.
        snackbar.setAction(actionText, new AppSearchClickListener(extension));

        snackbar.show();
    }

    private class AppSearchClickListener implements View.OnClickListener {

        private final String query;

        AppSearchClickListener(String query) {

            this.query = query;
        }

        private boolean canResolve(Intent intent, Context context) {

            return intent.resolveActivity(context.getPackageManager()) != null;
        }

        @Override
        public void onClick(View v) {

            Context context = v.getContext();
            int searchUriResId = R.string.playstore_app_search_query_uri;

            // The extension is appended to the raw URI string from resources, so that string must
            // end where the search term belongs.
            Intent appsearch = new Intent(Intent.ACTION_VIEW, Uri.
                    parse(context.getString(searchUriResId) + query));

            searchUriResId = R.string.playstore_web_search_query_uri;

            Intent webSearch = new Intent(Intent.ACTION_VIEW, Uri.
                    parse(context.getString(searchUriResId) + query));

            // Prefer the store app, fall back to the web search
            if (canResolve(appsearch, context)) {

                context.startActivity(appsearch);
            } else if (canResolve(webSearch, context)) {

                // If neither intent resolves, the tap does nothing.
                context.startActivity(webSearch);
            }
        }
    }
}
