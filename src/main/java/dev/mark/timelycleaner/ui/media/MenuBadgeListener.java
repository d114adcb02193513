/*
 * Swaps navigation drawer icons between each media category's normal icon and a new-files
 * indicator, driven by seven boolean flags in the app's settings preferences. refreshBadges reads
 * every flag at once, while onSharedPreferenceChanged updates only the item whose flag changed.
 * The item currently selected in MediaNavigationListener never shows the indicator, and items
 * missing from the menu are skipped.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.navigation.NavigationView;

import dev.mark.timelycleaner.R;

final class MenuBadgeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Supplies the selected drawer item id, which suppresses that item's badge.
     */
    private final MediaNavigationListener navState;
    private final Menu menu;
    /**
     * The settings preference file opened in private mode; refreshBadges reads from it, while
     * change events read from the instance passed in.
     */
    private final SharedPreferences preferences;

    MenuBadgeListener(@NonNull Context context,
                      @NonNull MediaNavigationListener navState, @NonNull NavigationView navigationView){

            this.navState = navState;
            this.menu = navigationView.getMenu();
            this.preferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
    }
    /**
     * Reapplies all seven badges; needed after the menu is re-inflated, since fresh items carry
     * their XML icons.
     */
    void refreshBadges(){
            // These key strings repeat those in onSharedPreferenceChanged and must stay identical
            // to them.
            final String IMAGE_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added";
            final String VIDEO_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_video_files_added";
            final String GIF_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_gif_files_added";
            final String AUDIO_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_audio_files_added";
            final String VOICE_NOTE_KEY = "dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added";
            final String DOC_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_document_files_added";
            final String DATABASE_KEY = "dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.new_database_files_added";

            // A missing flag reads as false, so no badge is shown until the flag is written.
            boolean imagePreferenceValue = preferences.getBoolean(IMAGE_KEY, false);
            boolean videoPreferenceValue = preferences.getBoolean(VIDEO_KEY, false);
            boolean gifPreferenceValue = preferences.getBoolean(GIF_KEY, false);
            boolean audioPreferenceValue = preferences.getBoolean(AUDIO_KEY, false);
            boolean voiceNotePreferenceValue = preferences.getBoolean(VOICE_NOTE_KEY, false);
            boolean documentsPreferenceValue = preferences.getBoolean(DOC_KEY, false);
            boolean databasePreferenceValue = preferences.getBoolean(DATABASE_KEY, false);

            updateBadge(imagePreferenceValue, R.id.activity_view_media_nav_drawer_menu_item_images, R.drawable.ic_nav_images);
            updateBadge(videoPreferenceValue, R.id.activity_view_media_nav_drawer_menu_item_videos, R.drawable.ic_nav_videos);
            updateBadge(gifPreferenceValue, R.id.activity_view_media_nav_drawer_menu_item_gifs, R.drawable.ic_nav_gifs);
            updateBadge(audioPreferenceValue, R.id.activity_view_media_nav_drawer_menu_item_audio, R.drawable.ic_nav_audio);
            updateBadge(voiceNotePreferenceValue, R.id.activity_view_media_nav_drawer_menu_item_voice_notes, R.drawable.ic_nav_voice_notes);
            updateBadge(documentsPreferenceValue, R.id.activity_view_media_nav_drawer_menu_item_documents, R.drawable.ic_nav_documents);
            updateBadge(databasePreferenceValue, R.id.activity_view_media_nav_drawer_menu_item_databases, R.drawable.ic_database_black_24dp);
    }

    /**
     * Matches the changed key against the seven flag keys; any other key leaves the menu
     * unchanged.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        final String IMAGE_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added";
        final String VIDEO_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_video_files_added";
        final String GIF_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_gif_files_added";
        final String AUDIO_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_audio_files_added";
        final String VOICE_NOTE_KEY = "dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added";
        final String DOC_KEY = "dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_document_files_added";
        final String DATABASE_KEY = "dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.new_database_files_added";

            // Each key matches at most one branch, so the order of the checks does not matter.
            if(keysEqual(key, IMAGE_KEY)){
                // Reads from the preferences object that raised the event.
                boolean value = preferences.getBoolean(key, false);
                updateBadge(value, R.id.activity_view_media_nav_drawer_menu_item_images, R.drawable.ic_nav_images);
            }
            else if(keysEqual(key, VIDEO_KEY)){
                boolean value = preferences.getBoolean(key, false);
                updateBadge(value, R.id.activity_view_media_nav_drawer_menu_item_videos, R.drawable.ic_nav_videos);
            }
            else if(keysEqual(key, GIF_KEY)){
                boolean value = preferences.getBoolean(key, false);
                updateBadge(value, R.id.activity_view_media_nav_drawer_menu_item_gifs, R.drawable.ic_nav_gifs);
            }
            else if(keysEqual(key, AUDIO_KEY)){
                boolean value = preferences.getBoolean(key, false);
                updateBadge(value, R.id.activity_view_media_nav_drawer_menu_item_audio, R.drawable.ic_nav_audio);
            }
            else if(keysEqual(key, VOICE_NOTE_KEY)){
                boolean value = preferences.getBoolean(key, false);
                updateBadge(value, R.id.activity_view_media_nav_drawer_menu_item_voice_notes, R.drawable.ic_nav_voice_notes);
            }
            else if(keysEqual(key, DOC_KEY)){
                boolean value = preferences.getBoolean(key, false);
                updateBadge(value, R.id.activity_view_media_nav_drawer_menu_item_documents, R.drawable.ic_nav_documents);
            }
            else if(keysEqual(key, DATABASE_KEY)){
                boolean value = preferences.getBoolean(key, false);
                updateBadge(value, R.id.activity_view_media_nav_drawer_menu_item_databases, R.drawable.ic_database_black_24dp);
            }
    }
    private boolean keysEqual(@NonNull String key1, @NonNull String key2){
        return key1.equals(key2);
    }
    /**
     * Shows the indicator only when the flag is true and the item is not selected; any other
     * combination restores the normal icon. E.g. a true images flag while images is selected gives
     * the plain images icon, and the badge appears only once another item is selected and this
     * runs again.
     */
    private void updateBadge(boolean value, int itemId, int iconResId){

        int selectedItemId = navState.getSelectedItemId();
        boolean badge;

        if(selectedItemId == itemId)
            badge = false;
        else
            badge = true;

        if(value && badge)
            markNew(itemId);
        else
            setItemIcon(itemId, iconResId);
    }
    private void markNew(int itemId){
        // One shared indicator icon is used for every category.
        final int newFilesIndicator = R.drawable.ic_new_releases_black_24;
        MenuItem item = menu.findItem(itemId);

        // Null when the item was removed from the menu, e.g. for a disabled category.
        if(item != null)
            item.setIcon(newFilesIndicator);
    }
    /**
     * Restores the category's own icon, which also clears the indicator.
     */
    private void setItemIcon(int itemId, int iconResId){
        MenuItem item = menu.findItem(itemId);

        if(item != null)
            item.setIcon(iconResId);
    }
}
