/*
 * Records the current time as the last app-open time by sending it in an explicit broadcast to
 * SetLastAppOpenTimeBroadcastReceiver. The time is taken when run executes, not when the object is
 * built.
 */
package dev.mark.timelycleaner.monitoring;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

public class SetLastAppOpenTimeRunnable implements Runnable
{
    private final Context context;

    public SetLastAppOpenTimeRunnable(Context context)
    {
        this.context = context;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void run()
    {
        Intent intent = new Intent(context, SetLastAppOpenTimeBroadcastReceiver.class);
        intent.putExtra(SetLastAppOpenTimeBroadcastReceiver.lastAppOpenTimeKey, System.currentTimeMillis());

        context.sendBroadcast(intent);
    }
}
