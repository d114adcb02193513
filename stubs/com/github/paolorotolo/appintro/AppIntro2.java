// Stand-in for the AppIntro library's AppIntro2: an activity that pages through the slides given
// to addSlide, with Skip, Next and, on the last slide, Done. Views are built in code.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class AppIntro2 extends AppCompatActivity {

    /**
     * A fixed id, so that the slides the fragment manager restores after re-creation find their
     * pager again. It lies below the ids resources and View.generateViewId give out in practice.
     */
    private static final int PAGER_ID = 0x00a17f01;

    private final List<Fragment> slides = new ArrayList<>();

    private ViewPager pager;
    private Button skipButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                updateNextButton();
            }
        });

        // Skip ends the intro at once, as Done does on the last slide.
        skipButton = createButton("Skip");
        // Skip calls onDonePressed here. The library calls onSkipPressed instead, which this stub
        // does not have.
        skipButton.setOnClickListener(v -> onDonePressed(getCurrentSlide()));

        nextButton = createButton("Next");
        nextButton.setOnClickListener(v -> {
            if (isLastSlide()) {
                onDonePressed(getCurrentSlide());
            } else {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.addView(skipButton);
        buttonBar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        buttonBar.addView(nextButton);

        // The buttons lie over the bottom of the slides, on each slide's own colour.
        FrameLayout root = new FrameLayout(this);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(buttonBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    private Button createButton(String text) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        return button;
    }

    private Fragment getCurrentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private boolean isLastSlide() {
        return pager.getCurrentItem() >= slides.size() - 1;
    }

    private void updateNextButton() {
        nextButton.setText(isLastSlide() ? "Done" : "Next");
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        pager.getAdapter().notifyDataSetChanged();
        updateNextButton();
    }

    public void showSkipButton(boolean show) {
        skipButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Called by Done on the last slide; does nothing unless overridden. */
    public void onDonePressed(Fragment currentFragment) {
    }
}
