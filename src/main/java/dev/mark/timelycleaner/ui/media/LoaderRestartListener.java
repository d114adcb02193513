/*
 * Restarts a fragment's cursor loader when the cleaning-eligibility time setting changes, so its
 * list is queried again; every other preference key is ignored.
 */
package dev.mark.timelycleaner.ui.media;

import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import dev.mark.timelycleaner.utilities.Logger;

public class LoaderRestartListener implements SharedPreferences.OnSharedPreferenceChangeListener{

    private final Fragment fragment;
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    public LoaderRestartListener(@NonNull Fragment fragment,
                                 @NonNull LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks){
            this.fragment = fragment;
            this.loaderCallbacks = loaderCallbacks;
    }
    @Override
    public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences
                                            , @NonNull String key) {
        if(keysEqual(key, "dev.mark.timelycleaner.cleaning.MediaCleaningJobService.cleaning_eligibility_time_constraint")){
            // A change that arrives while the fragment is not added is dropped, not queued for
            // later.
            if(this.fragment.isAdded()){
                // Loader id 0 with no arguments; restartLoader discards any existing loader with
                // that id and creates a new one through loaderCallbacks.
                fragment.getLoaderManager().restartLoader(0, null, this.loaderCallbacks);
                
                Logger.logDebug(fragment.getClass().getSimpleName(), "Loader restarted");
            }
        }
    }
    private boolean keysEqual(@NonNull String key1, @NonNull String key2){
        return key1.equals(key2);
    }
}
