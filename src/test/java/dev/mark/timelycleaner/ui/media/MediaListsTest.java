/*
 * Checks that the media screen, once started over files made in the storage folders of three app
 * variants, sorts each category's files into the right pager tabs. It also checks that files
 * modified after the cutoff are left out. Each test follows the MediaScreen order: make files and
 * set preferences, then start(), then switch categories through the drawer and poll each tab. The
 * databases category shows a single fragment list instead of tabs. That list is checked
 * separately, together with its removal when a tabbed category comes back.
 */
package dev.mark.timelycleaner.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.TextView;

import dev.mark.timelycleaner.Await;
import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.Records;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The scan at start indexes the media folders of the three apps into each category's tabs. */
@RunWith(RobolectricTestRunner.class)
public class MediaListsTest extends MediaScreen {

    @Test
    public void eachCategoryListsItsScannedFilesUpToTheCutoffInItsTabs() throws Exception {
        // Each old() file is dated about a day before the cutoff, one second apart. Files under a
        // Sent subfolder are expected in tab 0, whether they sit in the top-level folders or under
        // Android/Media.
        old("WhatsApp/Media/WhatsApp Images/Sent", "s1.jpg");
        old("GBWhatsApp/Media/GBWhatsApp Images/Sent", "s2.webp");
        old("WhatsApp Business/Media/WhatsApp Business Images", "r1.jpg");
        old("Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Images/Private", "r2.png");
        // Modified an hour after the cutoff, so it must appear in no tab; tab 1 expects only
        // r1.jpg and r2.png even though late.jpg sits in the same folder.
        file("WhatsApp/Media/WhatsApp Images", "late.jpg", cutoff + 3_600_000L);
        File kept = old("WhatsApp/Media/WhatsApp Images", "kept.jpg");
        // Recording kept.jpg as kept moves it to tab 2 rather than tab 1, although its folder is
        // the one received images come from.
        keep(kept);
        old("Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Video/Sent", "v1.mp4");
        old("WhatsApp/Media/WhatsApp Video", "v2.3gp");
        old("WhatsApp/Media/WhatsApp Animated Gifs/Sent", "g1.gif");
        old("Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Animated Gifs", "g2.mp4");
        old("WhatsApp/Media/WhatsApp Audio/Sent", "a1.mp3");
        old("GBWhatsApp/Media/GBWhatsApp Audio", "a2.m4a");
        old("WhatsApp/Media/WhatsApp Documents/Sent", "d1.pdf");
        old("Android/Media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Documents", "d2.docx");
        old("WhatsApp/Media/WhatsApp Voice Notes/202101", "n1.opus");
        old("Android/Media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes/202102", "n2.opus");
        // Of the three backups, only the two numbered ones are expected in the databases list;
        // msgstore.db.crypt14 must stay out.
        old("WhatsApp/Databases", "msgstore-1.db.crypt14");
        old("WhatsApp/Databases", "msgstore-2.db.crypt14");
        old("WhatsApp/Databases", "msgstore.db.crypt14");
        // The databases category is only listed when this flag is on. The key is written out in
        // full, so renaming it in the settings screen would silently drop the databases checks.
        preferences.edit().putBoolean(
                "dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.databases_cleaning_enabled",
                true).commit();

        start();

        assertTabShows(0, "s1.jpg s2.webp");
        assertTabShows(1, "r1.jpg r2.png");
        assertTabShows(2, "kept.jpg");
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_videos);
        assertTabShows(0, "v1.mp4");
        assertTabShows(1, "v2.3gp");
        // Saved videos tab is empty because only the images file was recorded as kept.
        assertTabShows(2, "");
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_gifs);
        assertTabShows(0, "g1.gif");
        assertTabShows(1, "g2.mp4");
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_audio);
        assertTabShows(0, "a1.mp3");
        assertTabShows(1, "a2.m4a");
        assertTabShows(2, "");
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_documents);
        assertTabShows(0, "d1.pdf");
        assertTabShows(1, "d2.docx");
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_voice_notes);
        // Voice notes have two tabs, not three. Both notes sit in dated subfolders with no Sent
        // folder, yet both land in tab 0.
        assertEquals(2, pager.getAdapter().getCount());
        assertTabShows(0, "n1.opus n2.opus");
        assertTabShows(1, "");
        // The newest backup is never listed.
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_databases);
        // The databases list is not a pager tab, so it is polled directly instead of through
        // assertTabShows.
        Await.until(() -> shown(databases()).equals("msgstore-1.db.crypt14 msgstore-2.db.crypt14"));
        // Back to a tabbed category, the databases list gives way to the tabs.
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_images);
        // Finding no fragment under this tag confirms the databases list was removed, not just
        // hidden behind the pager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_database_tag"));
        assertTabShows(0, "s1.jpg s2.webp");
    }

    /**
     * Expects the databases fragment to be attached; findFragmentByTag returns null otherwise, and
     * the getView call would then throw.
     */
    private AbsListView databases() {
        return list(activity.getSupportFragmentManager().findFragmentByTag("fragment_database_tag").getView());
    }

    @Test
    public void withSentMediaSwitchedOffOnlyReceivedAndSavedTabsAreShown() throws Exception {
        // Written before start() so the activity sees the switch off while it builds its tabs.
        preferences.edit().putBoolean(MediaCategoriesSettingsActivity.sentMediaCleaningEnabledKey, false).commit();
        old("WhatsApp/Media/WhatsApp Images/Sent", "s1.jpg");
        old("WhatsApp/Media/WhatsApp Images", "r1.jpg");
        old("WhatsApp/Media/WhatsApp Images/Private", "r2.jpg");

        start();

        // With sent media off, the pager drops the Sent page, so Received becomes page 0 and the
        // saved tab becomes page 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Received", pager.getAdapter().getPageTitle(0));
        // r2.jpg in the Private subfolder counts as received, alongside r1.jpg from the folder
        // root.
        assertTabShows(0, "r1.jpg r2.jpg");
        assertTabShows(1, "");
        // The empty saved tab must show the list's empty view with this text, not just zero rows.
        assertEquals("There are no files here", ((TextView) tab(1).getEmptyView()).getText().toString());
        // The scan must not record the sent image at all, not merely hide it from the tabs.
        assertTrue(Records.paths(SentImagesUris.uri).isEmpty());
    }
}
