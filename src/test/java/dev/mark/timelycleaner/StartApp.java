/*
 * Runs TestHost.start(), builds ViewMediaActivity through setup(), idles the main looper, and then
 * renders the decor view into an ARGB bitmap that is saved as a PNG.
 */
package dev.mark.timelycleaner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import dev.mark.timelycleaner.ui.media.ViewMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric (not a test: its name keeps it out of the test run; the
 * README's "Start" command runs it). The host's start-up step, then the launcher activity with the
 * app's manifest and resources and no permission granted, as on a first run; prints the path of a
 * picture of its window (under target/) and the toolbar's title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // WorkManager must be reset and initialized before the activity is created, as it would be
        // in a device process.
        TestHost.start();
        // setup() takes the activity through create, start, resume and its first layout.
        ViewMediaActivity activity = Robolectric.buildActivity(ViewMediaActivity.class).setup().get();
        // Lets the start-up animations (the FAB's) finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View window = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels.
        window.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, so the target folder must already
        // exist.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Toolbar toolbar = activity.findViewById(R.id.activity_view_media_toolbar);
        System.out.println("Screen: " + png);
        System.out.println("Toolbar title: " + toolbar.getTitle());
    }
}
