/*
 * A one-slide intro screen built on AppIntro2 that records in the settings SharedPreferences how
 * the user left it. onCreate loads the preferences and adds the slide. Back marks the tutorial as
 * cancelled. Done marks it as seen, records that no cleaning schedule is set, tags the analytics
 * user and sends a broadcast to ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver. Both
 * exits record anything only while the show_tutorial flag is still true, then finish the activity.
 * Both also rely on onCreate having assigned preferences.
 */
package dev.mark.timelycleaner.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntro2Fragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.monitoring.ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver;

public final class TutorialActivity extends AppIntro2 {

    private FirebaseAnalytics analytics;

    private SharedPreferences preferences;

    @Override
    public void onBackPressed() {
        // Only a visit before Done counts as a cancellation. Once Done has cleared show_tutorial,
        // backing out just closes the screen.
        if (shouldShowTutorial()) {
            // Indicate that the user cancelled the tutorial
            SharedPreferences settingsPreferences = getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
            settingsPreferences.edit().putBoolean("dev.mark.timelycleaner.ui.TutorialActivity.tutorial_cancelled", true).apply();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        // Assigned here and read by both exit paths through shouldShowTutorial.
        preferences = getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

        String secondSlideDescription = getString(R.string.activity_tutorial_slide_2_description);

        // Guarded because Window.setStatusBarColor exists only from API 21.
        if (isLollipopOrNewer()) {
            // Tint the status bar
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.whatsapp_status_bar_when_contextual_app_bar_visible_green));
         }

        // The slide has an empty title, so the description and image carry its content.
        AppIntro2Fragment secondSlide = AppIntro2Fragment.newInstance("",
                secondSlideDescription, R.drawable.select_tutorial, ContextCompat.getColor(this, R.color.whatsapp_contextual_app_bar_green));
        addSlide(secondSlide);

        // With Skip hidden, the user can leave only through Done or Back.
        showSkipButton(false);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        if (shouldShowTutorial()) {
            // Indicate that the user has seen the tutorial, and the fact that the
            // user hasn't scheduled cleaning
            preferences.edit().putBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", false)
                    .putBoolean("dev.mark.timelycleaner.ui.CleaningScheduleSettingsActivity.no_schedule", true).apply();

            // Matches the no_schedule preference written just above.
            analytics.setUserProperty("cleaning_type", "no_schedule");

             // Below Android M, an extra toast tells the user when new files will be displayed.
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Toast.makeText(getApplicationContext(), R.string.activity_view_media_inform_user_of_when_new_files_are_displayed,
                        Toast.LENGTH_LONG).show();
            }

            Intent backgroundMediaUpdatesIntent = new Intent(this, ScheduleBackgroundMediaDatabaseUpdatesBroadcastReceiver.class);
            sendBroadcast(backgroundMediaUpdatesIntent);
        }

        finish();
    }

    private boolean shouldShowTutorial() {
        // Defaults to true, so a fresh install treats the tutorial as not yet seen.
        return preferences.getBoolean("dev.mark.timelycleaner.ui.TutorialActivity.show_tutorial", true);
    }

    private boolean isLollipopOrNewer() {
       return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
