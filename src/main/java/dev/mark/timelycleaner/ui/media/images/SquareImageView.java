/*
 * An image view that always uses its width constraint for both dimensions, so thumbnails come out
 * square.
 */
package dev.mark.timelycleaner.ui.media.images;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Custom implementation to enable ImageViews with square aspect ratios
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec in place of the height spec ignores the parent's height
        // constraint, so an exact width yields an equal height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
