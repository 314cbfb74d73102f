/*
 * Shows a cancellable progress dialog while a background task scans from a given WiFi address,
 * then hands the found devices or the failure to a ScanCallback. The host must call setAddress and
 * setCallback before the dialog is shown. onCreateDialog asks ScannerFactory for a scanner, starts
 * the task and builds the dialog. onPostExecute then delivers the outcome on the main thread.
 */
package com.raldanex.pel.wifi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.R;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.devices.Scanner;
import com.raldanex.pel.devices.ScannerFactory;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Either;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;

public class ScanProgressFragment extends DialogFragment {
    private WifiAddress address;

    private ScanCallback mCallback;
    /**
     * Held so that the Cancel button and onCancel can stop the scan.
     */
    private AsyncTask<Void, Void, Either<Set<Device<WifiAddress>>, IOException>> task;

    public void setCallback(ScanCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One restored by the system has lost its address and callback, so it closes at once.
        if (address == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final Scanner<WifiAddress> scanner = Factory.getFactory(ScannerFactory.class).createFor(WifiAddress.class, address, getActivity());
        // The scan starts when the dialog is built, not when setAddress is called.
        task = new ScanInBackground(scanner).execute();
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.scanning_title))
                .setMessage(getString(R.string.scanning_message))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) may interrupt the scanning thread, and a cancelled
                        // AsyncTask calls onCancelled instead of onPostExecute, so the callback is
                        // not told of the scan's outcome.
                        task.cancel(true);
                        ScanProgressFragment.this.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside closes the dialog as Cancel does, so the scan stops with it.
        task.cancel(true);
    }

    public void setAddress(WifiAddress address) {
        this.address = Objects.requireNonNull(address, "Cannot scan a null address");
    }

    private class ScanInBackground extends AsyncTask<Void, Void, Either<Set<Device<WifiAddress>>, IOException>> {
        private final Scanner<WifiAddress> scanner;

        private ScanInBackground(Scanner<WifiAddress> scanner) {
            this.scanner = scanner;
        }

        @Override
        protected Either<Set<Device<WifiAddress>>, IOException> doInBackground(Void... voids) {
            // The scan result is wrapped so that onPostExecute can unwrap it with get and route a
            // thrown IOException to onScanFailed.
            return Either.fromResult(scanner.scan());
        }

        @Override
        protected void onPostExecute(Either<Set<Device<WifiAddress>>, IOException> result) {
            try {
                // get either returns the device set or rethrows the held IOException, which picks
                // the callback that runs.
                ScanProgressFragment.this.onScanComplete(result.get());
            } catch (IOException e) {
                ScanProgressFragment.this.onScanFailed(e);
            }
        }
    }

    private void onScanComplete(Set<Device<WifiAddress>> devices) {
        // mCallback must have been set, or this throws NullPointerException.
        mCallback.onScanComplete(devices);
    }

    private void onScanFailed(IOException e) {
        mCallback.onScanFailed(e);
    }

    public interface ScanCallback {
        void onScanComplete(Set<Device<WifiAddress>> devices);

        void onScanFailed(IOException e);
    }
}
