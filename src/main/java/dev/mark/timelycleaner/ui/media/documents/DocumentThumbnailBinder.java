/*
 * Binds each document row of a SimpleCursorAdapter: it shows the file name taken from the bound
 * path column and draws a selection overlay when the supplied MediaIdPredicate matches the row's
 * _id. DocumentsFragment passes its MediaActionModeCallback as that predicate, so the overlay
 * follows that callback's selection.
 */
package dev.mark.timelycleaner.ui.media.documents;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dev.mark.timelycleaner.R;
import dev.mark.timelycleaner.ui.media.MediaIdPredicate;

import java.io.File;

public final class DocumentThumbnailBinder implements SimpleCursorAdapter.ViewBinder {

    private final MediaIdPredicate selectionChecker;
    /**
     * The _id column index is looked up once and then reused; this stays correct only while every
     * cursor shares one column layout, and DocumentsFragment always requests the same projection.
     */
    private boolean columnIndexResolved;
    private int idColumnIndex;

    DocumentThumbnailBinder(MediaIdPredicate selectionChecker) {
        this.selectionChecker = selectionChecker;
    }

    private boolean hasTag(View view) {
        return view.getTag() != null;
    }

    /**
     * Shows the document's file name and overlays the item when it is selected.
     * The title TextView is cached in the view's tag.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        TextView documentName;
        if (hasTag(view)) {
            documentName = (TextView) view.getTag();
        } else {
            documentName = view.findViewById(R.id.fragment_view_documents_title_text_view);
            view.setTag(documentName);
        }
        // columnIndex is the file_path column, the only one DocumentsFragment maps; for
        // /sdcard/Docs/report.pdf, getName yields report.pdf.
        String filePath = cursor.getString(columnIndex);
        File documentFile = new File(filePath);
        String documentFilename = documentFile.getName();
        documentName.setText(documentFilename);

        long documentId = cursor.getLong(getIdColumnIndex(cursor));
        // The row root must be a FrameLayout, since setForeground on it carries the overlay.
        FrameLayout frameLayout = (FrameLayout) view;
        Context context = frameLayout.getContext();
        // The foreground is set or cleared on every bind because row views are recycled and may
        // still carry another item's overlay.
        if (selectionChecker.matchesId(documentId)) {
            frameLayout.setForeground(ContextCompat.getDrawable(context, R.drawable.item_selection_overlay_shape));
        } else {
            frameLayout.setForeground(null);
        }

        // Returning true tells SimpleCursorAdapter the view is bound, so it skips its own default
        // binding.
        return true;
    }

    private int getIdColumnIndex(Cursor cursor) {
        if (!columnIndexResolved) {
            idColumnIndex = cursor.getColumnIndexOrThrow("_id");
            columnIndexResolved = true;
        }
        return idColumnIndex;
    }
}
