/*
 * Keeps the media drawer menu in line with the per-category enable settings and keeps a valid page
 * selected. update() rebuilds the menu from XML when an enabled category's item is missing,
 * removes the items of disabled categories, and, if the selected item is gone, selects the first
 * remaining item or detaches the pager's adapter when none remain. It relies on
 * MediaNavigationListener for the selected id and on MenuBadgeListener to reapply badges after a
 * rebuild.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import dev.mark.timelycleaner.R;

final class NavDrawerMenuUpdater {
    /**
     * Settings preferences holding the seven category enable flags.
     */
    private final SharedPreferences preferences;
    private final NavigationView navigationView;
    private final ViewPager viewPager;
    /**
     * Source of the selected item id and the handler called when update must move the selection.
     */
    private final MediaNavigationListener navState;
    private final MenuBadgeListener badgeListener;

    NavDrawerMenuUpdater(@NonNull NavigationView navigationView, @NonNull MenuBadgeListener listener,
                         @NonNull SharedPreferences preferences, @NonNull ViewPager viewPager,
                         @NonNull MediaNavigationListener navState){
            this.navigationView = navigationView;
            this.badgeListener = listener;
            this.preferences = preferences;
            this.viewPager = viewPager;
            this.navState = navState;
    }
    /**
     * Edits the menu and the pager, so it must run on the thread that owns these views.
     */
    void update(){
        Menu menu = navigationView.getMenu();
        // Read before the menu changes, so it still names the shown page even if that item is
        // about to be removed.
        int selectedItemId = navState.getSelectedItemId();
        if(isMenuPresent(menu)){

            // Items can only be removed from a Menu, so restoring one needs a clear and a fresh
            // inflate. Badges and the checked item are re-applied because the inflated items
            // carry their XML state.
            if(shouldRebuild(menu)){
                menu.clear();
                navigationView.inflateMenu(R.menu.activity_view_media_nav_drawer_menu);
                badgeListener.refreshBadges();
                navigationView.setCheckedItem(selectedItemId);
            }
            // Only removal happens here; re-adding a re-enabled category relies on the rebuild
            // above. Databases default to disabled, every other category to enabled.
            setItemVisible(menu, getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.image_cleaning_enabled", true), R.id.activity_view_media_nav_drawer_menu_item_images);
            setItemVisible(menu, getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.video_cleaning_enabled", true), R.id.activity_view_media_nav_drawer_menu_item_videos);
            setItemVisible(menu, getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.audio_cleaning_enabled", true), R.id.activity_view_media_nav_drawer_menu_item_audio);
            setItemVisible(menu, getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.gif_cleaning_enabled", true), R.id.activity_view_media_nav_drawer_menu_item_gifs);
            setItemVisible(menu, getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled", true), R.id.activity_view_media_nav_drawer_menu_item_voice_notes);
            setItemVisible(menu, getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.documents_cleaning_enabled", true), R.id.activity_view_media_nav_drawer_menu_item_documents);
            setItemVisible(menu, getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.databases_cleaning_enabled", false), R.id.activity_view_media_nav_drawer_menu_item_databases);

            // E.g. with videos selected and video cleaning just turned off, the videos item is
            // gone, so the first remaining item is selected through navState and checked.
            if(!hasItem(menu, selectedItemId)){
                if(!isEmpty(menu)){
                    MenuItem item = menu.getItem(0);
                    navState.onNavigationItemSelected(item);
                    item.setChecked(true);
                    
                }
                else{
                    // No category left: the pager loses its adapter, so no page is shown.
                    viewPager.setAdapter(null);
                }
            }
        }
    }
    /**
     * True at the first item that is missing while its category is enabled; the else-if chain
     * stops there because one hit is enough to rebuild. The defaults here must match those in
     * update, or an item removed there could count as missing and enabled and force a rebuild on
     * every call.
     */
    private boolean shouldRebuild(Menu menu){
        boolean changed = false;

        MenuItem imageItem = menu.findItem(R.id.activity_view_media_nav_drawer_menu_item_images);
        MenuItem videoItem = menu.findItem(R.id.activity_view_media_nav_drawer_menu_item_videos);
        MenuItem audioItem = menu.findItem(R.id.activity_view_media_nav_drawer_menu_item_audio);
        MenuItem gifItem = menu.findItem(R.id.activity_view_media_nav_drawer_menu_item_gifs);
        MenuItem voiceItem = menu.findItem(R.id.activity_view_media_nav_drawer_menu_item_voice_notes);
        MenuItem documentsItem = menu.findItem(R.id.activity_view_media_nav_drawer_menu_item_documents);
        MenuItem databaseItem = menu.findItem((R.id.activity_view_media_nav_drawer_menu_item_databases));

        if((imageItem == null) && (getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.image_cleaning_enabled", true)))
            changed = true;
        else if((videoItem == null) && (getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.video_cleaning_enabled", true)))
            changed = true;
        else if((audioItem == null) && (getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.audio_cleaning_enabled", true)))
            changed = true;
        else if((gifItem == null) && (getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.gif_cleaning_enabled", true)))
            changed = true;
        else if((voiceItem == null) && (getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled", true)))
            changed = true;
        else if((documentsItem == null) && (getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.documents_cleaning_enabled", true)))
            changed = true;
        else if((databaseItem == null) && (getPrefBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.databases_cleaning_enabled", false)))
            changed = true;
        return changed;
    }
    private boolean getPrefBoolean(@NonNull String key, boolean defValue){
        return preferences.getBoolean(key, defValue);
    }
    /**
     * Never adds an item back; a true value leaves the menu as it is.
     */
    private void setItemVisible(Menu menu, boolean mustBeVisible, int itemId){
        if(!mustBeVisible){
            menu.removeItem(itemId);
        }
    }
    /**
     * Counts the items currently in the drawer menu, after any removals.
     */
    int getItemCount(){
        return navigationView.getMenu().size();
    }
    private boolean hasItem(Menu menu, int itemId){
        return menu.findItem(itemId) != null;
    }
    private boolean isEmpty(Menu menu){
        return menu.size() == 0;
    }
    /**
     * When getMenu returns null, update changes nothing.
     */
    private boolean isMenuPresent(Menu menu){
        return menu != null;
    }
}
