/*
 * Lets the user turn media categories on or off for cleaning, and saves each switch's state as a
 * boolean in a private SharedPreferences file. onCreate looks up the views and attaches a
 * CategorySwitchListener to each plain category switch and a SubCategorySwitchListener to the sent
 * and received switches. Only after that does it set every switch from its stored value, so
 * restoring runs through the same listeners as a user tap. The two sub-category listeners point at
 * each other's switch and key, and they share one array of dependent switches that is cleared when
 * either one is turned off.
 */
package dev.mark.timelycleaner.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import dev.mark.timelycleaner.R;

public class MediaCategoriesSettingsActivity extends AppCompatActivity {

    /**
     * Preference keys for the sent and received switches. Each sub-category listener uses one of
     * them as its own key and the other as the key it forces back to true.
     */
    public static String sentMediaCleaningEnabledKey = "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.sent_media_cleaning_enabled";
    public static String receivedMediaCleaningEnabledKey = "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.received_media_cleaning_enabled";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_categories_settings);

        Toolbar toolbar = findViewById(R.id.activity_media_categories_settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // All listeners get this same instance, so every switch reads and writes the same
        // preference file.
        SharedPreferences sharedPreference = getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

        TextView imageSwitchSecondaryTextTextView = findViewById(R.id.activity_media_categories_settings_images_switch_secondary_text_text_view);
        TextView videoSwitchSecondaryTextTextView = findViewById(R.id.activity_media_categories_settings_videos_switch_secondary_text_text_view);
        TextView gifSwitchSecondaryTextTextView = findViewById(R.id.activity_media_categories_settings_gifs_switch_secondary_text_text_view);
        TextView audioSwitchSecondaryTextTextView = findViewById(R.id.activity_media_categories_settings_audio_switch_secondary_text_text_view);
        TextView voiceNotesSwitchSecondaryTextTextView = findViewById(R.id.activity_media_categories_settings_voice_notes_switch_secondary_text_text_view);
        TextView documentsSwitchSecondaryTextTextView = findViewById(R.id.activity_media_categories_settings_documents_switch_secondary_text_text_view);
        TextView databasesSwitchSecondaryTextTextView = findViewById(R.id.activity_media_categories_settings_databases_switch_secondary_text_text_view);
        TextView sentMediaSwitchSecondaryTextTextView = findViewById(R.id.activity_media_categories_settings_sent_media_switch_secondary_text_text_view);
        TextView receivedMediaSwitchSecondaryTextTextView = findViewById(R.id.activity_media_categories_settings_received_media_switch_secondary_text_text_view);

        // One pair of status strings is shared by every listener; only the text view each listener
        // updates differs.
        String checkedText = getString(R.string.activity_media_categories_settings_switch_checked_secondary_text);
        String uncheckedText = getString(R.string.activity_media_categories_settings_switch_unchecked_secondary_text);

        // Each listener is bound to a key string that is repeated in the matching getBoolean call
        // below. Renaming a key in only one place would save and restore different entries.
        CategorySwitchListener imageSwitchListener = new CategorySwitchListener(sharedPreference,
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.image_cleaning_enabled",
                imageSwitchSecondaryTextTextView,
                checkedText,
                uncheckedText);
        CategorySwitchListener videoSwitchListener = new CategorySwitchListener(sharedPreference,
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.video_cleaning_enabled",
                videoSwitchSecondaryTextTextView,
                checkedText,
                uncheckedText);
        CategorySwitchListener audioSwitchListener = new CategorySwitchListener(sharedPreference,
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.audio_cleaning_enabled",
                audioSwitchSecondaryTextTextView,
                checkedText,
                uncheckedText);
        CategorySwitchListener gifSwitchListener = new CategorySwitchListener(sharedPreference,
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.gif_cleaning_enabled",
                gifSwitchSecondaryTextTextView,
                checkedText,
                uncheckedText);
        CategorySwitchListener voiceNotesSwitchListener = new CategorySwitchListener(sharedPreference,
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled",
                voiceNotesSwitchSecondaryTextTextView,
                checkedText,
                uncheckedText);
        CategorySwitchListener documentsSwitchListener = new CategorySwitchListener(sharedPreference,
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.documents_cleaning_enabled",
                documentsSwitchSecondaryTextTextView,
                checkedText,
                uncheckedText);
        CategorySwitchListener databasesSwitchListener = new CategorySwitchListener(sharedPreference,
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.databases_cleaning_enabled",
                databasesSwitchSecondaryTextTextView,
                checkedText,
                uncheckedText);

        SwitchCompat imagesSwitch = findViewById(R.id.activity_media_categories_settings_images_switch);
        imagesSwitch.setOnCheckedChangeListener(imageSwitchListener);
        SwitchCompat videosSwitch = findViewById(R.id.activity_media_categories_settings_videos_switch);
        videosSwitch.setOnCheckedChangeListener(videoSwitchListener);
        SwitchCompat audioSwitch = findViewById(R.id.activity_media_categories_settings_audio_switch);
        audioSwitch.setOnCheckedChangeListener(audioSwitchListener);
        SwitchCompat gifSwitch = findViewById(R.id.activity_media_categories_settings_gifs_switch);
        gifSwitch.setOnCheckedChangeListener(gifSwitchListener);
        SwitchCompat voiceNotesSwitch = findViewById(R.id.activity_media_categories_settings_voice_notes_switch);
        voiceNotesSwitch.setOnCheckedChangeListener(voiceNotesSwitchListener);
        SwitchCompat documentsSwitch = findViewById(R.id.activity_media_categories_settings_documents_switch);
        documentsSwitch.setOnCheckedChangeListener(documentsSwitchListener);
        SwitchCompat databasesSwitch = findViewById(R.id.activity_media_categories_settings_databases_switch);
        databasesSwitch.setOnCheckedChangeListener(databasesSwitchListener);

        SwitchCompat sentMediaSwitch = findViewById(R.id.activity_media_categories_settings_sent_media_switch);
        SwitchCompat receivedMediaSwitch = findViewById(R.id.activity_media_categories_settings_received_media_switch);

        // Holds only the voice notes switch, and both sub-category listeners share it. Turning off
        // either sent or received media also switches voice notes off, and that switch's own
        // listener saves false.
        SwitchCompat[] subSwitches = {voiceNotesSwitch};

        // The sent listener is given the received key and switch as its "other" pair, and the
        // received listener below gets the reverse. Turning either one off turns the other one on.
        SubCategorySwitchListener sentMediaSwitchListener = new SubCategorySwitchListener(this, sharedPreference,
                checkedText,
                uncheckedText,
                sentMediaSwitchSecondaryTextTextView,
                sentMediaCleaningEnabledKey,
                receivedMediaCleaningEnabledKey,
                receivedMediaSwitch,
                subSwitches);
        SubCategorySwitchListener receivedMediaSwitchListener = new SubCategorySwitchListener(this, sharedPreference,
                checkedText,
                uncheckedText,
                receivedMediaSwitchSecondaryTextTextView,
                receivedMediaCleaningEnabledKey,
                sentMediaCleaningEnabledKey,
                sentMediaSwitch,
                subSwitches);

        sentMediaSwitch.setOnCheckedChangeListener(sentMediaSwitchListener);
        receivedMediaSwitch.setOnCheckedChangeListener(receivedMediaSwitchListener);


        // Listeners are already attached, so a stored value that differs from the switch's current
        // state runs the listener, which updates the status text and writes the value back. A
        // value equal to the current state does not call the listener, and the text stays as the
        // layout set it. Every category defaults to enabled except databases.
        imagesSwitch.setChecked(sharedPreference.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.image_cleaning_enabled", true));
        videosSwitch.setChecked(sharedPreference.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.video_cleaning_enabled", true));
        audioSwitch.setChecked(sharedPreference.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.audio_cleaning_enabled", true));
        gifSwitch.setChecked(sharedPreference.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.gif_cleaning_enabled", true));
        voiceNotesSwitch.setChecked(sharedPreference.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled", true));
        documentsSwitch.setChecked(sharedPreference.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.documents_cleaning_enabled", true));
        databasesSwitch.setChecked(sharedPreference.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.databases_cleaning_enabled", false));
        // Sent is restored before received. If the stored sent value is false and the switch was
        // on, its listener turns received on, shows the warning toast and unchecks voice notes
        // before the received value is restored.
        sentMediaSwitch.setChecked(sharedPreference.getBoolean(sentMediaCleaningEnabledKey, true));
        receivedMediaSwitch.setChecked(sharedPreference.getBoolean(receivedMediaCleaningEnabledKey, true));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the activity for any menu item, not just the up arrow, and then still lets the
        // superclass handle the item.
        finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps one plain category switch in sync with its status text and its boolean preference. The
     * checked state is saved unchanged under the given key.
     */
    private class CategorySwitchListener implements CompoundButton.OnCheckedChangeListener
    {
        private final SharedPreferences preferences;
        private final String preferenceKey;
        private final TextView secondaryTextView;
        private final String checkedText;
        private final String uncheckedText;

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            if(isChecked)
                secondaryTextView.setText(checkedText);
            else
                secondaryTextView.setText(uncheckedText);

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a failed write is not reported here.
            preferences.edit().putBoolean(preferenceKey, isChecked).apply();
        }

        private CategorySwitchListener(final SharedPreferences preferences, final String preferenceKey, final TextView secondaryTextView, final String checkedText, final String uncheckedText)
        {
            this.preferences = preferences;
            this.preferenceKey = preferenceKey;
            this.secondaryTextView = secondaryTextView;
            this.checkedText = checkedText;
            this.uncheckedText = uncheckedText;
        }
    }

    // Turning one sub-category off turns the other one back on, so at least one stays enabled.
    private class SubCategorySwitchListener implements CompoundButton.OnCheckedChangeListener
    {
        private final SharedPreferences preferences;
        private final String prefKey;
        /**
         * The paired sub-category's key and switch. This listener changes them only when its own
         * switch is turned off.
         */
        private final String otherKey;
        private final SwitchCompat otherSwitch;
        private final TextView secondaryTextView;
        private final String checkedText;
        private final String uncheckedText;
        private final String warningText;
        private final Context context;
        private final SwitchCompat[] subSwitches;

        /**
         * setChecked(false) runs each switch's own listener only if that switch was on. That
         * listener is what saves the false value, so this method writes nothing itself.
         */
        private void uncheckAll()
        {
            for(SwitchCompat switchCompat : subSwitches)
                switchCompat.setChecked(false);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            // A single editor collects this listener's changes and commits them together at the
            // end. Any writes made by other listeners fired in between go through their own
            // editors.
            SharedPreferences.Editor editor = preferences.edit();
            if(isChecked)
                secondaryTextView.setText(checkedText);
            else
            {
                secondaryTextView.setText(uncheckedText);

                // setChecked(true) calls the other listener only if that switch was off. The
                // putBoolean that follows stores true for the other key in both cases.
                otherSwitch.setChecked(true);
                editor.putBoolean(otherKey, true);

                // The toast is shown on every turn-off, including when the other switch was
                // already on and nothing else changed.
                Toast.makeText(context.getApplicationContext(), warningText, Toast.LENGTH_LONG).show();

                uncheckAll();
            }

            // Stores this switch's own state in the same apply as the forced otherKey value. For
            // example, turning sent off writes sent false and received true in one commit.
            editor.putBoolean(prefKey, isChecked).apply();
        }

        private SubCategorySwitchListener(final Context context, final SharedPreferences preferences, final String checkedText, final String uncheckedText, final TextView secondaryTextView, final String prefKey, final String otherKey, final SwitchCompat otherSwitch, final SwitchCompat[] subSwitches)
        {
            this.context = context;
            // The warning text is resolved once from the activity context when the listener is
            // built, not on each toggle.
            this.warningText = context.getString(R.string.activity_media_categories_settings_sub_category_warning_text);
            this.preferences = preferences;
            this.checkedText = checkedText;
            this.uncheckedText = uncheckedText;
            this.secondaryTextView = secondaryTextView;
            this.prefKey = prefKey;
            this.otherKey = otherKey;
            this.otherSwitch = otherSwitch;
            this.subSwitches = subSwitches;
        }
    }

}
