/*
 * Lets the user pick a destination folder for each enabled media category through the system
 * document-tree picker, and stores the chosen folder's tree URI and display name in shared
 * preferences. onCreate gives each enabled category's spinner its own adapter and a
 * FolderPickerListener bound to that category's preference keys. Choosing the "choose a folder"
 * entry starts the picker with a request code from requestCodeFor. onActivityResult routes the
 * result by that code back to the same listener, which resets the category or saves a folder that
 * supports creating documents.
 */
package dev.mark.timelycleaner.ui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class MoveFilesSettingsActivity extends AppCompatActivity {

    private final String logTag = MoveFilesSettingsActivity.class.getSimpleName();

    /**
     * Label of the "no folder" entry. It is also the default for unsaved directory names, so a
     * value equal to it means no folder is stored.
     */
    private String noFolderText;

    /**
     * Label of the spinner entry whose selection opens the folder picker.
     */
    private String chooseFolderText;

    /**
     * The category listeners stay null for categories whose cleaning is disabled, because onCreate
     * creates them only under those flags; handleFolderResult reaches them by request code.
     */
    private FolderPickerListener imagesListener;

    private FolderPickerListener videosListener;

    private FolderPickerListener gifsListener;

    private FolderPickerListener audioListener;

    private FolderPickerListener voiceNotesListener;

    private FolderPickerListener documentsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_files_settings);
        setSupportActionBar(findViewById(R.id.activity_move_files_settings_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Spinner imagesSpinner = findViewById(R.id.activity_move_files_images_spinner);
        final Spinner videosSpinner = findViewById(R.id.activity_move_files_videos_spinner);
        final Spinner gifsSpinner = findViewById(R.id.activity_move_files_gifs_spinner);
        final Spinner audioSpinner = findViewById(R.id.activity_move_files_audio_spinner);
        final Spinner voiceNotesSpinner = findViewById(R.id.activity_move_files_voice_notes_spinner);
        final Spinner documentsSpinner =
                findViewById(R.id.activity_move_files_documents_spinner);
        // These labels must be loaded before any adapter is built, because createSpinnerAdapter
        // fills lists with them and setupSpinner compares saved names against them.
        noFolderText = getString(R.string.activity_move_files_settings_user_choice_no_folder_selected);
        chooseFolderText = getString(R.string.activity_move_files_settings_user_choice_choose_a_folder);
        // This is the same preference file the listeners write to, so a name saved by a pick is
        // what these reads return on the next launch.
        final SharedPreferences preferences = getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", MODE_PRIVATE);
        // A missing name falls back to noFolderText, which setupSpinner treats as nothing saved.
        final String savedImageName =
                preferences.getString("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_images_directory_name", noFolderText);
        final String savedVideoName =
                preferences.getString("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_videos_directory_name", noFolderText);
        final String savedAudioName =
                preferences.getString("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_audio_directory_name", noFolderText);
        final String savedGifName =
                preferences.getString("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_gifs_directory_name", noFolderText);
        final String savedVoiceNoteName =
                preferences.getString("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_voice_notes_directory_name", noFolderText);
        final String savedDocumentName =
                preferences.getString("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_documents_directory_name", noFolderText);

        // A category counts as enabled when its flag was never stored. A disabled category's
        // spinner gets no adapter or listener.
        final boolean imageCleaningEnabled =
                preferences.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.image_cleaning_enabled",
                        true);
        final boolean videoCleaningEnabled =
                preferences.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.video_cleaning_enabled",
                        true);
        final boolean audioCleaningEnabled =
                preferences.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.audio_cleaning_enabled",
                        true);
        final boolean gifCleaningEnabled =
                preferences.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.gif_cleaning_enabled",
                        true);
        final boolean voiceNoteCleaningEnabled =
                preferences.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.voice_note_cleaning_enabled",
                        true);
        final boolean documentsCleaningEnabled =
                preferences.getBoolean("dev.mark.timelycleaner.ui.settings.MediaCategoriesSettingsActivity.documents_cleaning_enabled",
                        true);


        // Each enabled block runs in the same order: the adapter is set on the spinner, a listener
        // is bound to the category's keys, and then the saved name is restored.
        if (imageCleaningEnabled) {
            final ArrayAdapter<String> spinnerArrayAdapter = createSpinnerAdapter();
            imagesSpinner.setAdapter(spinnerArrayAdapter);

            // The move-to key also selects the request code (images map to 1), so it must match a
            // case in requestCodeFor.
            imagesListener = new FolderPickerListener("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_images_to",
                    "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_images_directory_name", imagesSpinner, spinnerArrayAdapter);
            imagesSpinner.setOnItemSelectedListener(imagesListener);

            setupSpinner(imagesSpinner, spinnerArrayAdapter, savedImageName);
        }
        if (videoCleaningEnabled) {
            final ArrayAdapter<String> spinnerArrayAdapter = createSpinnerAdapter();

            videosSpinner.setAdapter(spinnerArrayAdapter);

            videosListener = new FolderPickerListener("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_videos_to",
                    "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_videos_directory_name", videosSpinner, spinnerArrayAdapter);
            videosSpinner.setOnItemSelectedListener(videosListener);

            setupSpinner(videosSpinner, spinnerArrayAdapter, savedVideoName);
        }
        if (gifCleaningEnabled) {
            final ArrayAdapter<String> spinnerArrayAdapter = createSpinnerAdapter();

            gifsSpinner.setAdapter(spinnerArrayAdapter);
            gifsListener = new FolderPickerListener("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_gifs_to",
                    "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_gifs_directory_name", gifsSpinner, spinnerArrayAdapter);
            gifsSpinner.setOnItemSelectedListener(gifsListener);

            setupSpinner(gifsSpinner, spinnerArrayAdapter, savedGifName);
        }
        if (audioCleaningEnabled) {
            final ArrayAdapter<String> spinnerArrayAdapter = createSpinnerAdapter();
            audioSpinner.setAdapter(spinnerArrayAdapter);

            audioListener = new FolderPickerListener("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_audio_to",
                    "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_audio_directory_name", audioSpinner, spinnerArrayAdapter);
            audioSpinner.setOnItemSelectedListener(audioListener);

            setupSpinner(audioSpinner, spinnerArrayAdapter, savedAudioName);
        }
        if (voiceNoteCleaningEnabled) {
            final ArrayAdapter<String> spinnerArrayAdapter = createSpinnerAdapter();
            voiceNotesSpinner.setAdapter(spinnerArrayAdapter);

            voiceNotesListener = new FolderPickerListener("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_voice_notes_to",
                    "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_voice_notes_directory_name", voiceNotesSpinner, spinnerArrayAdapter);
            voiceNotesSpinner.setOnItemSelectedListener(voiceNotesListener);

            setupSpinner(voiceNotesSpinner, spinnerArrayAdapter, savedVoiceNoteName);
        }
        if (documentsCleaningEnabled) {
            final ArrayAdapter<String> spinnerArrayAdapter = createSpinnerAdapter();
            documentsSpinner.setAdapter(spinnerArrayAdapter);

            documentsListener = new FolderPickerListener("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_documents_to",
                    "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.moved_documents_directory_name", documentsSpinner, spinnerArrayAdapter);
            documentsSpinner.setOnItemSelectedListener(documentsListener);

            setupSpinner(documentsSpinner, spinnerArrayAdapter, savedDocumentName);
        }
    }

    /**
     * Any menu item, the Up arrow included, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a fresh two-entry list, [no folder, choose a folder]. Each spinner needs its own
     * adapter because its listener clears and refills it.
     */
    private ArrayAdapter<String> createSpinnerAdapter() {
        final List<String> values = new ArrayList<>(3);
        values.add(noFolderText);
        values.add(chooseFolderText);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                R.layout.activity_move_files_settings_spinner_custom_text_view,
                values);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return arrayAdapter;
    }


    /**
     * With a saved name such as "Pictures", the list becomes ["Pictures", no folder, choose a
     * folder] and position 0 shows the saved folder. Otherwise position 0 (no folder) is selected
     * explicitly.
     */
    private void setupSpinner(Spinner spinner, ArrayAdapter<String> adapter, String savedText) {
        if (savedText.equals(noFolderText)) {
            spinner.setSelection(0);
        } else {
            adapter.insert(savedText, 0);
        }
    }

    /**
     * A result other than RESULT_OK, such as a cancelled picker, is passed on as a null URI, which
     * the listener turns into a reset of that category.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK) {
            final Uri treeUri = resultData.getData();
            handleFolderResult(requestCode, treeUri);
            Logger.logInfo(logTag, "Document choice delivered");
        } else {
            handleFolderResult(requestCode, null);
        }
    }

    /**
     * Maps the code from requestCodeFor back to its listener: 1 images, 2 videos, 3 gifs, 4 audio,
     * 5 voice notes, 6 documents. Any other code throws IllegalArgumentException.
     */
    private void handleFolderResult(int requestCode, Uri treeUri) {
        switch (requestCode) {
            case 1:
                imagesListener.onFolderPicked(treeUri);
                break;
            case 2:
                videosListener.onFolderPicked(treeUri);
                break;
            case 3:
                gifsListener.onFolderPicked(treeUri);
                break;
            case 4:
                audioListener.onFolderPicked(treeUri);
                break;
            case 5:
                voiceNotesListener.onFolderPicked(treeUri);
                break;
            case 6:
                documentsListener.onFolderPicked(treeUri);
                break;
            default:
                throw new IllegalArgumentException("Unidentifiable folder request code");
        }
    }


    /**
     * One instance serves each category spinner. It owns that spinner's adapter contents and the
     * category's two preference keys, and rebuilds the list as either [picked name, no folder,
     * choose a folder] or [no folder, choose a folder].
     */
    private class FolderPickerListener implements AdapterView.OnItemSelectedListener {

        private final SharedPreferences preferences =
                getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", MODE_PRIVATE);
        private final ContentResolver contentResolver = getContentResolver();
        private final String moveToKey;
        private final String directoryNameKey;
        private final Spinner spinner;
        private final ArrayAdapter<String> adapter;

        private FolderPickerListener(String moveToKey, String directoryNameKey, Spinner spinner, ArrayAdapter<String> adapter) {
            this.moveToKey = moveToKey;
            this.directoryNameKey = directoryNameKey;
            this.spinner = spinner;
            this.adapter = adapter;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selecting the saved folder name at position 0 matches neither label and changes
            // nothing.
            final String text = (String) parent.getItemAtPosition(position);
            if (isEqual(text, noFolderText)) {
                resetToDefault();
            } else if (isEqual(text, chooseFolderText)) {
                // Create intent to Show System Pick Document Folder dialog
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The request code identifies this category when the result comes back in
                // onActivityResult.
                startActivityForResult(intent, requestCodeFor());
                // The storage hint toast appears only once, because the flag is stored as soon as
                // the toast is shown.
                if (!preferences.getBoolean("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.storage_access_framework_tip_shown", false)) {
                    final String storageHint =
                            getString(R.string.activity_move_files_settings_storage_access_framework_show_storage_hint);
                    Toast.makeText(getApplicationContext(), storageHint, Toast.LENGTH_SHORT).show();
                    preferences.edit().putBoolean("dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.storage_access_framework_tip_shown", true).apply();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // This is needed to fulfill the interface implementation
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void onFolderPicked(Uri treeUri) {
            // A null URI covers both a cancelled picker and an OK result that carries no data.
            if (isNull(treeUri)) {
                resetToDefault();
                return;
            }
            // Turns the tree URI into the URI of the chosen folder's own document, so that its
            // name and flags can be queried.
            final Uri folderDocumentUri =
                    DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            final String[] projection = {DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_FLAGS};
            final Cursor cursor = contentResolver.query(folderDocumentUri, projection, null, null, null);
            // If the cursor is null, the preferences stay unchanged and the spinner stays on its
            // current entry.
            if (!isNull(cursor)) {
                applyPickedFolder(cursor, treeUri);
            }
        }

        /**
         * Clears the category's stored URI and name, then restores the two-entry list with
         * position 0 (no folder) selected.
         */
        private void resetToDefault() {
            preferences.edit()
                    .remove(noFolderText)
                    .remove(moveToKey)
                    .remove(directoryNameKey)
                    .apply();
            adapter.clear();
            adapter.add(noFolderText);
            adapter.add(chooseFolderText);
            spinner.setSelection(0);
        }

        /**
         * Reads the first row of the folder query. A folder is accepted only if its flags include
         * FLAG_DIR_SUPPORTS_CREATE; otherwise a warning toast appears and nothing is saved.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void applyPickedFolder(Cursor cursor, Uri treeUri) {
            try {
                cursor.moveToFirst();
                final int flags = cursor.getInt(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_FLAGS));
                if (hasFlag(flags, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)) {

                    final String folderPickedText =
                            cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    // Rebuilding the list puts the picked name at position 0, the same layout
                    // setupSpinner produces from the saved name on the next launch.
                    adapter.clear();
                    adapter.add(folderPickedText);
                    adapter.add(noFolderText);
                    adapter.add(chooseFolderText);
                    spinner.setSelection(0);

                    preferences.edit()
                            .putString(directoryNameKey, folderPickedText)
                            .putString(moveToKey, treeUri.toString())
                            .apply();
                    // A persistable read and write grant keeps access to the tree across restarts,
                    // so the stored URI stays usable later.
                    getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.activity_move_files_settings_choose_another_directory_warning, Toast.LENGTH_SHORT).show();
                }
            } finally {
                // The cursor is closed on every path, including when getColumnIndexOrThrow throws
                // for a missing column.
                cursor.close();
            }
        }

        /**
         * Inverse of the switch in handleFolderResult. An unknown move-to key throws
         * IllegalArgumentException.
         */
        private int requestCodeFor() {
            final int requestCode;
            switch (moveToKey) {
                case "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_images_to":
                    requestCode = 1;
                    break;
                case "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_videos_to":
                    requestCode = 2;
                    break;
                case "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_gifs_to":
                    requestCode = 3;
                    break;
                case "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_audio_to":
                    requestCode = 4;
                    break;
                case "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_voice_notes_to":
                    requestCode = 5;
                    break;
                case "dev.mark.timelycleaner.ui.settings.MoveFilesSettingsActivity.move_documents_to":
                    requestCode = 6;
                    break;
                default:
                    throw new IllegalArgumentException("Unidentifiable Spinner");
            }
            return requestCode;
        }

        private boolean isEqual(String text, String expected) {
            return text.equals(expected);
        }

        /**
         * Returns true only if every bit of desiredFlag is set. For example, combined 0b0110 with
         * desired 0b0100 gives true, and with desired 0b1000 gives false.
         */
        private boolean hasFlag(int combinedFlag, int desiredFlag) {
            return (combinedFlag & desiredFlag) == desiredFlag;
        }

        private boolean isNull(Object object) {
            return object == null;
        }
    }

}
