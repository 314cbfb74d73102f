package com.raldanex.pel.config;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Configuration preference utility subclass to select times.
 */
public class ConfigRecordTimePicker extends DialogPreference
{
    /**
     * The interface between this popup control and the overall configuration.
     */
    public interface Callback
    {
        /**
         * Identifies a selected time.
         *
         * @param timeInSeconds time in seconds since the epoch in GMT.
         */
        void updateTime(Long timeInSeconds);

        /**
         * Show the user that an update is in progress.
         */
        void showProgress();

        /**
         * Hide the progress indication.
         */
        void hideProgress();
    }

    // The widget used to show the current time
    private TimePicker mPicker;
    // Used in calculations
    Calendar mCalendar = new GregorianCalendar();
    // The current time setting
    private Long mSetTimeInMillis = 0L;
    // Called with the new time setting
    private Callback mCallback;

    /**
     * Creates an instance of the panel by XML inflation
     *
     * @param context The context holding the environment this instance is to be used in.
     * @param attrs   The custom XML attributes referenced by this instance.
     */
    public ConfigRecordTimePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Creates an instance of the panel by XML inflation
     *
     * @param context      The context holding the environment this instance is to be used in.
     * @param attrs        The custom XML attributes referenced by this instance.
     * @param defStyleAttr The (custom) default style of this instance.
     */
    public ConfigRecordTimePicker(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A new picker is built each time the dialog opens, so it starts from the latest value passed
     * to setPickerTime.
     */
    @Override
    protected View onCreateDialogView()
    {
        // No saved view set in the XML, so make up one to use here
        mPicker = new TimePicker(getContext());

        // What we'll actually pick
        mCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Hour and minute are read in GMT, so the picker shows the GMT time of the stored value,
        // not local time.
        mCalendar.setTimeInMillis(mSetTimeInMillis);

        // Set local format appropriately
        mPicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        // Show the current selection
        mPicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        mPicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));

        return mPicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        super.onClick(dialog, which);

        // Only the positive button reads the picker; any other button leaves the callback
        // uncalled.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            // Commits a value still being typed, then reads the time off the picker
            mPicker.clearFocus();
            new AsyncTaskWrite().execute();
        }
    }

    /**
     * Allow external setting of the picker time.
     *
     * @param pickerTime The time to set.
     */
    public void setPickerTime(Long pickerTime)
    {
        // Save the input value
        mSetTimeInMillis = pickerTime;
    }

    /**
     * Connect the picked time to the holder of the semantics of each time picker option.
     *
     * @param callback Called with the new time.
     */
    public void setCallback(Callback callback)
    {
        // Save the callback
        mCallback = callback;
    }

    /**
     * Read the picked time, pass it to the callback, and hide the progress indication.
     */
    private class AsyncTaskWrite extends AsyncTask<Void, Void, Void>
    {
        public AsyncTaskWrite()
        {
        }

        /**
         * Runs on the main thread before the read. setCallback must have been called, since
         * showProgress is invoked with no null check.
         */
        @Override
        protected void onPreExecute()
        {
            // Show that an update is in progress
            mCallback.showProgress();

            // Let go of the user input field
            mPicker.clearFocus();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Put them in the calendar for time management
            mCalendar.set(Calendar.HOUR_OF_DAY, mPicker.getCurrentHour());
            mCalendar.set(Calendar.MINUTE, mPicker.getCurrentMinute());
            // Seconds are zeroed; the date stays as set by setPickerTime.
            mCalendar.set(Calendar.SECOND, 0);

            return null;
        }

        /**
         * For example, a stored day starting at 0 ms with 08:30 picked gives 30600000 ms, which is
         * passed on as 30600 s.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Pass the time picked, in seconds, to the callback
            mCallback.updateTime(Math.round(mCalendar.getTimeInMillis() / 1E3d));

            // Done updating
            mCallback.hideProgress();
        }
    }
}
