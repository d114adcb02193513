/*
 * Holds a context, a message resource and a duration, and shows a toast with them each time run is
 * called.
 */
package dev.mark.timelycleaner.utilities;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast when run. It must be run on a thread with a looper, e.g. posted to the main
 * looper.
 */
public final class ToastShower implements Runnable {

    private final Context context;
    private final int messageId;
    private final int duration;

    /**
     * @param context the context to show the toast in; the application context outlives the caller
     * @param messageId the string resource id of the message
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public ToastShower(Context context, int messageId, int duration) {
        this.context = context;
        this.messageId = messageId;
        this.duration = duration;
    }

    @Override
    public void run() {
        // With a resource id, makeText reads the text through the context's resources when run is
        // called, not at construction.
        Toast.makeText(context, messageId, duration).show();
    }
}
