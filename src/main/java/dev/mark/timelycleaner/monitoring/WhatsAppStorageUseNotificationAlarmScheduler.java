/*
 * Schedules the inexact storage-use notification alarm one week after the later of two stored
 * times: the last app-open time and the last notification-posted time. When neither has ever been
 * recorded, it instead records the current time as the first app-open time and schedules nothing.
 */
package dev.mark.timelycleaner.monitoring;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dev.mark.timelycleaner.utilities.AlarmScheduler;
import dev.mark.timelycleaner.utilities.Logger;

import java.util.concurrent.TimeUnit;

final class WhatsAppStorageUseNotificationAlarmScheduler
{
    private final Context context;
    private final AlarmScheduler alarmScheduler;
    private final String tag = WhatsAppStorageUseNotificationAlarmScheduler.class.getSimpleName();

    WhatsAppStorageUseNotificationAlarmScheduler(Context context, AlarmScheduler alarmScheduler)
    {
        this.context = context;
        this.alarmScheduler = alarmScheduler;
    }

    void scheduleNotification()
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dev.mark.timelycleaner.ui.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        long milliSecondsInAWeek = TimeUnit.DAYS.toMillis(7);
        long anAppOpenTimestamp = sharedPreferences.getLong(SetLastAppOpenTimeBroadcastReceiver.lastAppOpenTimeKey, 0);
        long aNotificationPostedTimestamp = sharedPreferences.getLong("dev.mark.timelycleaner.monitoring.PostWhatsAppStorageUseNotificationJobIntentService.NOTIFICATION_LAST_POSTED_TIME", 0);
        boolean appWasNeverOpen = anAppOpenTimestamp == 0;
        boolean notificationWasNeverPosted = aNotificationPostedTimestamp == 0;
        long notificationTime;

        if (appWasNeverOpen && notificationWasNeverPosted)
        {
            SetLastAppOpenTimeRunnable setTheFirstAppOpenTime = new SetLastAppOpenTimeRunnable(context);
            setTheFirstAppOpenTime.run();
        }

        else
        {
            // Example: opened at time T and last posted at T plus 2 days gives T plus 9 days. When
            // only one timestamp is set, the other reads as 0, so the set one wins.
            if (anAppOpenTimestamp > aNotificationPostedTimestamp)
                notificationTime = anAppOpenTimestamp + milliSecondsInAWeek;
            else
                notificationTime = aNotificationPostedTimestamp + milliSecondsInAWeek;

            Intent toLaunchTheActionIntent = new Intent(context, InitiatePostingOfWhatsAppStorageUseNotificationBroadcastReceiver.class);
            Logger.logDebug(tag, " Scheduled storage use notification");

            // Request code 23 and the receiver class match the PendingIntent that
            // WhatsAppStorageUseNotificationCanceller builds, which is what lets that class cancel
            // this alarm.
            alarmScheduler.scheduleAlarm(AlarmManager.RTC, AlarmScheduler.AlarmType.INEXACT, toLaunchTheActionIntent, 23, notificationTime);
        }
    }
}
