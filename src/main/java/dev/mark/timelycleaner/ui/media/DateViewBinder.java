/*
 * Binds a timestamp column to a cell's text as the device's medium date followed by its time, both
 * formats taken from the Context at construction. When a selection predicate is given, the cell,
 * which must then be a FrameLayout, gets a selection overlay as its foreground or none. When a
 * last-clicked matcher is given, an indicator image is shown or hidden. The text view is cached in
 * the cell's tag and the _id column index is cached in the binder.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ui.media.audio.ItemIdMatcher;

import java.text.DateFormat;
import java.util.Date;

public final class DateViewBinder implements SimpleCursorAdapter.ViewBinder
{
    /**
     * Null when the one-argument constructor is used, which turns off the selection overlay.
     */
    private MediaIdPredicate selectionState;
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;
    private ItemIdMatcher lastClickedProvider;

    /**
     * Looked up once and reused, so every cursor bound through one instance must have _id at the
     * same position.
     */
    private int idColumnIndex;
    private boolean idColumnCached;

    public DateViewBinder(final Context context)
    {
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    public DateViewBinder(final Context context, final MediaIdPredicate selectionState, final ItemIdMatcher lastClickedProvider)
    {
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        this.selectionState = selectionState;
        this.lastClickedProvider = lastClickedProvider;
    }

    private boolean hasTag(final View view)
    {
        return view.getTag() != null;
    }

    @Override
    public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex)
    {
        final TextView textView;
        if (hasTag(view))
        {
            // The tag holds the TextView found on the first bind, so recycled cells skip the
            // lookup; the tag must not be used for anything else.
            textView = (TextView) view.getTag();
        }
        else
        {
            textView = view.findViewById(R.id.fragment_simple_date_text_view);
            view.setTag(textView);
        }

        // The column value is read as milliseconds since the epoch.
        final Date date = new Date(cursor.getLong(columnIndex));

        textView.setText(dateFormat.format(date) + " " + timeFormat.format(date));

        if (!isNull(selectionState))
        {
            final long itemId = cursor.getLong(getIdColumnIndex(cursor));

            // Binding with a selection predicate requires the bound view to be a FrameLayout.
            final FrameLayout frameLayout = (FrameLayout) view;
            final Context context = frameLayout.getContext();

            if (selectionState.matchesId(itemId))
            {
                frameLayout.setForeground(ContextCompat.getDrawable(context, R.drawable.item_selection_overlay_shape));
            }
            else
            {
                // A recycled cell keeps its earlier foreground, so the overlay has to be cleared
                // explicitly.
                frameLayout.setForeground(null);
            }
        }

        if (!isNull(lastClickedProvider))
        {
            final long itemId = cursor.getLong(getIdColumnIndex(cursor));
            // Looked up on every bind and not cached; layouts without this view skip the
            // indicator.
            final ImageView imageView = view.findViewById(R.id.fragment_view_audio_thumbnail_last_clicked_audio_indicator);

            if (!isNull(imageView))
            {
                if (lastClickedProvider.matches(itemId))
                {
                    imageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Hiding is needed because a recycled cell may still show the indicator from
                    // an earlier row.
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        // Returning true tells SimpleCursorAdapter the binding is done, so it does not set the
        // text itself.
        return true;
    }

    private int getIdColumnIndex(final Cursor cursor)
    {
        if (!idColumnCached)
        {
            idColumnIndex = cursor.getColumnIndexOrThrow("_id");
            idColumnCached = true;
        }

        return idColumnIndex;
    }

    private boolean isNull(final Object object)
    {
        return object == null;
    }
}
