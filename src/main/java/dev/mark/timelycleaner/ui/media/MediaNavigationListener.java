/*
 * Handles taps on the media navigation drawer. Each of the seven known items forwards its id to
 * the callback, closes the drawers, records the id as current, sets the item's icon and writes
 * false to that category's "new files added" flag in the settings preferences. Tapping the current
 * item again does nothing and returns false, and an id with no case throws. Because selectedItemId
 * starts at 0 and resource ids are never 0, the first tap on any known item always goes through.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import dev.mark.timelycleaner.R;

class MediaNavigationListener implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Starts at 0 and changes only after a known item is handled.
     */
    private int selectedItemId;

    private final Callback callback;

    private final DrawerLayout drawerLayout;

    private final SharedPreferences preferences;

    MediaNavigationListener(final Context context, final DrawerLayout drawerLayout, final Callback callback)
    {
        // The same preferences file the media fragment reads its time limit from.
        preferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        this.drawerLayout = drawerLayout;
        this.callback = callback;
    }

    private boolean isCurrentItem(final int itemId)
    {
        return itemId == selectedItemId;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem menuItem)
    {
        final int itemId = menuItem.getItemId();

        // Returning false also tells NavigationView not to show the item as selected.
        if (isCurrentItem(itemId)) return false;

        switch (itemId)
        {
            case R.id.activity_view_media_nav_drawer_menu_item_documents:
            {
                // The callback runs before selectedItemId changes, so during the call
                // getSelectedItemId still returns the previous category.
                callback.selectCategory(itemId);
                drawerLayout.closeDrawers();
                selectedItemId = itemId;
                menuItem.setIcon(R.drawable.ic_nav_documents);

                // apply() writes the flag asynchronously; nothing here waits for it.
                preferences.edit().putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_document_files_added", false).apply();

                return true;
            }
            case R.id.activity_view_media_nav_drawer_menu_item_images:
            {
                callback.selectCategory(itemId);
                drawerLayout.closeDrawers();
                selectedItemId = itemId;
                menuItem.setIcon(R.drawable.ic_nav_images);

                preferences.edit().putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_image_files_added", false).apply();

                return true;
            }
            case R.id.activity_view_media_nav_drawer_menu_item_audio:
            {
                callback.selectCategory(itemId);
                drawerLayout.closeDrawers();
                selectedItemId = itemId;
                menuItem.setIcon(R.drawable.ic_nav_audio);

                preferences.edit().putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_audio_files_added", false).apply();

                return true;
            }
            case R.id.activity_view_media_nav_drawer_menu_item_videos:
            {
                callback.selectCategory(itemId);
                drawerLayout.closeDrawers();
                selectedItemId = itemId;
                menuItem.setIcon(R.drawable.ic_nav_videos);

                preferences.edit().putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_video_files_added", false).apply();

                return true;
            }
            case R.id.activity_view_media_nav_drawer_menu_item_databases:
            {
                callback.selectCategory(itemId);
                drawerLayout.closeDrawers();
                selectedItemId = itemId;
                menuItem.setIcon(R.drawable.ic_database_black_24dp);

                preferences.edit().putBoolean("dev.mark.timelycleaner.monitoring.DatabaseScanningRunnable.new_database_files_added", false).apply();

                return true;
            }
            case R.id.activity_view_media_nav_drawer_menu_item_voice_notes:
            {
                callback.selectCategory(itemId);
                drawerLayout.closeDrawers();
                selectedItemId = itemId;
                menuItem.setIcon(R.drawable.ic_nav_voice_notes);

                preferences.edit().putBoolean("dev.mark.timelycleaner.monitoring.VoiceNoteScanningRunnable.new_voice_note_files_added", false).apply();

                return true;
            }
            case R.id.activity_view_media_nav_drawer_menu_item_gifs:
            {
                callback.selectCategory(itemId);
                drawerLayout.closeDrawers();
                selectedItemId = itemId;
                menuItem.setIcon(R.drawable.ic_nav_gifs);

                preferences.edit().putBoolean("dev.mark.timelycleaner.monitoring.MediaScanningRunnable.new_gif_files_added", false).apply();

                return true;
            }
            default:
            {
                // Any menu item added to the drawer needs its own case, or tapping it throws here.
                throw new IllegalArgumentException("Unknown NavigationView menu item id");
            }
        }
    }

    /**
     * Returns 0 until a known item has been handled.
     */
    int getSelectedItemId()
    {
        return selectedItemId;
    }

    boolean isSelectedItem(final int itemId)
    {
        return selectedItemId == itemId;
    }

    /**
     * Implemented by whatever switches the shown category; it receives the raw menu item id.
     */
    interface Callback
    {
        void selectCategory(int menuItemId);
    }
}
