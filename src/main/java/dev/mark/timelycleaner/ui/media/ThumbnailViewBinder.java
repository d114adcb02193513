/*
 * For each grid cell it finds the ImageView once and keeps it in the cell's tag, loads the row's
 * file path through the shared Glide builder, and gives the ImageView to the preload size
 * provider. It then picks one foreground: the selection overlay if the row's _id is selected,
 * otherwise the centered badge if one is set, otherwise nothing. BaseImageBasedMediaFragment
 * builds it with the same request builder as its preloader and with its selection callback as the
 * predicate.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.util.ViewPreloadSizeProvider;

import dev.mark.timelycleaner.R;

/**
 * Binds a file path column to a Glide thumbnail and draws the selection overlay or the optional
 * badge as the cell's foreground.
 */
public final class ThumbnailViewBinder implements SimpleCursorAdapter.ViewBinder
{
    /**
     * Pass this as badgeDrawableId to turn the badge off. Any other value, 0 included, is
     * treated as a drawable id.
     */
    public static int NO_BADGE = -1;

    /**
     * Shared with the preloader, so what is displayed matches what was preloaded.
     */
    private final RequestBuilder<Drawable> requestBuilder;
    private final ViewPreloadSizeProvider<String> sizeProvider;
    /**
     * Must not be null: setViewValue calls matchesId on every bind.
     */
    private MediaIdPredicate selectionState;
    private final int badgeDrawableId;

    /**
     * Looked up once and reused, so every cursor bound through one instance must have _id at the
     * same position.
     */
    private int idColumnIndex;
    private boolean idColumnCached;

    ThumbnailViewBinder(final RequestBuilder<Drawable> requestBuilder, final ViewPreloadSizeProvider<String> sizeProvider, final MediaIdPredicate selectionState, final int badgeDrawableId)
    {
        this.requestBuilder = requestBuilder;
        this.sizeProvider = sizeProvider;
        this.selectionState = selectionState;
        this.badgeDrawableId = badgeDrawableId;
    }

    private boolean hasTag(final View view)
    {
        return view.getTag() != null;
    }

    @Override
    public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex)
    {
        final ImageView imageView;
        if (hasTag(view))
        {
            // Recycled cells reuse the ImageView kept in the tag instead of searching the
            // hierarchy again.
            imageView = (ImageView) view.getTag();
        }
        else
        {
            imageView = view.findViewById(R.id.fragment_view_image_based_media_thumbnail_view);
            view.setTag(imageView);
        }

        // into() on a recycled ImageView cancels that view's previous Glide request, so an older
        // load cannot overwrite this row's thumbnail.
        requestBuilder.load(cursor.getString(columnIndex)).into(imageView);

        // Gives the preloader a laid-out view to measure, so preloaded images are requested at the
        // displayed size.
        sizeProvider.setView(imageView);

        final long itemId = cursor.getLong(getIdColumnIndex(cursor));

        // The bound view must be a FrameLayout, because the overlay and badge are drawn as its
        // foreground.
        final FrameLayout frameLayout = (FrameLayout) view;
        final Context context = frameLayout.getContext();

        if (selectionState.matchesId(itemId))
        {
            frameLayout.setForeground(ContextCompat.getDrawable(context, R.drawable.item_selection_overlay_shape));
            // Resets gravity to FILL because a recycled cell may still have CENTER from an earlier
            // badge bind.
            if (hasBadge()) frameLayout.setForegroundGravity(Gravity.FILL);
        }
        else
        {
            if (hasBadge())
            {
                frameLayout.setForeground(ContextCompat.getDrawable(context, badgeDrawableId));
                frameLayout.setForegroundGravity(Gravity.CENTER);
                // Returns early so the clearing step below does not remove the badge it just set.
                return true;
            }

            // Reached only without a badge: a recycled cell may still carry an overlay, so its
            // foreground is cleared.
            frameLayout.setForeground(null);
        }

        return true;
    }

    /**
     * Resolves the _id index on the first bind and then reuses the cached value.
     */
    private int getIdColumnIndex(final Cursor cursor)
    {
        if (!idColumnCached)
        {
            idColumnIndex = cursor.getColumnIndexOrThrow("_id");
            idColumnCached = true;
        }

        return idColumnIndex;
    }

    private boolean hasBadge()
    {
        // With NO_BADGE (-1) this returns false; with 0 or any real drawable id it returns true.
        return badgeDrawableId != NO_BADGE;
    }
}
