/*
 * Switches the media screen between categories picked from the navigation drawer. Each category
 * except databases gets a pager adapter, created on first selection, cached in its own field and
 * set on the shared ViewPager. Databases instead hides the tabs, empties the pager and shows one
 * reused fragment in a frame layout. The sent and received cleaning flags come from the settings
 * preferences and go into each adapter when it is created. After a settings change, the caller
 * checks settingsUnchanged and calls reloadCategory to drop the cached adapters and rebuild the
 * current one.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ui.media.audio.AudioPagerAdapter;
import dev.mark.timelycleaner.ui.media.voicenotes.VoiceNotesPagerAdapter;
import dev.mark.timelycleaner.ui.media.databases.DatabasesFragment;
import dev.mark.timelycleaner.ui.media.documents.DocumentsPagerAdapter;
import dev.mark.timelycleaner.ui.media.gifs.GifsPagerAdapter;
import dev.mark.timelycleaner.ui.media.images.ImagesPagerAdapter;
import dev.mark.timelycleaner.ui.media.videos.VideosPagerAdapter;
import dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity;
import dev.mark.timelycleaner.database.CreatedDatabasesUri;

final class MediaCategoryTabController implements MediaNavigationListener.Callback {

    private final Context context;
    private final FragmentManager fragmentManager;
    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    private final MediaCategoryListener listener;

    /**
     * The two flags below are snapshots of the settings, defaulting to true; an adapter built from
     * them keeps the values it was given.
     */
    private final SharedPreferences preferences;
    private boolean sentCleaningEnabled;
    private boolean receivedCleaningEnabled;

    /**
     * Menu item id of the last selection. It stays 0 until selectCategory first runs, and 0
     * matches no case, since resource ids are never 0.
     */
    private int currentCategory;

    /**
     * Cached per category, so switching back reuses the same adapter; reloadCategory clears them.
     */
    private FragmentStatePagerAdapter imagesAdapter;
    private FragmentStatePagerAdapter videosAdapter;
    private FragmentStatePagerAdapter gifsAdapter;
    private FragmentStatePagerAdapter voiceNotesAdapter;
    private FragmentStatePagerAdapter audioAdapter;
    private FragmentStatePagerAdapter documentsAdapter;

    /**
     * Created on the first databases selection and reused after that; its arguments are reset on
     * each selection.
     */
    private Fragment databaseFragment;

    MediaCategoryTabController(Context context, FragmentManager fragmentManager, TabLayout tabLayout, ViewPager viewPager,
                               MediaCategoryListener listener) {

        this.context = context;
        this.fragmentManager = fragmentManager;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        this.listener = listener;
        this.preferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE);

        this.sentCleaningEnabled = preferences.getBoolean(MediaCategoriesSettingsActivity.sentMediaCleaningEnabledKey,
                true);

        this.receivedCleaningEnabled = preferences.getBoolean(MediaCategoriesSettingsActivity.receivedMediaCleaningEnabledKey,
                true);
    }

    /**
     * Builds the adapter for one drawer item. Databases is not handled here because selectCategory
     * shows a fragment for it.
     */
    private FragmentStatePagerAdapter createCategoryAdapter(int menuItemId) {

        FragmentStatePagerAdapter adapter;

        switch (menuItemId) {

            case R.id.activity_view_media_nav_drawer_menu_item_audio:

                adapter = new AudioPagerAdapter(fragmentManager, context, sentCleaningEnabled, receivedCleaningEnabled);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_documents:

                adapter =
                        new DocumentsPagerAdapter(fragmentManager, context, sentCleaningEnabled, receivedCleaningEnabled);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_gifs:

                adapter =
                        new GifsPagerAdapter(fragmentManager, context, sentCleaningEnabled, receivedCleaningEnabled);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_images:

                adapter =
                        new ImagesPagerAdapter(fragmentManager, context, sentCleaningEnabled, receivedCleaningEnabled);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_videos:

                adapter =
                        new VideosPagerAdapter(fragmentManager, context, sentCleaningEnabled, receivedCleaningEnabled);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_voice_notes:

                // Built without the sent and received flags, unlike the other adapters.
                adapter =
                        new VoiceNotesPagerAdapter(fragmentManager, context);
                break;

            default:
                // Reached for any id outside the six pager categories, including databases.
                throw new IllegalArgumentException("Unknown category MenuItem ID");
        }

        return adapter;
    }

    /**
     * Called only when leaving databases, so databaseFragment has been created by then.
     */
    private void showTabLayout() {

        tabLayout.setVisibility(View.VISIBLE);
        removeFragment(databaseFragment);
    }

    /**
     * Read before currentCategory is updated at the end of selectCategory, so it reports the
     * previous selection.
     */
    private boolean isDatabaseSelected() {

        return currentCategory == R.id.activity_view_media_nav_drawer_menu_item_databases;
    }

    public void selectCategory(int menuItemID) {

        switch (menuItemID) {

            case R.id.activity_view_media_nav_drawer_menu_item_audio:

                // Each pager case follows the same steps. It creates the adapter if missing, and
                // when coming from databases it restores the tabs and removes the database
                // fragment. It then sets the adapter and notifies the listener.
                if (isNull(audioAdapter))
                    audioAdapter = createCategoryAdapter(menuItemID);
                if (isDatabaseSelected()) showTabLayout();
                viewPager.setAdapter(audioAdapter);
                listener.onCategorySelected(menuItemID);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_databases:
                // Clearing the adapter removes the pager's pages before the database fragment
                // takes the frame layout.
                viewPager.setAdapter(null);
                tabLayout.setVisibility(View.GONE);
                Bundle bundle = new Bundle();
                // The fragment reads its content URI from these arguments.
                bundle.putParcelable(DatabasesFragment.mediaContentUriKey, CreatedDatabasesUri.uri);

                if (isNull(databaseFragment))
                    databaseFragment = new DatabasesFragment();
                databaseFragment.setArguments(bundle);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // replace removes whatever fragment is in the frame and adds the database one
                // under a fixed tag.
                ft.replace(R.id.activity_view_media_frame_layout, databaseFragment, "fragment_database_tag");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
                listener.onCategorySelected(menuItemID);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_documents:

                if (isNull(documentsAdapter))
                    documentsAdapter = createCategoryAdapter(menuItemID);
                if (isDatabaseSelected()) showTabLayout();
                viewPager.setAdapter(documentsAdapter);
                listener.onCategorySelected(menuItemID);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_gifs:

                if (isNull(gifsAdapter))
                    gifsAdapter = createCategoryAdapter(menuItemID);
                if (isDatabaseSelected()) showTabLayout();
                viewPager.setAdapter(gifsAdapter);
                listener.onCategorySelected(menuItemID);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_images:

                if (isNull(imagesAdapter))
                    imagesAdapter = createCategoryAdapter(menuItemID);
                if (isDatabaseSelected()) showTabLayout();
                viewPager.setAdapter(imagesAdapter);
                listener.onCategorySelected(menuItemID);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_videos:

                if (isNull(videosAdapter))
                    videosAdapter = createCategoryAdapter(menuItemID);
                if (isDatabaseSelected()) showTabLayout();
                viewPager.setAdapter(videosAdapter);
                listener.onCategorySelected(menuItemID);
                break;

            case R.id.activity_view_media_nav_drawer_menu_item_voice_notes:

                if (isNull(voiceNotesAdapter))
                    voiceNotesAdapter = createCategoryAdapter(menuItemID);
                if (isDatabaseSelected()) showTabLayout();
                viewPager.setAdapter(voiceNotesAdapter);
                listener.onCategorySelected(menuItemID);
                break;

            default:
                throw new IllegalArgumentException("Unknown media category menu item id");
        }

        // Assigned last so the isDatabaseSelected checks above see the category being left.
        currentCategory = menuItemID;
    }

    /**
     * Re-reads both flags and discards every cached adapter, so selectCategory builds a fresh
     * adapter for the current category. Other categories are rebuilt lazily on their next
     * selection. Must follow a first selectCategory, because a currentCategory of 0 falls to the
     * default case and throws.
     */
    void reloadCategory() {

        sentCleaningEnabled = preferences.getBoolean(MediaCategoriesSettingsActivity.sentMediaCleaningEnabledKey,
                true);

        receivedCleaningEnabled = preferences.getBoolean(MediaCategoriesSettingsActivity.receivedMediaCleaningEnabledKey,
                true);

        imagesAdapter = null;
        videosAdapter = null;
        gifsAdapter = null;
        voiceNotesAdapter = null;
        audioAdapter = null;
        documentsAdapter = null;
        selectCategory(currentCategory);
    }

    private void removeFragment(Fragment fragment) {

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(fragment);
        ft.commit();
    }

    /**
     * Compares the stored flags with the snapshots. False means the cached adapters were built
     * with values that no longer match the settings.
     */
    boolean settingsUnchanged() {

        boolean storedSentCleaningEnabled = preferences.getBoolean(MediaCategoriesSettingsActivity.sentMediaCleaningEnabledKey,
                true);

        boolean storedReceivedCleaningEnabled = preferences.getBoolean(MediaCategoriesSettingsActivity.receivedMediaCleaningEnabledKey,
                true);

        return storedSentCleaningEnabled == sentCleaningEnabled && storedReceivedCleaningEnabled == receivedCleaningEnabled;
    }

    private boolean isNull(Object object) {

        return object == null;
    }

    interface MediaCategoryListener {

        void onCategorySelected(int menuItemID);
    }
}
