/*
 * Supplies Glide's list preloader with the file path at each list position and the request used to
 * preload it. The path is read from the row that a SimpleCursorAdapter returns for that position.
 * The path column index is looked up on the first row and cached, so every cursor the adapter
 * holds must keep file_path at that index.
 */
package dev.mark.timelycleaner.ui.media;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.widget.SimpleCursorAdapter;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;

import java.util.Collections;
import java.util.List;

public class MediaPreloadProvider implements ListPreloader.PreloadModelProvider<String> {

    private final SimpleCursorAdapter adapter;
    private final RequestBuilder<Drawable> requestBuilder;

    private boolean columnIndexResolved;
    private int columnIndex;

    MediaPreloadProvider(SimpleCursorAdapter cursorAdapter,
                         RequestBuilder<Drawable> requestBuilder) {

        this.adapter = cursorAdapter;
        this.requestBuilder = requestBuilder;
    }

    private boolean isCursorValid(Cursor cursor) {

        return cursor != null;
    }

    /**
     * Returns an int representing the column index of the {@code Cursor} abstraction of loaded media
     * items at which file paths can be found.
     *
     * @return the column index of the file paths
     */
    private int getFileColumnIndex(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no file_path
        // column.
        if (!columnIndexResolved) {
            this.columnIndex = cursor.getColumnIndexOrThrow("file_path");
            columnIndexResolved = true;

            return this.columnIndex;
        } else {
            return this.columnIndex;
        }
    }

    @Override
    public List<String> getPreloadItems(int position) {

        // The adapter returns its cursor moved to this position, or null, in which case nothing is
        // preloaded.
        Cursor cursor = (Cursor) adapter.getItem(position);

        if (isCursorValid(cursor)) {

            int pathColumnIndex = getFileColumnIndex(cursor);
            String path = cursor.getString(pathColumnIndex);
            return Collections.singletonList(path);
        }

        return Collections.emptyList();
    }

    @Override
    public RequestBuilder getPreloadRequestBuilder(String item) {

        // Every item goes through the one builder given at construction, with this path as its
        // model.
        requestBuilder.load(item);
        return requestBuilder;
    }
}
