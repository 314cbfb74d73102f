/*
 * Lets the user pick an hour and minute in a dialog, saves the result as this preference's long
 * value, and writes it to the connected instrument. onCreateDialogView seeds the TimePicker from
 * the phone clock minus an offset set through setPickerTime. Confirming the dialog starts
 * AsyncTaskWrite, which moves the picked time into the shared mCalendar, persists it and sends it
 * through a Communicator. Callback is used without a null check, so setCallback must be called
 * before the dialog is confirmed.
 */
package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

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

public class ConfigInstrumentTime extends DialogPreference {
    private TimePicker mPicker;
    /**
     * Keeps the date seeded in onCreateDialogView; the task replaces only hour, minute and second.
     */
    Calendar mCalendar = new GregorianCalendar();
    /**
     * Offset in millis subtracted from the phone clock; both constructors set it to 0 so the
     * picker starts at the current time.
     */
    private Long mTimeDifferenceInMillis;

    private Callback mCallback;

    public interface Callback {
        void showProgress();

        void hideProgress();

        void updateTime(Long currentTimeMillis);
    }

    public ConfigInstrumentTime(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mTimeDifferenceInMillis = Long.valueOf(0);
    }

    public ConfigInstrumentTime(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mTimeDifferenceInMillis = Long.valueOf(0);
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new TimePicker(getContext());
        mCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // An offset of 3600000 opens the picker one hour behind the current GMT time.
        mCalendar.setTimeInMillis(System.currentTimeMillis() - mTimeDifferenceInMillis);
        // Follows the phone's 12/24-hour setting, so the picker's display matches the rest of the
        // system.
        mPicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        mPicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        mPicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
        return mPicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // Clearing focus applies any typed hour or minute; only the positive button triggers a
        // write.
        if (which == DialogInterface.BUTTON_POSITIVE) {mPicker.clearFocus(); new AsyncTaskWrite().execute();}
    }

    /**
     * Despite its name, this stores an offset that is subtracted from the clock, not an absolute
     * time.
     */
    public void setPickerTime(Long currentTimeInMillis) { mTimeDifferenceInMillis = currentTimeInMillis; }

    public void setCallback(Callback callback) { mCallback = callback; }

    private class AsyncTaskWrite extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            mCallback.showProgress();
            // Runs on the UI thread, so the picker's values are settled before doInBackground
            // reads them.
            mPicker.clearFocus();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            mCalendar.set(Calendar.HOUR_OF_DAY, mPicker.getCurrentHour());
            mCalendar.set(Calendar.MINUTE, mPicker.getCurrentMinute());
            // Seconds are zeroed, so picking 14:37 stores 14:37:00 whatever the clock showed when
            // the dialog opened.
            mCalendar.set(Calendar.SECOND, 0);
            // Saved before the device is contacted, so the local value survives a failed write.
            persistLong(mCalendar.getTimeInMillis());
            final Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
            // With no connected device the task returns false and the error alert is shown.
            if(connectedDevice.isPresent()){
                final Device device = connectedDevice.get();
                final Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getContext());
                try {
                    mCalendar.setTimeZone(TimeZone.getDefault());
                    // Both arguments get the same Date; an IOException turns into false.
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
                // The callback receives the millis of the time just written.
                mCallback.updateTime(mCalendar.getTimeInMillis());
                mCallback.hideProgress();
            } else {
                mCallback.hideProgress();
                new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.saving_configuration_error_title))
                        .setMessage(getContext().getString(R.string.communications_error_message))
                        .setPositiveButton(getContext().getString(R.string.okay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        }
    }
}
