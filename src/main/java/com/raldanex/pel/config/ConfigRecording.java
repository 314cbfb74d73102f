/*
 * Runs the recording configuration screen: it works out a recording start and end time and keeps
 * them in step with the date and time pickers, shared preferences and the duration list, and lets
 * the user schedule or stop a recording. Start and end times live in fields as milliseconds and in
 * shared preferences as seconds. updateConfigScreen builds the whole screen: it derives the clock
 * offset, clamps the window, wires every listener and picker callback, and then writes the times
 * back. Changes to the option boxes feed updateRecordingDuration, which asks the connected
 * device's communicator for an estimated maximum length. Starting or stopping goes through a
 * confirmation dialog and then an AsyncTask, which talks to the device off the UI thread and
 * reports back on it.
 */
package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.raldanex.pel.ActivityMain;
import com.raldanex.pel.FragmentTools;
import com.raldanex.pel.R;
import com.raldanex.pel.ResultCodes;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.Configurator;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.devices.RecordingFailedException;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Either;
import com.raldanex.pel.util.Optional;

import java.io.IOException;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

public class ConfigRecording extends ConfigActivity
{
    public static final String isDefaultRecordingTimeFallbackKey = "isDefaultRecordingTimeFallback";

    /**
     * Time zone id for the date and time formatters and for the offset used with devices older
     * than model 105.
     */
    private static final String GMT = "GMT";


    /**
     * Default shared preferences, assigned in onCreate before updateConfigScreen reads them.
     */
    private SharedPreferences mSharedPreferences;


