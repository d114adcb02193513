/*
 * Checks that each of the three launch buttons of SettingsActivity shows non-blank text and, when
 * clicked, starts the settings screen paired with it.
 */
package dev.mark.timelycleaner.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import dev.mark.timelycleaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void eachButtonShowsAWordAndOpensItsScreen() {
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The two arrays are paired by index: a click on buttons[i] must start screens[i].
        int[] buttons = {R.id.activity_settings_launch_cleaning_schedule_settings_activity,
                R.id.activity_settings_launch_media_category_settings_activity,
                R.id.activity_settings_launch_move_kept_files_settings_activity};
        Class<?>[] screens = {CleaningScheduleSettingsActivity.class,
                MediaCategoriesSettingsActivity.class, MoveFilesSettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Button button = hub.findViewById(buttons[i]);
            assertFalse(button.getText().toString().trim().isEmpty());
            button.performClick();
            // getNextStartedActivity takes the intent off the queue of started activities, so each
            // pass sees only the one its own click started.
            assertEquals(screens[i].getName(),
                    shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
