/*
 * Lets the user pick a date in a dialog, saves it as this preference's long value, and writes it
 * to the connected instrument. onCreateDialogView fills the DatePicker from the phone clock minus
 * an offset set through setCurrentTimeDifference. Confirming the dialog starts AsyncTaskWrite,
 * which copies the picked day into the shared mCalendar, persists its millis and sends it through
 * a Communicator. The task calls Callback without a null check, so setCallback must come before
 * the dialog is confirmed.
 */
package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.raldanex.pel.R;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Optional;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ConfigInstrumentDate extends DialogPreference {
    private DatePicker mPicker;
    /**
     * Shared by dialog setup and the background write: only year, month and day are overwritten
     * later, so the time of day seeded in onCreateDialogView carries into the saved value.
     */
    Calendar mCalendar = new GregorianCalendar();
    /**
     * Offset subtracted from the phone clock to place the picker; it starts at 0, which shows
     * today.
     */
    private Long mTimeDifferenceInMillis = Long.valueOf(0);

    private Context mContext;

    private Callback mCallback;

    public interface Callback {
        void showProgress();

        void hideProgress();

        void updateTime(Long currentTimeInMillis);
    }

    public ConfigInstrumentDate(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ConfigInstrumentDate(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new DatePicker(getContext());
        mCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // With an offset of 86400000 (one day), the picker opens on yesterday's GMT date.
        mCalendar.setTimeInMillis(System.currentTimeMillis() - mTimeDifferenceInMillis);
        mPicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        return mPicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // Clearing focus applies a value still being typed into the picker before the task reads
        // it; any other button leaves everything unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE) {mPicker.clearFocus(); new AsyncTaskWrite().execute();}
    }

    public void setCurrentTimeDifference(Long currentTimeInMillis) { mTimeDifferenceInMillis = currentTimeInMillis; }

    public void setCallback(Callback callback) { mCallback = callback; }

    private class AsyncTaskWrite extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            mCallback.showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            mCalendar.set(Calendar.YEAR, mPicker.getYear());
            mCalendar.set(Calendar.MONTH, mPicker.getMonth());
            mCalendar.set(Calendar.DAY_OF_MONTH, mPicker.getDayOfMonth());
            // Persisted before the device is contacted, so the local value is kept even when the
            // write later fails.
            persistLong(mCalendar.getTimeInMillis());
            final Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
            // With no connected device the result is false, and onPostExecute shows the error
            // alert.
            if(connectedDevice.isPresent()){
                final Device device = connectedDevice.get();
                final Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getContext());
                try {
                    mCalendar.setTimeZone(TimeZone.getDefault());
                    // The same Date is passed as both arguments; an IOException becomes false
                    // rather than escaping the task.
                    communicator.setPELTime(mCalendar.getTime(), mCalendar.getTime(), false);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The failure branch shows an alert in place of the progress.
            if (success) {
                // Runs on the UI thread; the callback receives the millis of the date just
                // written.
                mCallback.updateTime(mCalendar.getTimeInMillis());
                mCallback.hideProgress();
            } else {
                mCallback.hideProgress();
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.saving_configuration_error_title))
                        .setMessage(mContext.getString(R.string.communications_error_message))
                        .setPositiveButton(mContext.getString(R.string.okay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        }
    }
}
