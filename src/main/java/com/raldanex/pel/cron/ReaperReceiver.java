/*
 * Schedules a roughly daily alarm whose broadcast returns to this receiver, which starts
 * PruneRecordsService under a wake lock.
 */
package com.raldanex.pel.cron;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class ReaperReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent pruneIntent = new Intent(context, PruneRecordsService.class);
        startWakefulService(context, pruneIntent);
    }

    public static void initializeReaper(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context,
                ReaperReceiver.class), 0);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Only hour and minute change, so the first trigger is 23:59 today with the current
        // seconds and milliseconds kept.
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        // RTC does not wake a sleeping device; the alarm is delivered when it next wakes.
        alarm.setInexactRepeating(AlarmManager.RTC, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);

    }
}
