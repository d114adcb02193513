/*
 * Settings hub whose buttons open the cleaning schedule screen, the media category screen and, on
 * Lollipop or newer, the move-files screen. Each button gets a LaunchClickListener holding a
 * prebuilt explicit intent, which starts its screen only if the package manager resolves it.
 */
package dev.mark.timelycleaner.ui.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import dev.mark.timelycleaner.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.activity_settings_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Button launchCleaningScheduleSettingsActivity =
                findViewById(R.id.activity_settings_launch_cleaning_schedule_settings_activity);
        final Button launchMediaCategorySettingsActivity =
                findViewById(R.id.activity_settings_launch_media_category_settings_activity);

        final Intent cleaningScheduleSettingsIntent = new Intent(this, CleaningScheduleSettingsActivity.class);
        final Intent mediaCategoriesSettingsIntent = new Intent(this, MediaCategoriesSettingsActivity.class);

        launchCleaningScheduleSettingsActivity
                .setOnClickListener(new LaunchClickListener(cleaningScheduleSettingsIntent));
        launchMediaCategorySettingsActivity
                .setOnClickListener(new LaunchClickListener(mediaCategoriesSettingsIntent));
        // The move-files screen relies on the document-tree picker, which is marked for Lollipop,
        // so its button gets a click listener only from that version on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Button launchMoveKeptFilesSettingsActivity =
                    findViewById(R.id.activity_settings_launch_move_kept_files_settings_activity);
            final Intent moveKeptFilesSettingsIntent =
                    new Intent(this, MoveFilesSettingsActivity.class);
            launchMoveKeptFilesSettingsActivity
                    .setOnClickListener(new LaunchClickListener(moveKeptFilesSettingsIntent));
        }
    }

    /**
     * Any menu item, including Up, finishes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    private class LaunchClickListener implements View.OnClickListener {

        private final Intent intent;

        private LaunchClickListener(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onClick(View view) {
            if (canResolve()) {
                startActivity(intent);
            }
        }

        /**
         * resolveActivity returns null when no activity matches. In that case the click does
         * nothing instead of failing in startActivity.
         */
        private boolean canResolve() {
            return intent.resolveActivity(getPackageManager()) != null;
        }
    }
}
