/*
 * Follows the first run. setUp marks the app as installed now, so ViewMediaActivity started with
 * setup() starts TutorialActivity; the main screen is then paused and stopped as if covered, and
 * the tutorial is built from the exact intent it started. Each test presses Done or Back in the
 * tutorial, restarts and resumes the main screen, and checks the preferences the tutorial writes,
 * the indexing work it enqueues, and what the main screen does on return. PREFS and SHOW_TUTORIAL
 * come from ViewMediaActivityTest, so both classes read the same file.
 */
package dev.mark.timelycleaner.ui;

import static dev.mark.timelycleaner.ui.ViewMediaActivityTest.PREFS;
import static dev.mark.timelycleaner.ui.ViewMediaActivityTest.SHOW_TUTORIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.TestHost;
import dev.mark.timelycleaner.monitoring.MediaDatabaseAdditionsWorker;
import dev.mark.timelycleaner.monitoring.MediaDatabaseDeletionsWorker;
import dev.mark.timelycleaner.ui.media.ViewMediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The first-run tutorial as the main screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    /**
     * Read with a default of true, so asserting false also proves the key was written.
     */
    private static final String CANCELLED = "dev.mark.timelycleaner.ui.TutorialActivity.tutorial_cancelled";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        TestHost.start();
        // A first install time of now is what makes the main screen treat this start as a first
        // run and start the tutorial.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
              .firstInstallTime = System.currentTimeMillis();
    }

    /** The main screen on first run, left for the tutorial it starts. */
    private ActivityController<ViewMediaActivity> mainScreenLeftForTutorial() {
        ActivityController<ViewMediaActivity> main = Robolectric.buildActivity(ViewMediaActivity.class).setup();
        // Paused and stopped as the system would do when the tutorial covers it; restart() later
        // brings it back.
        main.pause().stop();
        return main;
    }

    private ActivityController<TutorialActivity> tutorialStartedBy(ViewMediaActivity main) {
        // Removes the next started intent from the shadow, so call it once per main screen; a
        // second call would see a later intent or null.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup();
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals text; returns the first
     * match in child order, or null, in which case the caller's click throws.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // The instanceof check in the loop condition ends the loop at once for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int works(Class<?> worker) throws Exception {
        // Counts every run tagged with the worker's class name, whatever its state.
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication())
              .getWorkInfosByTag(worker.getName()).get();
        return infos.size();
    }

    @Test
    public void doneRecordsTheTutorialSchedulesIndexingAndTheMainScreenAsksForStorage() throws Exception {
        ActivityController<ViewMediaActivity> main = mainScreenLeftForTutorial();
        TutorialActivity tutorial = tutorialStartedBy(main.get()).get();

        // Found by its visible text, so changing the label breaks this lookup.
        button(tutorial.getWindow().getDecorView(), "Done").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(tutorial.isFinishing());
        // Default true here, so false proves Done wrote the flag.
        assertFalse(prefs.getBoolean(SHOW_TUTORIAL, true));
        // Done also chooses no schedule.
        assertTrue(prefs.getBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", false));
        // Waits until each indexing worker has exactly one run; a second enqueue would make the
        // count 2 and time out.
        Await.until(() -> works(MediaDatabaseAdditionsWorker.class) == 1 && works(MediaDatabaseDeletionsWorker.class) == 1);

        // On return the main screen asks for storage writing, which this test never granted.
        main.restart().resume();
        assertNotNull(shadowOf(main.get()).getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
              shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
        main.pause().stop().destroy();
    }

    @Test
    public void backWhileTheTutorialIsDueClosesTheMainScreenAndTheNextStartShowsItAgain() {
        ActivityController<ViewMediaActivity> main = mainScreenLeftForTutorial();
        TutorialActivity tutorial = tutorialStartedBy(main.get()).get();

        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
        // Back leaves the tutorial due, so the next start must show it again.
        assertTrue(prefs.getBoolean(SHOW_TUTORIAL, true));
        main.restart().resume();
        // The main screen finishes itself on return instead of staying open behind a skipped
        // tutorial.
        assertTrue(main.get().isFinishing());
        assertFalse(prefs.getBoolean(CANCELLED, true));
        main.pause().stop().destroy();

        ActivityController<ViewMediaActivity> again = mainScreenLeftForTutorial();
        // A fresh main screen starts the tutorial again, and that tutorial is not finishing.
        assertFalse(tutorialStartedBy(again.get()).get().isFinishing());
        again.destroy();
    }
}
