package dev.mark.timelycleaner.moving;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.utilities.MediaType;

/**
 * Builds intents for MoveFilesService. Actions, extra keys and preference keys must equal the
 * strings the service and movers read.
 */
public class MoveFilesIntentHelper {
    private final SharedPreferences preferences;
    private final Context context;

    public MoveFilesIntentHelper(Context context) {
        this.context = context;
        this.preferences =
                context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                        Context.MODE_PRIVATE);
    }

    /**
     * A folder counts as chosen only when the stored value differs from the "no folder selected"
     * string. A missing key returns that string and so counts as not chosen.
     */
    private boolean isFolderChosen(String prefKey) {
        String noFolderSelectedText = context.getString(R.string.activity_move_files_settings_user_choice_no_folder_selected);
        return !preferences.getString(prefKey, noFolderSelectedText).equals(noFolderSelectedText);
    }

    /**
     * Checks if the user chose a target folder to move the files of a given media category to.
     * @param mediaType a MediaType used to distinguish media categories
     * @return true if a target folder is set for the MediaType, false if none is set
     */
    public boolean hasFolderForCategory(MediaType mediaType) {
        switch(mediaType) {
            case IMAGES:
                return isFolderChosen("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_images_directory_name");
            case VIDEOS:
                return isFolderChosen("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_videos_directory_name");
            case GIFS:
                return isFolderChosen("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_gifs_directory_name");
            case AUDIO:
                return isFolderChosen("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_audio_directory_name");
            case VOICE_NOTES:
                return isFolderChosen("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_voice_notes_directory_name");
            case DOCUMENTS:
                return isFolderChosen("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_documents_directory_name");
            // DATABASES never has a target folder.
            case DATABASES:
                return false;
            default:
                throw new IllegalArgumentException("Unknown media category");
        }
    }

    /**
     * Creates an Intent ready to be used to move a complete category of media files.
     * @param mediaType a MediaType used to distinguish media categories
     * @return an Intent for moving a complete category of media files
     */
    public Intent createMoveCategoryIntent(MediaType mediaType) {
        Intent moveCategoryIntent = new Intent(context, MoveFilesService.class);
        moveCategoryIntent.setAction("dev.mark.timelycleaner.moving.MoveFilesService.action_move_category_files");
        // Stored as name() because the service turns it back with MediaType.valueOf.
        moveCategoryIntent.putExtra("dev.mark.timelycleaner.moving.MoveFilesService.MEDIA_CATEGORY_IDENTIFIER_KEY", mediaType.name());
        return moveCategoryIntent;
    }

    /**
     * Creates an Intent ready to be used to move a list of media files.
     * @param mediaType a MediaType used to distinguish media categories
     * @param filePaths an array of file paths to be moved
     * @param listUri a Uri with path where the file paths in filePaths reside in a ContentProvider.
     * @param targetDocumentUri a document tree Uri to where the files will be moved
     * @return an Intent for moving a list of media files
     */
    public Intent createMoveFilesIntent(MediaType mediaType, String[] filePaths, Uri listUri, Uri targetDocumentUri) {
        Intent moveFileIntent = new Intent(context, MoveFilesService.class);
        moveFileIntent.setAction("dev.mark.timelycleaner.moving.MoveFilesService.action_move_individual_files");
        // The service reads this back through getData() as the list provider Uri.
        moveFileIntent.setData(listUri);
        moveFileIntent.putExtra("dev.mark.timelycleaner.moving.MoveFilesService.MEDIA_CATEGORY_IDENTIFIER_KEY", mediaType.name());
        moveFileIntent.putExtra("dev.mark.timelycleaner.moving.MoveFilesService.file_paths", filePaths);
        // The key keeps its double dot; it must match the service's key exactly.
        moveFileIntent.putExtra("dev.mark.timelycleaner.moving.MoveFilesService..document_tree_uri", targetDocumentUri);
        // Always true here, so the service releases the tree's persisted permission in onDestroy.
        moveFileIntent.putExtra("dev.mark.timelycleaner.moving.MoveFilesService.RELEASE_DOCUMENT_TREE_URI_PERSISTED_PERMISSIONS_ON_DESTROY", true);
        return moveFileIntent;
    }
}
