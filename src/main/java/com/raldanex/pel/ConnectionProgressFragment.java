/*
 * Connects to a device in the background while a cancellable progress dialog is shown. setDevice
 * must be called before the fragment is shown; setCallback is optional. onCreateDialog clears the
 * real-time frame values and phasors, picks a Communicator for the device's address class and
 * starts an AsyncTask. On success the connected device is stored in the connected-device
 * repository and then passed to the callback's onConnect; an IOException reaches onFail as its
 * message.
 */
package com.raldanex.pel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.realtime.RealTimeState;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Either;

import java.io.IOException;
import java.util.Objects;

public class ConnectionProgressFragment<T extends Address> extends DialogFragment {



    private Device<T> device;
    /**
     * Assigned in onCreateDialog, so the Cancel button and onCancel can only stop it once the
     * dialog has been created.
     */
    private AsyncTask<Void, Void, Either<Device<T>, IOException>> task;
    /**
     * A no-op default, so the result handlers can call it without a null check when setCallback
     * was never used.
     */
    private ConnectionCallback callback = new ConnectionCallback() {
        @Override public void onConnect(Device<? extends Address> device) {} // do nothing default
        @Override public void onFail(String reason) {} // do nothing default
    };

    /**
     * onConnect receives the device returned by connectTo, not necessarily the one passed in;
     * onFail receives the exception's message, which can be null.
     */
    public interface ConnectionCallback {
        void onConnect(Device<? extends Address> device);
        void onFail(String errorMessage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One restored by the system has lost its device and callback, so it closes at once.
        if (device == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Clears the stored real-time values before the new connection starts.
        RealTimeState.setFrameValues(null);
        RealTimeState.setPhasors(null);

        // The Communicator is chosen by the runtime class of the device's address, so each Address
        // subtype can get its own communicator.
        final Communicator communicator = Factory.getFactory(CommunicatorFactory.class)
                                                 .createFor(device.getAddress().getClass(), getActivity());
        // execute() runs doInBackground on a worker thread and onPostExecute back on the main
        // thread.
        task = new ConnectInBackground(communicator, device).execute();

        // An empty name falls back to the address text in the message: a device named "" shows its
        // address's toString().
        final String deviceName = device.getName();
        final AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                .setTitle(getString(R.string.connecting_instrument_title))
                .setMessage(getString(R.string.connecting_instrument_message,
                        deviceName.isEmpty() ? device.getAddress().toString() : deviceName))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
                        // neither onConnect nor onFail reaches the callback.
                        task.cancel(true);
                        ConnectionProgressFragment.this.dismiss();
                    }
                }).create();
        // Touching outside does not close the dialog; Cancel and Back stop the task.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }


    /**
     * Carries either the connected device or the IOException from the worker thread to the main
     * thread inside one Either.
     */
    private class ConnectInBackground extends AsyncTask<Void, Void, Either<Device<T>, IOException>> {
        private final Communicator<T> communicator;
        private final Device<T> device;

        private ConnectInBackground(Communicator<T> communicator, Device<T> device) {
            this.communicator = communicator;
            this.device = device;
        }

        @Override
        protected Either<Device<T>, IOException> doInBackground(Void... unused) {
            try {
                // Only IOException is wrapped; any other exception from connectTo is not turned
                // into an error result.
                return Either.fromResult(communicator.connectTo(device)); 
            } catch (IOException e) {
                return Either.fromError(e);
            }

        }

        @Override
        protected void onPostExecute(Either<Device<T>, IOException> result) {
            try {
                // get() either yields the device or throws an IOException, which routes the result
                // to onConnect or onFailure.
                onConnect(result.get());
            } catch (IOException e) {
                onFailure(e);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back closes the dialog as Cancel does, so the connection stops with it.
        task.cancel(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setDevice(Device<T> device) {
        // A null device is rejected here with a NullPointerException rather than later in
        // onCreateDialog.
        Objects.requireNonNull(device, "Cannot attempt to connect to a null device");
        this.device = device;
    }

    public void setCallback(ConnectionCallback callback) {
        Objects.requireNonNull(callback, "Cannot register a null callback");
        this.callback = callback;
    }

    private void onConnect(final Device<T> device) {
        // The repository is updated before the callback runs, so the device is already recorded
        // when onConnect is called.
        Factory.getFactory(ConnectedDeviceRepositoryFactory.class)
               .create()
               .setConnectedDevice(device);
        callback.onConnect(device);
    }

    private void onFailure(IOException e) {
        callback.onFail(e.getMessage());
    }
}
