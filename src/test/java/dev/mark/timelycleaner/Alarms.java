/*
 * Looks up alarms in Robolectric's shadow AlarmManager by the receiver class named in each alarm's
 * PendingIntent, and offers a polling variant for alarms that the app sets from background
 * threads.
 */
package dev.mark.timelycleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The alarms the app has set, found by the receiver they go to. */
public final class Alarms {
    private Alarms() {
    }

    /** The alarm set for the receiver, or null. */
    public static ScheduledAlarm to(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Compares the class name of the component in the intent that the PendingIntent saved;
            // the first match in scheduled order wins.
            if (receiver.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Waits for the alarm the app sets for the receiver on its own threads. */
    public static ScheduledAlarm awaitTo(Class<?> receiver) {
        Await.until(() -> to(receiver) != null);
        // Looks the alarm up again after the wait, because the loop keeps only the boolean.
        return to(receiver);
    }
}
