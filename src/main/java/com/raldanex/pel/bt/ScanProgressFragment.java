/*
 * Shows a modal scanning dialog while a background task runs a Bluetooth scan, then passes the
 * found devices to a callback. onCreateDialog gets the scanner from the factory and starts the
 * task at once. Cancel and Back both cancel the task with interruption, which cuts a blocked scan
 * short. Results reach the callback in onPostExecute on the UI thread.
 */
package com.raldanex.pel.bt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.ActivityMain;
import com.raldanex.pel.R;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.devices.Scanner;
import com.raldanex.pel.devices.ScannerFactory;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Either;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class ScanProgressFragment extends DialogFragment
{
    public interface ScanCallback {
        public void onScanComplete(Set<Device<BluetoothAddress>> devices);
    }
    
    /**
     * A no-op default lets onPostExecute call the callback even if setCallback is never used.
     */
    private ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanComplete(Set<Device<BluetoothAddress>> devices)
        {
            // Do nothing
        }
    };
    
    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    private AsyncTask<?, ?, ?> task;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {   
        Scanner<BluetoothAddress> scanner = Factory.getFactory(ScannerFactory.class).createFor(
                BluetoothAddress.class, null, getActivity());
        
        // The scan starts as soon as the dialog is created. task is assigned here and read by both
        // cancel paths.
        task = new ScanInBackground(scanner).execute();
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.scanning_title))
            .setMessage(getString(R.string.scanning_message))
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // cancel(true) interrupts the worker thread. A cancelled AsyncTask runs
                    // onCancelled instead of onPostExecute, so the callback is not invoked.
                    task.cancel(true);
                    dismiss();
                }
            })
            .create();
        // Keeps outside touches from closing the dialog; Cancel and Back stop the scan.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Back closes the dialog as Cancel does, so the scan stops with it.
        task.cancel(true);
    }

    /**
     * The host activity has to be an ActivityMain, since it is cast to one to release the
     * orientation lock.
     */
    @Override
    public void onDetach()
    {
        // Unset the orientation lock once off this screen.
        super.onDetach();
        ((ActivityMain)getActivity()).setOrientationLock(false);
    }
    
    private void onScanComplete(Set<Device<BluetoothAddress>> devices) {
        callback.onScanComplete(devices);
    }
    
    private class ScanInBackground extends AsyncTask<Void, Void,
            Either<Set<Device<BluetoothAddress>>, IOException>>
    {
        private final Scanner<BluetoothAddress> scanner;
        
        private ScanInBackground(Scanner<BluetoothAddress> scanner)
        {
            this.scanner = scanner;
        }
        
        @Override
        protected Either<Set<Device<BluetoothAddress>>, IOException> doInBackground(Void... nothing)
        {
            // Runs on the AsyncTask worker thread, keeping the scan's blocking wait off the UI
            // thread.
            return Either.fromResult(scanner.scan());
        }
        
        @Override
        protected void onPostExecute(
                Either<Set<Device<BluetoothAddress>>, IOException> scanResult)
        {
            // If get() throws the IOException held by the result, the callback receives an empty
            // set instead of the error.
            try {
                ScanProgressFragment.this.onScanComplete(scanResult.get());
            } catch(IOException e) {
                ScanProgressFragment.this.onScanComplete(Collections.<Device<BluetoothAddress>>emptySet());
            }
        }
    }
}
