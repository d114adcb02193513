/*
 * Opens the media file behind a tapped list row: the row's cursor gives the file path, and the
 * open call goes through the ad scheduler's interstitial loader. When an ad is loaded, the open is
 * handed to runWhenLoaded; otherwise it runs at once.
 */
package dev.mark.timelycleaner.ui.media;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import dev.mark.timelycleaner.ads.AdRequestScheduler;
import dev.mark.timelycleaner.ads.InterstitialAdLoader;

import java.io.File;

public class CursorItemClickListener implements AdapterView.OnItemClickListener {
    
    private final MediaOpener fileOpener;
    private final AdRequestScheduler adRequestScheduler;
    /**
     * Cached index of the file_path column, taken from the first cursor seen, so every later
     * cursor must keep that column at the same position.
     */
    private int columnIndex;
    private boolean columnResolved;

    public CursorItemClickListener(@NonNull MediaOpener fileOpener, @NonNull AdRequestScheduler adRequestScheduler){
            this.fileOpener = fileOpener;
            this.adRequestScheduler = adRequestScheduler;
    }

    private int getPathColumn(Cursor cursor){
            if(!columnResolved){
                columnIndex = cursor.getColumnIndexOrThrow("file_path");
                columnResolved = true;
                return columnIndex;
            }
            else return columnIndex;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(index);
        String path = readPath(cursor);
        File file = new File(path);
        InterstitialAdLoader loader = this.adRequestScheduler.getLoader();
        // requestAd() is called only when the command runs, not when the row is tapped.
        Runnable command = () -> fileOpener.openMediaAfterAd(file, this.adRequestScheduler.requestAd());
        if (loader.isAdLoaded())
            loader.runWhenLoaded(command);
        else command.run();
    }

    private String readPath(Cursor cursor){
            return cursor.getString(getPathColumn(cursor));
    }
}
