package dev.mark.timelycleaner.ui.media;

import android.content.Context;

import dev.mark.timelycleaner.ads.AdRequestScheduler;
import dev.mark.timelycleaner.ads.TimeListener;

import java.io.File;

/**
 * A {@code MediaOpener} is used to view files with an external app.
 */
public final class MediaOpener {

    private final ViewFileIntentLauncher viewLauncher;
    private final UnsupportedMediaNotifier errorNotifier;
    private final MediaAppSuggestionSnackbar appSuggestion;

    /**
     * Creates a new {@code MediaOpener} which operates in the specified {@link Context} and
     * suggests apps through the specified snackbar.
     *
     * @param context            the {@code Context} in which this instance operates
     * @param suggestionNotifier the snackbar used to suggest an app when none can open a file
     */
    public MediaOpener(Context context, MediaAppSuggestionSnackbar suggestionNotifier) {

        this.viewLauncher = new ViewFileIntentLauncher(context);
        this.errorNotifier = new UnsupportedMediaNotifier(context);
        this.appSuggestion = suggestionNotifier;
    }

    /**
     * When no installed app can handle the file, this shows a toast and a store suggestion instead
     * of launching.
     */
    void openMedia(File file) {

        if (viewLauncher.canResolve(file)) {

            viewLauncher.launch(file);
        } else {

            errorNotifier.showUnsupportedToast();
            appSuggestion.showAppSuggestion(file);
        }
    }

    /**
     * If retryState is loaded, opening waits for its listener to fire. The listener is cleared
     * after the first call so the file opens only once. Otherwise the file opens immediately.
     */
    void openMediaAfterAd(final File file, final AdRequestScheduler.RetryState retryState) {

        if (retryState.isLoaded()) {

            retryState.setListener(new TimeListener() {
                @Override
                public void onTimeChanged(long millis) {

                    openMedia(file);
                    retryState.clearListener();
                }
            });
        } else {

            openMedia(file);
        }
    }
}
