/*
 * Implements the callback's SelectionStateSaver with a Bundle. The selection is written as
 * parallel id and value arrays plus the title, and a LongSparseArray is rebuilt from them on
 * restore. saveSelection and restoreSelection only delegate to saveState and restoreState. Restore
 * depends on the order saveState writes: position n of the ids belongs with position n of the
 * values.
 */
package dev.mark.timelycleaner.utilities;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.LongSparseArray;

import dev.mark.timelycleaner.ui.media.MediaActionModeCallback;

/**
 * Keeps the selection and title of a contextual action mode across re-creation of its fragment.
 * The list view restores its own checked items; this restores the rows behind them and the title
 * shown when the action mode is created again.
 */
public final class SelectedImagesStateSaver implements MediaActionModeCallback.SelectionStateSaver {

    private static final String selectedIdsKey =
            "dev.mark.timelycleaner.utilities.SelectedImagesStateSaver.selected_ids";
    private static final String selectedValuesKey =
            "dev.mark.timelycleaner.utilities.SelectedImagesStateSaver.selected_values";
    private static final String titleKey =
            "dev.mark.timelycleaner.utilities.SelectedImagesStateSaver.title";

    /**
     * Writes the row ids and their values as two arrays of the same order.
     */
    public void saveState(MediaActionModeCallback mediaActionModeCallback, Bundle outState) {
        LongSparseArray<ContentValues> selection = mediaActionModeCallback.getSelection();
        // Both arrays are sized from the same selection, so their lengths match. An empty
        // selection stores two empty arrays, which restore treats as present.
        long[] ids = new long[selection.size()];
        ContentValues[] values = new ContentValues[selection.size()];
        for (int position = 0; position < selection.size(); position++) {
            // keyAt and valueAt at one position give a matching pair. LongSparseArray keeps its
            // keys sorted, so the ids come out in ascending order.
            ids[position] = selection.keyAt(position);
            values[position] = selection.valueAt(position);
        }
        outState.putLongArray(selectedIdsKey, ids);
        outState.putParcelableArray(selectedValuesKey, values);
        outState.putString(titleKey, mediaActionModeCallback.getTitle());
    }

    /**
     * A state saved without a selection holds none of the keys, and the callback is left as it
     * is.
     */
    public void restoreState(MediaActionModeCallback mediaActionModeCallback, Bundle savedInstanceState) {
        long[] ids = savedInstanceState.getLongArray(selectedIdsKey);
        // Returned as Parcelable[], so each element is cast back to ContentValues below.
        Parcelable[] values = savedInstanceState.getParcelableArray(selectedValuesKey);
        if (ids != null && values != null) {
            LongSparseArray<ContentValues> selection = new LongSparseArray<>();
            // Loops over ids.length, so values must be at least as long as ids, as saveState
            // writes them.
            for (int position = 0; position < ids.length; position++) {
                selection.put(ids[position], (ContentValues) values[position]);
            }
            mediaActionModeCallback.setSelection(selection);
            // Set whenever the arrays were found; if no title was stored, getString gives null.
            mediaActionModeCallback.setTitle(savedInstanceState.getString(titleKey));
        }
    }

    @Override
    public void saveSelection(MediaActionModeCallback mediaActionModeCallback, Bundle outState) {
        saveState(mediaActionModeCallback, outState);
    }

    @Override
    public void restoreSelection(MediaActionModeCallback mediaActionModeCallback, Bundle savedInstanceState) {
        restoreState(mediaActionModeCallback, savedInstanceState);
    }
}
