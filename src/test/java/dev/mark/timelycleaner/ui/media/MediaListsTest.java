package dev.mark.timelycleaner.ui.media;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.AbsListView;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.database.SentImagesUris;
import dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity;
import dev.mark.timelycleaner.utilities.GbWhatsAppPaths;
import dev.mark.timelycleaner.utilities.WhatsAppBusinessLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppBusinessMediaPaths;
import dev.mark.timelycleaner.utilities.WhatsAppLegacyPaths;
import dev.mark.timelycleaner.utilities.WhatsAppScopedPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Jobs 3 and 4: the scan at start fills each category's tabs. */
@RunWith(RobolectricTestRunner.class)
public class MediaListsTest extends MediaScreen {

    @Test
    public void eachCategoryListsItsScannedFilesUpToTheCutoffInItsTabs() throws Exception {
        old(WhatsAppLegacyPaths.imagesSentDir, "s1.jpg");
        old(GbWhatsAppPaths.imagesSentDir, "s2.webp");
        old(WhatsAppBusinessLegacyPaths.imagesPath, "r1.jpg");
        old(WhatsAppScopedPaths.imagesPrivateDir, "r2.png");
        old(WhatsAppLegacyPaths.imagesDir, "notes.txt");
        file(WhatsAppLegacyPaths.imagesDir, "late.jpg", cutoff + 3_600_000L);
        File kept = old(WhatsAppLegacyPaths.imagesDir, "kept.jpg");
        keep(kept);
        old(WhatsAppBusinessMediaPaths.videoSentPath, "v1.mp4");
        old(WhatsAppLegacyPaths.videoDir, "v2.3gp");
        old(WhatsAppLegacyPaths.gifsSentDir, "g1.gif");
        old(WhatsAppScopedPaths.gifsDir, "g2.mp4");
        old(WhatsAppLegacyPaths.audioSentDir, "a1.mp3");
        old(GbWhatsAppPaths.audioDir, "a2.m4a");
        old(WhatsAppLegacyPaths.documentsSentDir, "d1.pdf");
        old(WhatsAppBusinessMediaPaths.documentsPath, "d2.docx");
        old(WhatsAppLegacyPaths.documentsDir, ".nomedia");
        old(WhatsAppLegacyPaths.voiceNotesDir + "/202101", "n1.opus");
        old(WhatsAppScopedPaths.voiceNotesDir + "/202102", "n2.opus");
        old(WhatsAppLegacyPaths.databasesDir, "msgstore-1.db.crypt14");
        old(WhatsAppLegacyPaths.databasesDir, "msgstore-2.db.crypt14");
        old(WhatsAppLegacyPaths.databasesDir, "msgstore.db.crypt14");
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
        assertEquals(2, pager.getAdapter().getCount());
        assertTabShows(0, "n1.opus n2.opus");
        assertTabShows(1, "");
        // The newest backup is never listed.
        openCategory(R.id.activity_view_media_nav_drawer_menu_item_databases);
        await(() -> shown(databases()).equals("msgstore-1.db.crypt14 msgstore-2.db.crypt14"));
        assertEquals("msgstore-1.db.crypt14 msgstore-2.db.crypt14", shown(databases()));
    }

    private AbsListView databases() {
        return list(activity.getSupportFragmentManager().findFragmentByTag("fragment_database_tag").getView());
    }

    @Test
    public void withSentMediaSwitchedOffOnlyReceivedAndSavedTabsAreShown() throws Exception {
        preferences.edit().putBoolean(MediaCategoriesSettingsActivity.sentMediaCleaningEnabledKey, false).commit();
        old(WhatsAppLegacyPaths.imagesSentDir, "s1.jpg");
        old(WhatsAppLegacyPaths.imagesDir, "r1.jpg");
        old(WhatsAppLegacyPaths.imagesPrivateDir, "r2.jpg");

        start();

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Received", pager.getAdapter().getPageTitle(0));
        assertTabShows(0, "r1.jpg r2.jpg");
        assertTabShows(1, "");
        try (Cursor sent = app.getContentResolver().query(SentImagesUris.uri, null, null, null, null)) {
            assertEquals(0, sent.getCount());
        }
    }
}
