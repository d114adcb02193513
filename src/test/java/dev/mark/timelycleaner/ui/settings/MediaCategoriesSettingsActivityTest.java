/*
 * Checks, under Robolectric, that the category switches of MediaCategoriesSettingsActivity write
 * their on/off state to the shared preferences the settings screens share, show "Not cleaned" when
 * off, and come back as saved on a newly built activity. It also checks the rules that tie the
 * sent, received and voice-note switches together. Each test builds the activity with setup(),
 * clicks switches with performClick, then reads the stored values through prefs, which opens the
 * same preferences file by name.
 */
package dev.mark.timelycleaner.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.TextView;

import dev.mark.timelycleaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaCategoriesSettingsActivityTest {
    /**
     * Each key is this prefix, which is the activity's full class name and a dot, followed by a
     * name such as "image_cleaning_enabled".
     */
    private static final String KEY = "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.";

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
            "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

    /**
     * setup() takes the activity through create, start and resume, so its views exist and are
     * filled from the preferences before the test touches them.
     */
    private static MediaCategoriesSettingsActivity open() {
        return Robolectric.buildActivity(MediaCategoriesSettingsActivity.class).setup().get();
    }

    private static CompoundButton switchOf(MediaCategoriesSettingsActivity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void categorySwitchesSaveTheirKeysAndComeBackAsSaved() {
        MediaCategoriesSettingsActivity screen = open();
        switchOf(screen, R.id.activity_media_categories_settings_images_switch).performClick();
        switchOf(screen, R.id.activity_media_categories_settings_documents_switch).performClick();
        switchOf(screen, R.id.activity_media_categories_settings_databases_switch).performClick();

        // Each default is the opposite of the expected value, so an assert passes only if the
        // click really wrote the key. One click left images and documents false and databases
        // true.
        assertFalse(prefs.getBoolean(KEY + "image_cleaning_enabled", true));
        assertFalse(prefs.getBoolean(KEY + "documents_cleaning_enabled", true));
        assertTrue(prefs.getBoolean(KEY + "databases_cleaning_enabled", false));
        assertEquals("Not cleaned", ((TextView) screen.findViewById(
                R.id.activity_media_categories_settings_images_switch_secondary_text_text_view)).getText().toString());

        // The second activity has only the preferences to go by, so its switch states show what
        // the first one saved.
        MediaCategoriesSettingsActivity reopened = open();
        assertFalse(switchOf(reopened, R.id.activity_media_categories_settings_images_switch).isChecked());
        assertFalse(switchOf(reopened, R.id.activity_media_categories_settings_documents_switch).isChecked());
        assertTrue(switchOf(reopened, R.id.activity_media_categories_settings_databases_switch).isChecked());
        // Videos was never clicked and still comes back checked.
        assertTrue(switchOf(reopened, R.id.activity_media_categories_settings_videos_switch).isChecked());
        assertEquals("Not cleaned", ((TextView) reopened.findViewById(
                R.id.activity_media_categories_settings_documents_switch_secondary_text_text_view)).getText().toString());
    }

    @Test
    public void turningSentOrReceivedOffKeepsTheOtherOnAndTurnsVoiceNotesOff() {
        MediaCategoriesSettingsActivity screen = open();
        CompoundButton sent = switchOf(screen, R.id.activity_media_categories_settings_sent_media_switch);
        CompoundButton received = switchOf(screen, R.id.activity_media_categories_settings_received_media_switch);
        CompoundButton voiceNotes = switchOf(screen, R.id.activity_media_categories_settings_voice_notes_switch);

        // This click turns received off. That also turns voice notes off, both in the switch and
        // in the preferences, and shows the sub-category warning toast.
        received.performClick();
        assertFalse(prefs.getBoolean(KEY + "received_media_cleaning_enabled", true));
        assertFalse(voiceNotes.isChecked());
        assertFalse(prefs.getBoolean(KEY + "voice_note_cleaning_enabled", true));
        assertEquals(screen.getString(R.string.activity_media_categories_settings_sub_category_warning_text),
                ShadowToast.getTextOfLatestToast());

        // With received already off, turning sent off switches received back on and saves it, so
        // one of the two stays on. Voice notes stay off.
        sent.performClick();
        assertFalse(prefs.getBoolean(KEY + "sent_media_cleaning_enabled", true));
        assertTrue(received.isChecked());
        assertTrue(prefs.getBoolean(KEY + "received_media_cleaning_enabled", false));
        assertFalse(voiceNotes.isChecked());
    }
}
