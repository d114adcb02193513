/*
 * Remembers the id of the last clicked audio row so that rows can be compared against it through
 * matches. Each click runs the base click handling first, then stores the row id and tells the
 * adapter to rebind its rows. AudioFragment saves the id with getClickedItemId and restores it
 * with setClickedItemId when it is recreated.
 */
package dev.mark.timelycleaner.ui.media.audio;

import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import dev.mark.timelycleaner.ads.AdRequestScheduler;
import dev.mark.timelycleaner.ui.media.CursorItemClickListener;
import dev.mark.timelycleaner.ui.media.MediaOpener;

public class AudioItemClickListener extends CursorItemClickListener implements ItemIdMatcher {

    private final SimpleCursorAdapter adapter;
    /**
     * Holds the Java default of 0 until a click or a restore sets it.
     */
    private long clickedItemId;

    public AudioItemClickListener(AdRequestScheduler adRequestScheduler,
                          MediaOpener mediaOpener,
                          SimpleCursorAdapter adapter) {
        super(mediaOpener, adRequestScheduler);
        this.adapter = adapter;
    }

    @Override
    public boolean matches(long itemId) {
        return itemId == clickedItemId;
    }

    public void setClickedItemId(long clickedItemId) {
        this.clickedItemId = clickedItemId;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        this.clickedItemId = id;
        // Rebinds every visible row, so rows compared through matches see the newly stored id.
        adapter.notifyDataSetChanged();
    }

    public long getClickedItemId() {
        return clickedItemId;
    }
}
