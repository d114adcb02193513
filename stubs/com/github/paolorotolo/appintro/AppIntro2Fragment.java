// Stand-in for the AppIntro library's AppIntro2Fragment: a slide showing a title, an image and a
// description on a background colour. Views are built in code.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Extends Fragment directly, so unlike the library's slide, which derives from
 * AppIntroBaseFragment, it has none of that base class's slide-selection callbacks or
 * background-colour methods.
 */
public final class AppIntro2Fragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_BG_COLOR = "bg_color";

    public static AppIntro2Fragment newInstance(CharSequence title, CharSequence description,
                                                int imageDrawable, int bgColor) {
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_DESCRIPTION, description);
        args.putInt(ARG_IMAGE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);

        AppIntro2Fragment fragment = new AppIntro2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(args.getInt(ARG_BG_COLOR));
        // The bottom padding keeps the description clear of the activity's buttons.
        layout.setPadding(padding, padding, padding, padding * 3);

        TextView title = createText(args.getCharSequence(ARG_TITLE), 24);
        layout.addView(title);

        ImageView image = new ImageView(requireContext());
        image.setImageResource(args.getInt(ARG_IMAGE));
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView description = createText(args.getCharSequence(ARG_DESCRIPTION), 16);
        layout.addView(description);

        return layout;
    }

    private TextView createText(CharSequence text, float sizeSp) {
        TextView view = new TextView(requireContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
