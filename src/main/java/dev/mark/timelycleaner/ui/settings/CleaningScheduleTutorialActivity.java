/*
 * Shows a three-slide tutorial through the AppIntro2 base class, each slide with an empty title, a
 * description string, an image and the same background color, and closes the activity on back or
 * done.
 */
package dev.mark.timelycleaner.ui.settings;

import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntro2Fragment;

import dev.mark.timelycleaner.R;

public final class CleaningScheduleTutorialActivity extends AppIntro2 {
    private boolean supportsStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole tutorial at once instead of leaving it to the base class.
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String description1 = getString(R.string.activity_tutorial_slide_1_description);
        final String description2 = getString(R.string.activity_tutorial_slide_3_description);
        final String description3 = getString(R.string.activity_tutorial_slide_4_description);
        // Window.setStatusBarColor exists only from Lollipop, so the tint is applied only there.
        if (supportsStatusBarColor()) {
            final int statusBarColor = ContextCompat.getColor(this, R.color.whatsapp_status_bar_when_contextual_app_bar_visible_green);
            getWindow().setStatusBarColor(statusBarColor);
        }
        addSlide(AppIntro2Fragment.newInstance("", description1, R.drawable.media_categories_tutorial, ContextCompat.getColor(this, R.color.whatsapp_contextual_app_bar_green)));
        addSlide(AppIntro2Fragment.newInstance("", description2, R.drawable.cleaning_schedule_tutorial, ContextCompat.getColor(this, R.color.whatsapp_contextual_app_bar_green)));
        addSlide(AppIntro2Fragment.newInstance("", description3, R.drawable.ic_tutorial_only_delete_sweep, ContextCompat.getColor(this, R.color.whatsapp_contextual_app_bar_green)));
        // With skip hidden, back and done are the only ways out, and both finish the activity.
        showSkipButton(false);
    }

    @Override
    public void onDonePressed(final Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }
}