    /**
     * Earliest allowed start (now plus one minute, in the device's time frame) and earliest
     * allowed end (start plus one minute), both in milliseconds.
     */
    private long mMinStartTimeNow, mMinEndTimeDueToStart;
    /**
     * Chosen window in milliseconds. The matching preferences hold the same instants in seconds,
     * so every write divides by 1000 and every read multiplies by 1000.
     */
    private long mRecordingStartTime, mRecordingEndTime;
    /**
     * Ensures the four picker lookups run once, even though updateConfigScreen runs again after a
     * recording is stopped.
     */
    private boolean mInited = false;
    private ConfigRecordDatePicker preferenceStartDate;
    private ConfigRecordTimePicker preferenceStartTime;
    private ConfigRecordDatePicker preferenceEndDate;
    private ConfigRecordTimePicker preferenceEndTime;
    /**
     * Milliseconds subtracted from the system clock to get "now" in the frame the pickers display.
     */
    private long mMillisDifference;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate so it applies when the window is built.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // The preference tree must be inflated before updateConfigScreen, because every
        // findPreference there depends on it.
        addPreferencesFromResource(R.xml.preferences_recording);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        updateConfigScreen();
    }

    /**
     * Sets the summary of the maximum-duration row from the communicator's estimate for the given
     * options. Every option listener calls it with the proposed value, because that value is not
     * yet stored.
     */
    private void updateRecordingDuration(int demandPeriod, boolean recordOneSecondTrends, boolean includeOneSecondHarmonics, boolean includeTwoHundredMillisecondTrends, boolean recordAggregatedHarmonics) {
        Preference maxRecordingDurationPreference = findPreference(getString(R.string.config_recording_max_recording_duration_key));

        Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
        Device device = connectedDevice.get();
        Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getApplicationContext());

        // A negative count is the no-SD-card case. Below 72 hours the estimate is shown in hours,
        // otherwise in whole days.
        int hours = communicator.getEstimatedRecordingDurationInHours(demandPeriod, recordOneSecondTrends, includeOneSecondHarmonics, includeTwoHundredMillisecondTrends, recordAggregatedHarmonics);

        if (hours < 0)
        {
            maxRecordingDurationPreference.setSummary(getString(R.string.config_recording_max_recording_duration_no_sd_card));
        }
        else if (hours < 72)
        {
            maxRecordingDurationPreference.setSummary(getString(R.string.config_recording_max_recording_duration_hours, hours));
        }
        else
        {
            // Integer division drops partial days; for example, 100 hours shows as 4 days.
            maxRecordingDurationPreference.setSummary(getString(R.string.config_recording_max_recording_duration_days, hours / 24));
        }
    }

    /**
     * Devices older than instrument model 105 do not support aggregated harmonics
     * and 200 ms trends, so those preferences are hidden when connected to one.
     */
    private void hideUnavailablePreferences() {
        Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
        Device device = connectedDevice.get();
        Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getApplicationContext());

        // Without a communicator the model cannot be checked, so both options stay on screen.
        if (communicator == null) return;

        if (!communicator.isInstrumentModel105OrLater()) {
            PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference(getString(R.string.config_recording_key));

            if (preferenceCategory != null) {
                Preference aggregatedHarmonicsPreference = findPreference(getString(R.string.config_recording_record_aggregated_harmonics_key));
                if (aggregatedHarmonicsPreference != null) {
                    // Once they are removed, later findPreference calls for these keys return
                    // null. That is why the listener setup in updateConfigScreen checks them for
                    // null.
                    preferenceCategory.removePreference(aggregatedHarmonicsPreference);
                }

                Preference twoHundredMillisecondTrendsPreference = findPreference(getString(R.string.config_recording_include_two_hundred_millisecond_trends_key));
                if (twoHundredMillisecondTrendsPreference != null) {
                    preferenceCategory.removePreference(twoHundredMillisecondTrendsPreference);
                }
            }
        }
    }


    /**
     * Rebuilds the whole screen from stored preferences and the current clock. It runs from
     * onCreate and again after a successful stop, so each run replaces the listeners and callbacks
     * set by the run before.
     */
    private void updateConfigScreen()
    {
        if (!mInited) {
            preferenceStartDate	= (ConfigRecordDatePicker)findPreference(getString(R.string.config_recording_start_date_key));
            preferenceStartTime	= (ConfigRecordTimePicker)findPreference(getString(R.string.config_recording_start_time_key));
            preferenceEndDate = (ConfigRecordDatePicker)findPreference(getString(R.string.config_recording_end_date_key));
            preferenceEndTime = (ConfigRecordTimePicker)findPreference(getString(R.string.config_recording_end_time_key));
            mInited = true;
        }

        Log.d("PELJNI_Java", "ConfigRecording::updateConfigScreen");

        hideUnavailablePreferences();

        // cts is read once so the time zone offset below uses a single instant.
        long cts = System.currentTimeMillis();
        long pelTimeDifferenceLocal = State.getInstance().getPelTimeDifferenceLocal();
        Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
        Device device = connectedDevice.get();
        Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getApplicationContext());

        // For model 105 and later the offset becomes the device's stored time difference: local is
        // subtracted here and added back below. Example: 3,600,000 - 600,000 + 600,000 =
        // 3,600,000.
        if (communicator != null && communicator.isInstrumentModel105OrLater()) {
            mMillisDifference = State.getInstance().getPelTimeDifference() - pelTimeDifferenceLocal;
        } else {
            // GMT has no offset, so this is always 0. After the line below, older devices end up
            // using the local time difference alone.
            mMillisDifference = TimeZone.getTimeZone(GMT).getOffset(cts);
        }
        mMillisDifference += pelTimeDifferenceLocal;

        // Must follow the offset calculation, since the minimum start is derived from
        // mMillisDifference.
        UpdateMinStartTimeToNow();

        // 1 is shown as "in progress" and 3 as "pending". Only in those states are the stored
        // start and end times reused.
        int recordingStatus = mSharedPreferences.getInt(getString(R.string.config_recording_status_key), 0);

        if (recordingStatus == 1 || recordingStatus == 3) {
            mRecordingStartTime = 1000 * mSharedPreferences.getLong(getString(R.string.config_recording_start_time_key), 0);
            mRecordingEndTime	= 1000 * mSharedPreferences.getLong(getString(R.string.config_recording_end_time_key), 0);
        } else {
            // When opening the screen, start time is set to be something sensible
            // i.e. now, and end time is set to be a week later. As usual, if this
            // has been set to be in the past, then it will be set to be now.

            mRecordingStartTime = mMinStartTimeNow;
            // One week is 604,800,000 ms, which still fits in an int before being added to the
            // long.
            mRecordingEndTime = mMinStartTimeNow + 1000 * 60 * 60 * 24 * 7;
        }

        // If recording start time was set to be in the past
        if (mRecordingStartTime < mMinStartTimeNow)
            mRecordingStartTime = mMinStartTimeNow;

        // The minimum end depends on the start just clamped, so it has to be recomputed before the
        // end is clamped.
        SetValueOfMinEndOfRecording();
        if (mRecordingEndTime < mMinEndTimeDueToStart)
            mRecordingEndTime = mMinEndTimeDueToStart;

        // Show the recording status (in progress or pending)
        PreferenceScreen mainScreen 	= (PreferenceScreen)findPreference(getString(R.string.preference_screen_key));
        // The status row and the start/stop row are both driven by the same recordingStatus read
        // above.
        final Preference statusPref	= findPreference(getString(R.string.config_recording_status_key));
        updateRecordingScreenPreference(statusPref, recordingStatus);

        final Preference maxRecordingDurationPreference = findPreference(getString(R.string.config_recording_max_recording_duration_key));
        // The demand period is stored as a string list value and has to be parsed before it is
        // passed to the estimate.
        int demandPeriod = Integer.parseInt(Objects.requireNonNull(mSharedPreferences.getString(getString(R.string.config_recording_demand_period_key), "")));
        boolean recordOneSecondTrends = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_one_second_trends_key), false);
        boolean includeOneSecondHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_include_one_second_current_and_voltage_harmonic_key), false);
        boolean includeTwoHundredMillisecondTrends = mSharedPreferences.getBoolean(getString(R.string.config_recording_include_two_hundred_millisecond_trends_key), false);
        boolean recordAggregatedHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_aggregated_harmonics_key), false);
        updateRecordingDuration(
                demandPeriod,
                recordOneSecondTrends,
                includeOneSecondHarmonics,
                includeTwoHundredMillisecondTrends,
                recordAggregatedHarmonics
        );

        // Change listeners run before the new value is stored. Each listener below therefore takes
        // its own option from newValue, reads the others from preferences, and returns true so the
        // value is saved.
        final Preference demandPeriodPreference = findPreference(getString(R.string.config_recording_demand_period_key));
        updateListPreference(demandPeriodPreference);
        if (demandPeriodPreference != null)
        {
            demandPeriodPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // The override overload is needed here because the ListPreference still holds
                    // the old value.
                    updateListPreference(preference, (String)newValue);

                    int demandPeriod = Integer.parseInt((String)newValue);
                    boolean recordOneSecondTrends = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_one_second_trends_key), false);
                    boolean includeOneSecondHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_include_one_second_current_and_voltage_harmonic_key), false);
                    boolean includeTwoHundredMillisecondTrends = mSharedPreferences.getBoolean(getString(R.string.config_recording_include_two_hundred_millisecond_trends_key), false);
                    boolean recordAggregatedHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_aggregated_harmonics_key), false);
                    updateRecordingDuration(
                            demandPeriod,
                            recordOneSecondTrends,
                            includeOneSecondHarmonics,
                            includeTwoHundredMillisecondTrends,
                            recordAggregatedHarmonics
                    );
                    return true;
                }
            });
        }

        // The session name row is cast without a null check, so the preference tree must contain
        // it.
        final Preference sessionNamePreference = findPreference(getString(R.string.config_recording_session_name_key));
        updateSessionNamePreference(sessionNamePreference);
        final ConfigRecordingSessionName configRecordingSessionName = (ConfigRecordingSessionName) sessionNamePreference;
        // Records the current name as the last valid one, and the dismiss callback below repeats
        // this after each edit.
        configRecordingSessionName.setLastValidSessionName(configRecordingSessionName.getSessionNamePreference());
        configRecordingSessionName.setOnDialogDismissed(new ConfigRecordingSessionName.OnDialogDismissed() {
            @Override
            public void callback() {
                Preference sessionNamePreference = findPreference(getString(R.string.config_recording_session_name_key));
                updateSessionNamePreference(sessionNamePreference);
                configRecordingSessionName.setLastValidSessionName(configRecordingSessionName.getSessionNamePreference());
            }
        });

        // These two boxes are linked: unchecking one-second trends also unchecks one-second
        // harmonics.
        final Preference recordOneSecondPreference = findPreference(getString(R.string.config_recording_record_one_second_trends_key));
        final CheckBoxPreference oneSecondAsHarmonicPreference = (CheckBoxPreference)(findPreference((getString(R.string.config_recording_include_one_second_current_and_voltage_harmonic_key))));
        if (recordOneSecondPreference != null) {
            recordOneSecondPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean recordOneSecondTrends = (boolean)newValue;
                    if (!recordOneSecondTrends) {
                        // This runs before the harmonics flag is read below, so the estimate sees
                        // false for it.
                        oneSecondAsHarmonicPreference.setChecked(false);
                    }
                    int demandPeriod = Integer.parseInt(Objects.requireNonNull(mSharedPreferences.getString(getString(R.string.config_recording_demand_period_key), "")));
                    boolean includeOneSecondHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_include_one_second_current_and_voltage_harmonic_key), false);
                    boolean includeTwoHundredMillisecondTrends = mSharedPreferences.getBoolean(getString(R.string.config_recording_include_two_hundred_millisecond_trends_key), false);
                    boolean recordAggregatedHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_aggregated_harmonics_key), false);
                    updateRecordingDuration(
                            demandPeriod,
                            recordOneSecondTrends,
                            includeOneSecondHarmonics,
                            includeTwoHundredMillisecondTrends,
                            recordAggregatedHarmonics
                    );
                    return true;
                }
            });
        }

        // Can be null when hideUnavailablePreferences has removed it for an older model.
        final CheckBoxPreference milliSecondTrendsPreference =
                (CheckBoxPreference)(findPreference((getString(R.string.config_recording_include_two_hundred_millisecond_trends_key))));

        if (oneSecondAsHarmonicPreference != null) {
            oneSecondAsHarmonicPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int demandPeriod = Integer.parseInt(Objects.requireNonNull(mSharedPreferences.getString(getString(R.string.config_recording_demand_period_key), "")));
                    boolean recordOneSecondTrends = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_one_second_trends_key), false);
                    boolean includeOneSecondHarmonics = (boolean)newValue;
                    // Checking one-second harmonics clears the 200 ms trends below.
                    boolean includeTwoHundredMillisecondTrends = !includeOneSecondHarmonics && mSharedPreferences.getBoolean(getString(R.string.config_recording_include_two_hundred_millisecond_trends_key), false);
                    boolean recordAggregatedHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_aggregated_harmonics_key), false);
                    updateRecordingDuration(
                            demandPeriod,
                            recordOneSecondTrends,
                            includeOneSecondHarmonics,
                            includeTwoHundredMillisecondTrends,
                            recordAggregatedHarmonics
                    );
                    // Harmonics and 200 ms trends exclude each other. The other box is cleared
                    // only after the estimate, which already assumed it was cleared.
                    if (includeOneSecondHarmonics && milliSecondTrendsPreference != null) {
                        milliSecondTrendsPreference.setChecked(false);
                    }
                    return true;
                }
            });
        }


        if (milliSecondTrendsPreference != null) {
            milliSecondTrendsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean includeTwoHundredMillisecondTrends = (boolean)newValue;
                    if (includeTwoHundredMillisecondTrends) {
                        // As with the one-second trends, clearing the harmonics box first makes
                        // the read below return false. One-second harmonics and 200 ms trends are
                        // never both checked through these listeners.
                        oneSecondAsHarmonicPreference.setChecked(false);
                    }
                    int demandPeriod = Integer.parseInt(Objects.requireNonNull(mSharedPreferences.getString(getString(R.string.config_recording_demand_period_key), "")));
                    boolean recordOneSecondTrends = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_one_second_trends_key), false);
                    boolean includeOneSecondHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_include_one_second_current_and_voltage_harmonic_key), false);
                    boolean recordAggregatedHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_aggregated_harmonics_key), false);

                    updateRecordingDuration(
                            demandPeriod,
                            recordOneSecondTrends,
                            includeOneSecondHarmonics,
                            includeTwoHundredMillisecondTrends,
                            recordAggregatedHarmonics
                    );
                    return true;
                }
            });
        }

        final Preference recordAggregatedHarmonicsPreference = findPreference(getString(R.string.config_recording_record_aggregated_harmonics_key));
        if (recordAggregatedHarmonicsPreference != null) {
            recordAggregatedHarmonicsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int demandPeriod = Integer.parseInt(Objects.requireNonNull(mSharedPreferences.getString(getString(R.string.config_recording_demand_period_key), "")));
                    boolean recordOneSecondTrends = mSharedPreferences.getBoolean(getString(R.string.config_recording_record_one_second_trends_key), false);
                    boolean includeOneSecondHarmonics = mSharedPreferences.getBoolean(getString(R.string.config_recording_include_one_second_current_and_voltage_harmonic_key), false);
                    boolean includeTwoHundredMillisecondTrends = mSharedPreferences.getBoolean(getString(R.string.config_recording_include_two_hundred_millisecond_trends_key), false);
                    boolean recordAggregatedHarmonics = (boolean)newValue;
                    updateRecordingDuration(
                            demandPeriod,
                            recordOneSecondTrends,
                            includeOneSecondHarmonics,
                            includeTwoHundredMillisecondTrends,
                            recordAggregatedHarmonics
                    );
                    return true;
                }
            });
        }

        final Preference durationPreference = findPreference(getString(R.string.config_recording_duration_key));
        updateListPreference(durationPreference);
        if (durationPreference != null)
        {
            durationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Picking a duration moves the end time; the start time stays where it is.
                    updateDurationPreference(preference, (String)newValue);
                    return true;
                }
            });
        }

        // Its title and click action depend on whether a recording is in progress or pending.
        final Preference startStopPreference = findPreference(getString(R.string.config_recording_start_stop_key));
        updateRecordingPreference(startStopPreference, recordingStatus);

        // Writes the start and end times as rounded seconds before the callbacks are set.
        // HaveSetNewStartAndEndTime at the end of this method then rewrites them with truncation.
        mSharedPreferences.edit().putLong(getString(R.string.config_recording_start_date_key),
                Math.round(mRecordingStartTime/1000.0)).commit();
        preferenceStartDate.setCallback(new ConfigRecordDatePicker.Callback() {
            @Override
            public void updateTime(Long time) {
                Log.d("PELJNI_Java", "ConfigRecording::updateTime start date");
                // The picker reports seconds. The minimum is refreshed first because time may have
                // passed since the screen opened, and a start in the past is raised to that
                // minimum.
                mRecordingStartTime = 1000 * time;
                UpdateMinStartTimeToNow();
                if (mRecordingStartTime < mMinStartTimeNow)
                    mRecordingStartTime = mMinStartTimeNow;
                HaveSetNewStartTime();
            }

            @Override
            public void showProgress() {

            }

            @Override
            public void hideProgress() {

            }
        });

        mSharedPreferences.edit().putLong(getString(R.string.config_recording_start_time_key),
                Math.round(mRecordingStartTime/1000.0)).commit();
        preferenceStartTime.setCallback(new ConfigRecordTimePicker.Callback() {
            @Override
            public void updateTime(Long time) {
                Log.d("PELJNI_Java", "ConfigRecording::updateTime start time");
                mRecordingStartTime = 1000 * time;
                UpdateMinStartTimeToNow();
                if (mRecordingStartTime < mMinStartTimeNow)
                    mRecordingStartTime = mMinStartTimeNow;
                HaveSetNewStartTime();
            }

            @Override
            public void showProgress() {

            }

            @Override
            public void hideProgress() {

            }
        });

        mSharedPreferences.edit().putLong(getString(R.string.config_recording_end_date_key),
                Math.round(mRecordingEndTime/1000.0)).commit();
        preferenceEndDate.setCallback(new ConfigRecordDatePicker.Callback() {
            @Override
            public void updateTime(Long time) {
                Log.d("PELJNI_Java", "ConfigRecording::updateTime stop date");
                // The end may not come less than one minute after the start, so an earlier pick is
                // raised to that minimum.
                mRecordingEndTime = 1000 * time;
                if (mRecordingEndTime < mMinEndTimeDueToStart)
                    mRecordingEndTime = mMinEndTimeDueToStart;
                HaveSetNewEndTime();
            }

            @Override
            public void showProgress() {

            }

            @Override
            public void hideProgress() {

            }
        });


        mSharedPreferences.edit().putLong(getString(R.string.config_recording_end_time_key),
                Math.round(mRecordingEndTime/1000.0)).commit();
        preferenceEndTime.setCallback(new ConfigRecordTimePicker.Callback() {
            @Override
            public void updateTime(Long time) {
                Log.d("PELJNI_Java", "ConfigRecording::updateTime stop time");
                mRecordingEndTime = 1000L * time;
                if (mRecordingEndTime < mMinEndTimeDueToStart)
                    mRecordingEndTime = mMinEndTimeDueToStart;
                HaveSetNewEndTime();
            }

            @Override
            public void showProgress() {

            }

            @Override
            public void hideProgress() {

            }
        });

        // Only the start picker gets its limit here. HaveSetNewStartAndEndTime sets the end
        // picker's limit.
        updateMinDate(preferenceStartDate, mMinStartTimeNow);
        // Pushes both clamped times to the pickers and preferences and recomputes the duration
        // list, which needs the preferences written first.
        HaveSetNewStartAndEndTime();
        updatePreferencesEnabled(null);
    }

    /**
     * Shows the selected entry's label as the summary. A null preference, such as a removed row,
     * is ignored.
     */
    private void updateListPreference(Preference preference)
    {
        Log.d("PELJNI_Java", "ConfigRecording::updateListPreference");

        if (preference == null) return;

        // Update summary of the ListPreference
        ListPreference listPref	= (ListPreference)preference;
        CharSequence currentValue 	= listPref.getEntry();
        preference.setSummary(currentValue);
    }

    /**
     * Looks up the label for a value that has not been stored yet, such as the newValue passed to
     * a change listener.
     */
    private void updateListPreference(Preference preference, String pOverrideValue)
    {
        Log.d("PELJNI_Java", "ConfigRecording::updateListPreference");


        ListPreference listPref 	= (ListPreference)preference;
        CharSequence currentValue	= listPref.getEntries()[listPref.findIndexOfValue(pOverrideValue)];
        preference.setSummary(currentValue);
    }


    /**
     * Converts the chosen list index into minutes and sets the end to the stored start plus that
     * span. It updates the end pickers and preferences but does not apply the minimum-end clamp.
     */
    private void updateDurationPreference(Preference preference, String value)
    {
        Log.d("PELJNI_Java", "ConfigRecording::updateDurationPreference");


        ListPreference listPref 	= (ListPreference)preference;
        CharSequence currentValue	= listPref.getEntries()[listPref.findIndexOfValue(value)];
        preference.setSummary(currentValue);

        int duration = 0;
        switch(listPref.findIndexOfValue(value))
        {
            // Index 0 is 365 days. The other indexes run from 8 hours to 35 days, and index 11 is
            // 30 days. An index not listed leaves the duration at 0.
            case 0: duration = 365 * 24 * 60; break;
            case 1: duration = 8 * 60; break;
            case 2: duration = 12 * 60; break;
            case 3: duration = 24 * 60; break;
            case 4: duration = 2 * 24 * 60; break;
            case 5: duration = 3 * 24 * 60; break;
            case 6: duration = 7 * 24 * 60; break;
            case 7: duration = 14 * 24 * 60; break;
            case 8: duration = 21 * 24 * 60; break;
            case 9: duration = 28 * 24 * 60; break;
            case 10: duration = 35 * 24 * 60; break;
            case 11: duration = 30 * 24 * 60; break;
        }

        // The start is read from preferences, not from mRecordingStartTime. Example: a stored
        // start of 1,000,000 s with index 1 (480 min) gives 1,000,000,000 + 28,800,000 =
        // 1,028,800,000 ms.
        long endTime = 1000 * mSharedPreferences.getLong(getString(R.string.config_recording_start_time_key), 0) + (duration * 60 * 1000L);
        mRecordingEndTime = endTime;

        mSharedPreferences.edit().putLong(getString(R.string.config_recording_end_date_key),
                Math.round(endTime/1000.0)).commit();
        ConfigRecordDatePicker endDatePreference = (ConfigRecordDatePicker) findPreference(getString(R.string.config_recording_end_date_key));
        updateDatePreference(endDatePreference, endTime);

        mSharedPreferences.edit().putLong(getString(R.string.config_recording_end_time_key),
                Math.round(endTime/1000.0)).commit();
        ConfigRecordTimePicker endTimePreference = (ConfigRecordTimePicker) findPreference(getString(R.string.config_recording_end_time_key));
        updateTimePreference(endTimePreference, endTime);
    }

    /**
     * The reverse of updateDurationPreference: it selects the list value whose span exactly equals
     * end minus start, both read from preferences.
     */
    private void updateDurationPreferenceBasedOnDuration()
    {
        Log.d("PELJNI_Java", "ConfigRecording::updateDurationPreferenceBasedOnDuration");
        long startTimeInMillis, endTimeInMillis;

        // It relies on both preferences being up to date, so callers write them first.
        startTimeInMillis = 1000 * mSharedPreferences.getLong(getString(R.string.config_recording_start_time_key), 0);
        endTimeInMillis = 1000 * mSharedPreferences.getLong(getString(R.string.config_recording_end_time_key), 0);
        long duration = endTimeInMillis - startTimeInMillis;
        // "-1" stands for a span that matches no listed duration.
        String strVal = "-1";

        // The L suffix keeps the products in long. 28 days is 2,419,200,000 ms, which is past the
        // int maximum, while the unsuffixed spans up to 21 days (1,814,400,000 ms) still fit.
        if (duration == (365L * 24 * 60 * 60 * 1000)) {
            strVal = "0";
        } else if (duration == (8 * 60 * 60 * 1000)) {
            strVal = "1";
        } else if (duration == 12 * 60 * 60 * 1000) {
            strVal = "2";
        } else if (duration == 24 * 60 * 60 * 1000) {
            strVal = "3";
        } else if (duration == 2 * 24 * 60 * 60 * 1000) {
            strVal = "4";
        } else if (duration == 3 * 24 * 60 * 60 * 1000) {
            strVal = "5";
        } else if (duration == 7 * 24 * 60 * 60 * 1000) {
            strVal = "6";
        } else if (duration == 14 * 24 * 60 * 60 * 1000) {
            strVal = "7";
        } else if (duration == 21 * 24 * 60 * 60 * 1000) {
            strVal = "8";
        } else if (duration == 28L * 24 * 60 * 60 * 1000) {
            strVal = "9";
        } else if (duration == 35L * 24 * 60 * 60 * 1000) {
            strVal = "10";
        } else if (duration == 30L * 24 * 60 * 60 * 1000) {
            strVal = "11";
        }

        ListPreference durationPreference = (ListPreference) findPreference(getString(R.string.config_recording_duration_key));
        // Summary, list value and stored string are all set together so they agree.
        durationPreference.setSummary(durationPreference.getEntries()[durationPreference.findIndexOfValue(strVal)]);
        durationPreference.setValue(strVal);
        mSharedPreferences.edit().putString(getString(R.string.config_recording_duration_key), strVal).commit();
    }

    /**
     * Shows "in progress" for status 1, "pending" for 3, and an empty summary for any other value.
     */
    private void updateRecordingScreenPreference(Preference screenPref, int status)
    {
        CharSequence statusText = status == 1 ? getString(R.string.recording_status_in_progress) :
                status == 3 ? getString(R.string.recording_status_pending) : "";
        screenPref.setSummary(statusText);
    }

    /**
     * For status 1 or 3 the row becomes Stop and opens the stop confirmation. Otherwise it stays
     * Start and opens the schedule confirmation.
     */
    private void updateRecordingPreference(Preference recordingPref, final int status)
    {
        CharSequence title = getString(R.string.config_recording_start);

        if (status == 1 || status == 3)
        {
            title = getString(R.string.config_recording_stop);
            recordingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(Preference preference)
                {
                    stopConfirmation(status);
                    // Returning false leaves the default click handling unchanged. The real work
                    // happens in the dialog.
                    return false;
                }
            });
        }
        else
        {
            recordingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(Preference preference)
                {
                    scheduleRecording();
                    return false;
                }
            });
        }

        recordingPref.setTitle(title);
    }

    /**
     * The raw stored name goes through hideAutoIncrement before it is shown.
     */
    private void updateSessionNamePreference(Preference recordingPref) {
        String sessionName = mSharedPreferences.getString(getResources().getString(R.string.config_recording_session_name_key), "");
        recordingPref.setSummary(ConfigRecordingSessionName.hideAutoIncrement(sessionName));
    }

    /**
     * Shows the date in the summary and moves the picker to the same instant.
     */
    private void updateDatePreference(ConfigRecordDatePicker datePref, long time)
    {
        Log.d("PELJNI_Java", "ConfigRecording::updateDatePreference");
        java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        // Formatting in GMT shows the millisecond value as is, without shifting it into the
        // phone's time zone, so the displayed time matches the shifted frame the times are kept
        // in.
        formatter.setTimeZone(TimeZone.getTimeZone(GMT));
        datePref.setSummary(formatter.format(time));
        datePref.setPickerTime(time);
    }

    /**
     * Applies a new start time. The order matters: show and store the start, raise the minimum
     * end, limit the end picker, push the end forward if needed, then recompute the duration from
     * the stored values.
     */
    private void HaveSetNewStartTime()
    {
        updateDatePreference(preferenceStartDate, mRecordingStartTime);
        updateTimePreference(preferenceStartTime, mRecordingStartTime);
        mSharedPreferences.edit().putLong(getString(R.string.config_recording_start_date_key),
                mRecordingStartTime/1000L).commit();
        mSharedPreferences.edit().putLong(getString(R.string.config_recording_start_time_key),
                mRecordingStartTime/1000L).commit();

        // The minimum end must be recomputed from the new start before the end picker's limit is
        // set or the end is compared.
        SetValueOfMinEndOfRecording();
        updateMinDate(preferenceEndDate, mMinEndTimeDueToStart);
        if (mRecordingEndTime < mMinEndTimeDueToStart)
        {
            mRecordingEndTime = mMinEndTimeDueToStart;
            HaveSetNewEndTime();
        }
        // Runs last so it reads the stored start and any end that was just moved.
        updateDurationPreferenceBasedOnDuration();
    }

    /**
     * Shows and stores the end time in seconds, truncated, then re-derives the duration list
     * entry.
     */
    private void HaveSetNewEndTime()
    {
        updateDatePreference(preferenceEndDate, mRecordingEndTime);
        updateTimePreference(preferenceEndTime, mRecordingEndTime);
        mSharedPreferences.edit().putLong(getString(R.string.config_recording_end_date_key),
                mRecordingEndTime/1000L).commit();
        mSharedPreferences.edit().putLong(getString(R.string.config_recording_end_time_key),
                mRecordingEndTime/1000L).commit();

        updateDurationPreferenceBasedOnDuration();
    }

    /**
     * Writes both times in one pass, used when the screen is built. Unlike HaveSetNewStartTime, it
     * does not clamp the end, because updateConfigScreen has already done that.
     */
    private void HaveSetNewStartAndEndTime()
    {
        updateDatePreference(preferenceStartDate, mRecordingStartTime);
        updateTimePreference(preferenceStartTime, mRecordingStartTime);
        mSharedPreferences.edit().putLong(getString(R.string.config_recording_start_date_key),
                mRecordingStartTime/1000L).commit();
        mSharedPreferences.edit().putLong(getString(R.string.config_recording_start_time_key),
                mRecordingStartTime/1000L).commit();

        updateMinDate(preferenceEndDate, mMinEndTimeDueToStart);
        updateDatePreference(preferenceEndDate, mRecordingEndTime);
        updateTimePreference(preferenceEndTime, mRecordingEndTime);
        mSharedPreferences.edit().putLong(getString(R.string.config_recording_end_date_key),
                mRecordingEndTime/1000L).commit();
        mSharedPreferences.edit().putLong(getString(R.string.config_recording_end_time_key),
                mRecordingEndTime/1000L).commit();

        updateDurationPreferenceBasedOnDuration();
    }

    /**
     * One minute after the start.
     */
    private void SetValueOfMinEndOfRecording()
    {
        mMinEndTimeDueToStart	= mRecordingStartTime + 1 * 60 * 1000;
    }

    private void updateMinDate(ConfigRecordDatePicker datePickerPref, long minDateTimeLong) {
        datePickerPref.SetMinTime(minDateTimeLong);
    }

    /**
     * Current clock shifted by mMillisDifference plus one minute. Example: 1,000,000,000 -
     * 3,600,000 + 60,000 = 996,460,000 ms.
     */
    private void UpdateMinStartTimeToNow()
    {
        mMinStartTimeNow = System.currentTimeMillis() - mMillisDifference + 1 * 60 * 1000;
    }

    /**
     * Time counterpart of updateDatePreference: formats in GMT and syncs the picker.
     */
    private void updateTimePreference(ConfigRecordTimePicker timePref, long time)
    {
        Log.d("PELJNI_Java", "ConfigRecording::updateTimePreference");
        java.text.DateFormat formatter = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        formatter.setTimeZone(TimeZone.getTimeZone(GMT));
        timePref.setSummary(formatter.format(time));
        timePref.setPickerTime(time);
    }

    /**
     * Asks for confirmation before scheduling. Only Yes starts AsyncTaskScheduleRecording, and the
     * dialog cannot be cancelled any other way.
     */
    private void scheduleRecording()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(ConfigRecording.this);
        alert.setTitle(getString(R.string.record_confirm_dialog_title)).setMessage(getString(R.string.record_confirm_dialog_message));

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                new AsyncTaskScheduleRecording().execute();
            }
        });

        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Just close the dialog message box
            }
        });

        alert.setCancelable(false).show();
    }

    /**
     * Status 1 gets the stop message and status 3 the cancel message. Yes passes the status on to
     * the stop task.
     */
    private void stopConfirmation(final int recordingStatus)
    {
        String msg = recordingStatus == 1 ? getString(R.string.config_recording_stop_confirmation_message) :
                recordingStatus == 3 ? getString(R.string.config_recording_cancel_confirmation_message) : "";

        AlertDialog alertDialog = new AlertDialog.Builder(ConfigRecording.this)
                .setCancelable(false)
                .setTitle(getString(R.string.config_recording_stop_confirmation_title))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Reached only from the Stop row, which is set up only for status 1 or 3.
                        new AsyncTaskStopRecording().execute(recordingStatus);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Just kill the dialog
                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }





    /**
     * ========================================================
     * AsyncTaskStopRecording
     * ========================================================
     */
    private class AsyncTaskStopRecording extends AsyncTask<Integer, Void, Boolean>
    {
        /**
         * Progress dialog shown for the whole device exchange and dismissed in onPostExecute on
         * both success and failure.
         */
        private ProgressDialog mDialog = new ProgressDialog(ConfigRecording.this);

        protected void onPreExecute()
        {
            mDialog.setCancelable(false);
            mDialog.setTitle(getString(R.string.config_recording_stop_title));
            mDialog.setMessage(getString(R.string.config_recording_stop_message));
            mDialog.show();
        }

        /**
         * Runs off the UI thread. It returns false when there is no connected device or
         * configurator, or when the exchange times out or fails with an IO error.
         */
        protected Boolean doInBackground(Integer... recordingStatus)
        {
            // The recording flag is updated from the given status before the device is contacted.
            State.getInstance().setRecording(recordingStatus[0] == 1 || recordingStatus[0] == 3);

            Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
            if (connectedDevice.isPresent()) {
                Device device = connectedDevice.get();
                Communicator c = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getApplicationContext());
                try {
                    Configurator configurator = c.configure();
                    if (configurator != null) {
                        // Loads the configuration returned by cancelRecording into the app's
                        // stored configuration.
                        FragmentTools.loadConfig(getApplicationContext(), configurator.cancelRecording());
                    } else {
                        return false;
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();

                    return false;
                } catch (IOException e) {
                    e.printStackTrace();

                    return false;
                }
            } else {
                return false;
            }

            return true;
        }

        /**
         * On failure it shows a communications error. On success it rebuilds the screen so the
         * status, title and times reflect the stored state again.
         */
        protected void onPostExecute(Boolean success)
        {
            if (!success)
            {
                AlertDialog alertDialog = new AlertDialog.Builder(ConfigRecording.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.communications_error_title))
                        .setMessage(getString(R.string.communications_error_message))
                        .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Just kill the dialog
                            }
                        }).create();

                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
            else
            {
                updateConfigScreen();
            }

            mDialog.dismiss();
        }
    }







    /**
     * ========================================================
     * AsyncTaskScheduleRecording
     * ========================================================
     */
    private class AsyncTaskScheduleRecording extends AsyncTask<Integer, Void, Either<Boolean, RecordingFailedException>>
    {
        /**
         * Progress dialog dismissed at the end of onPostExecute on every path.
         */
        private ProgressDialog mDialog = new ProgressDialog(ConfigRecording.this);

        protected void onPreExecute()
        {
            mDialog.setCancelable(false);
            mDialog.setTitle(getString(R.string.config_recording_schedule_title));
            mDialog.setMessage(getString(R.string.config_recording_schedule_message));
            mDialog.show();
        }

        /**
         * Checks the minimum length locally, then schedules the local configuration on the device.
         * A Boolean result means plain success or a communications failure, and an error result
         * carries the reason.
         */
        protected Either<Boolean, RecordingFailedException> doInBackground(Integer... whichRecording)
        {
            // Unlike the screen code, this read defaults to "0", so a missing value selects the
            // one-minute minimum.
            int demandPeriodInMinutes = Integer.parseInt(Objects.requireNonNull(mSharedPreferences.getString(getString(R.string.config_recording_demand_period_key), "0")));

            long recordingStartTimeInMillis = mSharedPreferences.getLong(getString(R.string.config_recording_start_time_key), 0) * 1000;
            long recordingEndTimeInMillis = mSharedPreferences.getLong(getString(R.string.config_recording_end_time_key), 0) * 1000;
            // Both stored instants are in seconds and are converted to milliseconds before
            // subtracting.
            long recordingDurationInMillis = recordingEndTimeInMillis - recordingStartTimeInMillis;

            long minRecordingDuration;

            // Maps the stored demand period value to a minimum window: 0 gives 1 minute up through
            // 5 gives 6 minutes, then 10, 12, 15, 20, 30 and 60 minutes. Any other value gives 0,
            // which turns the check off.
            switch(demandPeriodInMinutes) {
                case 0: minRecordingDuration = 1 * 60 * 1000; break;
                case 1: minRecordingDuration = 2 * 60 * 1000; break;
                case 2: minRecordingDuration = 3 * 60 * 1000; break;
                case 3: minRecordingDuration = 4 * 60 * 1000; break;
                case 4: minRecordingDuration = 5 * 60 * 1000; break;
                case 5: minRecordingDuration = 6 * 60 * 1000; break;
                case 6:
                    minRecordingDuration = 10 * 60 * 1000;
                    break;
                case 7:
                    minRecordingDuration = 12 * 60 * 1000;
                    break;
                case 8:
                    minRecordingDuration = 15 * 60 * 1000;
                    break;
                case 9:
                    minRecordingDuration = 20 * 60 * 1000;
                    break;
                case 10:
                    minRecordingDuration = 30 * 60 * 1000;
                    break;
                case 11:
                    minRecordingDuration = 60 * 60 * 1000;
                    break;
                default:
                    minRecordingDuration = 0;
                    break;
            }

            // Example: value 4 needs 300,000 ms, so a 3-minute window (180,000 ms) fails as
            // TOO_SHORT. A negative span skips this check.
            if (minRecordingDuration != 0 && recordingDurationInMillis >= 0 && recordingDurationInMillis < minRecordingDuration) {
                return Either.fromError(new RecordingFailedException(RecordingFailedException.Reason.TOO_SHORT));
            }

            Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
            if (connectedDevice.isPresent()) {
                Device device = connectedDevice.get();
                Communicator communicator = Factory.getFactory(CommunicatorFactory.class).createFor(device.getAddress().getClass(), getApplicationContext());
                try {
                    Configurator c = communicator.configure();
                    if (c != null) {
                        try {
                            // A rejection from the device comes back as RecordingFailedException
                            // and is passed up as an error result.
                            c.scheduleRecording(ActivityMain.getLocalPelConfiguration(getApplicationContext()));
                        } catch (RecordingFailedException e) {
                            return Either.fromError(e);
                        }
                    } else {
                        return Either.fromResult(false);
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    return Either.fromResult(false);
                } catch (IOException e) {
                    e.printStackTrace();
                    return Either.fromResult(false);
                }
            } else {
                return Either.fromResult(false);
            }

            return Either.fromResult(true);
        }

        /**
         * Runs on the UI thread with the background result, and always dismisses the progress
         * dialog last.
         */
        protected void onPostExecute(Either<Boolean, RecordingFailedException> result)
        {
            try {
                // An error result surfaces here as RecordingFailedException, which the catch below
                // shows.
                Boolean success = result.get();

                if (success)
                {
                    // On success this clears the saved original configuration, returns
                    // GO_TO_REALTIME and closes the screen.
                    State.getInstance().setOriginalPelConfiguration(null);
                    setResult(ResultCodes.GO_TO_REALTIME);
                    finish();
                }
                else
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(ConfigRecording.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.communications_error_title))
                            .setMessage(getString(R.string.communications_error_message))
                            .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Just kill the dialog
                                }
                            }).create();

                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }
            catch (RecordingFailedException e) {
                // The message comes from the exception's reason, for example the too-short case
                // found in doInBackground.
                String reasonString = RecordingFailedException.getReasonString(getApplicationContext(), e);
                AlertDialog alertDialog = new AlertDialog.Builder(ConfigRecording.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setMessage(reasonString)
                        .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Just kill the dialog
                            }
                        }).create();

                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }

            mDialog.dismiss();
        }


    }
}
