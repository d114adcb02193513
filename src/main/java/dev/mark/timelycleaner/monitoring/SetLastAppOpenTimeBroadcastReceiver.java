/*
 * Persists a last-app-open timestamp carried by a broadcast into shared preferences.
 * lastAppOpenTimeKey names both the intent extra and the stored entry. The save runs on a
 * background thread holding the goAsync PendingResult. Because commit() returns a success flag, a
 * failed write triggers an exact wakeup alarm five minutes later that redelivers the same intent.
 */
package dev.mark.timelycleaner.monitoring;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Saves the last app open time carried by the intent, retrying later if saving fails.
 */
public final class SetLastAppOpenTimeBroadcastReceiver extends BroadcastReceiver {
    private Thread thread;
    /**
     * The same string serves as the intent extra name and as the preference key, so senders and
     * readers must both use this field.
     */
    public static String lastAppOpenTimeKey =
            "dev.mark.timelycleaner.monitoring.SetLastAppOpenTimeBroadcastReceiver.LAST_APP_OPEN_TIME_KEY";
    private static String TAG;
    static {
        TAG = SetLastAppOpenTimeBroadcastReceiver.class.getSimpleName();
    }

    static String getTag() {
        return TAG;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        thread = new SaveAppOpenTimeThread(context, intent, goAsync());
        thread.setName(SaveAppOpenTimeThread.class.getSimpleName());
        thread.start();
    }

    private class SaveAppOpenTimeThread extends Thread {
        private final Context context;
        private final Intent intent;
        private final PendingResult pendingResult;

        /**
         * Only the hour and minute are overwritten, so seconds and milliseconds stay from the
         * current time. For example, a call at 14:37:12.500 with no extra stores 09:00:12.500
         * today in local time.
         */
        private boolean saveLastOpenTime(SharedPreferences sharedPreferences, Intent intent) {
            // Default to 9 AM today
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            long defaultLastAppOpenTime = calendar.getTimeInMillis();
            long lastOpenTime = intent.getLongExtra(
                    lastAppOpenTimeKey, defaultLastAppOpenTime);
            // commit() writes synchronously and returns false on failure. That is acceptable here
            // because this runs off the main thread, and the result decides whether to retry.
            return sharedPreferences.edit().putLong(lastAppOpenTimeKey,
                    lastOpenTime).commit();
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
            if (!saveLastOpenTime(sharedPreferences, intent)) {
                // If the last app open time failed to save, retry soon
                long retryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
                AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                // The alarm carries the original intent, so a retry stores the same timestamp
                // rather than a fresh one.
                alarmScheduler.scheduleAlarm(AlarmManager.RTC_WAKEUP, AlarmScheduler.AlarmType.EXACT, intent, 25, retryTime);
                Logger.logDebug(getTag(), "Failed to set app last open time, retrying soon.");
            } else {
                Logger.logDebug(getTag(), "Successfully set app last open time.");
            }
            pendingResult.finish();
        }

        private SaveAppOpenTimeThread(Context context, Intent intent, PendingResult pendingResult) {
            this.context = context;
            this.intent = intent;
            this.pendingResult = pendingResult;
        }
    }
}
