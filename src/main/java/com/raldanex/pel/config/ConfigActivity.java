/*
 * Keeps a configuration lock on the connected device while this preference screen is open, and can
 * enable or disable preferences according to whether recording is running. Creating the activity
 * starts a repeating job, and destroying it cancels that job. Each run starts an AsyncTask that
 * looks up the connected device, picks a communicator for its address type and sends the lock
 * command. The task's result is then logged on the UI thread. updatePreferencesEnabled walks the
 * preference tree and reads the shared recording flag from State.
 */
package com.raldanex.pel.config;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.ListAdapter;

import com.raldanex.pel.R;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Either;
import com.raldanex.pel.util.Optional;
import com.raldanex.pel.util.Schedulers;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class ConfigActivity extends PreferenceActivity {

    private Context context = this;
    /**
     * Handle to the repeating lock job, kept so that onDestroy can stop it.
     */
    private ScheduledFuture<?> lockFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in place before any views are
        // created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        holdLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lockFuture != null) {
            // cancel(true) stops further runs and interrupts a run still waiting on its task, so
            // the loop does not outlive the activity.
            lockFuture.cancel(true);
        }
    }

    /**
     * A null argument means start from the root screen, found by its key. Nested screens are
     * handled recursively. Categories are neither changed nor recursed into. Every other
     * preference is enabled only while no recording is running, except the recording start/stop
     * preference, which this method never touches.
     */
    protected void updatePreferencesEnabled(PreferenceScreen preferenceScreen) {
        if (preferenceScreen == null) {
            preferenceScreen = (PreferenceScreen)findPreference(getString(R.string.preference_screen_key));
        }
        ListAdapter listAdapter = preferenceScreen.getRootAdapter();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            Preference preference = (Preference)listAdapter.getItem(i);
            if( preference instanceof PreferenceScreen || preference instanceof PreferenceCategory )
            {
                //This is a Category, so dive down into it
                if( preference instanceof PreferenceScreen) {
                    updatePreferencesEnabled((PreferenceScreen) preference);
                }
            }
            else {  //Regular preference, so do something with it
                // Calling equals on the resource string means a preference with a null key does
                // not match and gets enabled or disabled normally.
                if (!getString(R.string.config_recording_start_stop_key).equals(preference.getKey()))
                preference.setEnabled(!State.getInstance().isRecording());
            }
        }
    }

    private void holdLock()
    {
        // The first run is immediate, then each run starts one second after the previous one ends.
        // A run waits for its task, so the delay counts from the end of the device I/O.
        lockFuture = Schedulers.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from get(), such as an interrupt after cancel or a failure
                    // inside the task, is caught and logged here rather than leaving run().
                    new AsyncTaskAcquireLock().execute().get();
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Could not acquire lock", e);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);

    }

    /**
     * The result is true when the lock command was sent, false when no device is connected, or the
     * IOException the command threw.
     */
    private class AsyncTaskAcquireLock extends AsyncTask<Void, Void, Either<Boolean, IOException>> {


        @SuppressWarnings("deprecation")
        public AsyncTaskAcquireLock() {

        }

        @Override
        protected Either<Boolean, IOException> doInBackground(Void... nothing) {
            // The device is looked up again on each run, so a device that connects or disconnects
            // between runs is picked up.
            Optional<Device<? extends Address>> deviceOptional = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
            if(deviceOptional.isPresent()) {
                Device device = deviceOptional.get();
                // The communicator is chosen by the runtime class of the device's address.
                Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getApplicationContext());
                try {
                    communicator.setPELConfigLock();
                    return Either.fromResult(true);
                } catch (IOException e){
                    return Either.fromError(e);
                }
            } else {
                return Either.fromResult(false);
            }

        }

        @Override
        protected void onPostExecute(Either<Boolean, IOException> isLockedCommand) {
            try {
                // get() returns the boolean or rethrows the stored IOException. A false result,
                // which means no connected device, logs the "Lock taken" message.
                if(!isLockedCommand.get()) {
                    Log.e(getClass().getName(), "Could not acquire lock. Lock taken.");
                }
            } catch (IOException e) {
                Log.e(getClass().getName(), "Could not acquire lock.", e);
            }
        }

    }

}
