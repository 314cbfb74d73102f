package com.raldanex.pel.config;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Configuration preference utility subclass to select dates.
 * <p>
 * The selected date is reported as the time in seconds since the epoch in GMT.
 */
public class ConfigRecordDatePicker extends DialogPreference
{
    /**
     * The interface between this popup control and the overall configuration.
     */
    public interface Callback
    {
        /**
         * Identifies a selected date.
         *
         * @param timeInSeconds Time in seconds since the epoch on the selected day in GMT.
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

    // The widget used to show the current date
    private DatePicker mPicker;
    // Used in calculations
    private Calendar mCalendar = new GregorianCalendar();
    // The current time setting
    private Long mSetTimeInMillis = 0L;

    // The earliest date that can be set
    private long mMinTimeInMillis = 0L;
    // Called with the new time setting
    private Callback mCallback;

    /**
     * Creates an instance of the panel by XML inflation
     *
     * @param context The context holding the environment this instance is to be used in.
     * @param attrs   The custom XML attributes referenced by this instance.
     */
    public ConfigRecordDatePicker(Context context, AttributeSet attrs)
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
    public ConfigRecordDatePicker(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A new picker is built each time the dialog opens, so it starts from the latest values passed
     * to setPickerTime and SetMinTime.
     */
    @Override
    protected View onCreateDialogView()
    {
        // No saved view set in the XML, so make up one to use here
        mPicker = new DatePicker(getContext());

        // What we'll actually pick
        mCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The calendar works in GMT, so the picker shows the GMT date of the stored time; with the
        // default of 0 that is 1 January 1970. The stored time of day is kept and carried into the
        // result.
        mCalendar.setTimeInMillis(mSetTimeInMillis);

        // Where the limits of what to show start
        if (0 != mMinTimeInMillis)
        {
            // Zero is taken to mean no lower limit, so the epoch itself cannot be set as a
            // minimum.
            mPicker.setMinDate(mMinTimeInMillis);
        }

        // Show the current selection
        mPicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));

        return mPicker;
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
    void setPickerTime(Long pickerTime)
    {
        // Save the input value
        mSetTimeInMillis = pickerTime;

        // If the picker is already set up
        if (mPicker != null)
        {
            // Apply the earliest selectable date to it
            mPicker.setMinDate(mMinTimeInMillis);
        }
    }

    /**
     * Set the earliest time that can be selected.
     *
     * @param minTime A time.
     */
    void SetMinTime(Long minTime)
    {
        // Save the limit
        mMinTimeInMillis = minTime;
    }

    /**
     * Connect the picked time to the holder of the semantics of each date picker option.
     *
     * @param callback Called with the new time.
     */
    public void setCallback(Callback callback)
    {
        // Save the callback
        mCallback = callback;
    }

    /**
     * Read the picked date, pass it to the callback, and hide the progress indication.
     */
    private class AsyncTaskWrite extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            // setCallback must be called before a date is confirmed, because every callback method
            // is invoked with no null check.
            mCallback.showProgress();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Put them in the calendar for time management
            mCalendar.set(Calendar.YEAR, mPicker.getYear());
            // DatePicker and Calendar both count months from 0, so the value passes through
            // unchanged.
            mCalendar.set(Calendar.MONTH, mPicker.getMonth());
            mCalendar.set(Calendar.DAY_OF_MONTH, mPicker.getDayOfMonth());

            return null;
        }

        /**
         * Milliseconds are rounded to the nearest second; for example, 86400500 ms gives 86401 s.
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
