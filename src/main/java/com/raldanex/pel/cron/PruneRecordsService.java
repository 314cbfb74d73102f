/*
 * Deletes stale device records on the IntentService worker thread when ReaperReceiver starts it,
 * then releases the wake lock that startWakefulService acquired for the intent.
 */
package com.raldanex.pel.cron;

import android.app.IntentService;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.raldanex.pel.database.DataAccessObject;

public class PruneRecordsService extends IntentService {

    public PruneRecordsService() {
        super("RecentDevicesReaper");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new DataAccessObject(this).pruneOldDevices();
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

}
