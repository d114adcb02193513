/*
 * Opens the settings preference file once at construction and reports whether the tutorial was
 * completed by negating its show flag.
 */
package dev.mark.timelycleaner.utilities.media;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads cleaning related flags from the settings preference file.
 */
public final class CleaningPreferences {

    private final SharedPreferences preferences;

    public CleaningPreferences(Context context) {
        this.preferences = context.getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    }

    /**
     * The tutorial sets show_tutorial to false when Done is pressed. A key that was never written
     * defaults to true, so this is then false.
     */
    public boolean hasTutorialBeenViewed() {
        // E.g. a stored false gives true; a stored true, or no value, gives false.
        return !preferences.getBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", true);
    }
}
