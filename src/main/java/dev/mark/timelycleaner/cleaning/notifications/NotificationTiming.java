package dev.mark.timelycleaner.cleaning.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for determining how long to delay the next
 * notification based upon a given notification's type.
 * This class also takes into account the user's cleaning schedule.
 */
public final class NotificationTiming {
    /**
     * Given a notification's type, this method determines how long the
     * next "reminder" notification should wait before appearing.
     *
     * @param identifier the current notification's type.
     * @param context    the application's {@link Context} object.
     * @return the delay, in milliseconds, before the next notification should appear.
     */
    public static long getNotificationDelayMillis(String identifier, Context context) {
        // Only the third notification's follow-up waits for a schedule-dependent interval. Every
        // other type is shown again after a fixed 15 hours, which is 54,000,000 ms.
        if (isThirdNotification(identifier)) {
            int hours = getScheduleIntervalHours(context);
            return TimeUnit.HOURS.toMillis(hours);
        } else {
            return TimeUnit.HOURS.toMillis(15);
        }
    }

    private static boolean isThirdNotification(String identifier) {
        // This is an exact string match. A null identifier throws NullPointerException here.
        return identifier.equals("dev.mark.timelycleaner.cleaning.notifications.Notifications.third_notification");
    }

    /**
     * The flags are checked in a fixed order: weekly, thirty-day, fourteen-day, then daily. If
     * several are true, the first one wins. Daily yields zero hours. If no flag is set this
     * throws, so a schedule must be stored before a third notification is handled.
     */
    private static int getScheduleIntervalHours(Context context) {
        final int fourDays = 96;
        final int elevenDays = 264;
        final int twentySevenDays = 648;

        SharedPreferences preferences = context.getSharedPreferences(
                "dev.mark.timelycleaner.ui.SettingsActivity.shared_preference",
                Context.MODE_PRIVATE);

        boolean weekly = preferences.getBoolean(
                "dev.mark.timelycleaner.ui.SettingsActivity.weekly_schedule",
                false);

        boolean thirtyDay = preferences.getBoolean(
                "dev.mark.timelycleaner.ui.SettingsActivity.thirty_day_schedule",
                false);

        boolean fourteenDay = preferences.getBoolean(
                "dev.mark.timelycleaner.ui.SettingsActivity.fourteen_day_schedule",
                false);

        boolean daily = preferences.getBoolean(
                "dev.mark.timelycleaner.ui.settings.CleaningScheduleSettingsActivity.daily_schedule",
                false);

        if (weekly)
            return fourDays;
        else if (thirtyDay)
            return twentySevenDays;
        else if (fourteenDay)
            return elevenDays;
        else if (daily)
            return 0;

        throw new RuntimeException("No schedule is set");
    }
}
