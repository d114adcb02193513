/*
 * Lets one caller per cycle claim the total-files update. The first call finds the flag false,
 * sets it and returns true; later calls return false until other code clears the key. The method
 * is synchronized on the class, and apply updates the in-memory preferences at once.
 */
package dev.mark.timelycleaner.monitoring;

import android.content.Context;
import android.content.SharedPreferences;

public class TotalMediaFilesFoundUpdateViabilityChecker
{
    public static String updatedThisCycleKey = "dev.mark.timelycleaner.monitoring.TotalMediaFilesFoundUpdateViabilityChecker.total_media_files_found_value_updated_this_cycle";

    public synchronized static boolean tryClaimCycleUpdate(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean(updatedThisCycleKey, false))
        {
            sharedPreferences.edit().putBoolean(updatedThisCycleKey, true).apply();
            return true;
        }

        return false;
    }
}
