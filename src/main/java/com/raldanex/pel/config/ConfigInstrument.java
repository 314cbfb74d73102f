/*
 * Shows and edits the settings of the connected instrument, whose clock this screen calls the pel
 * time, on an Android preference screen. onCreate loads the stored offset between the phone clock
 * and the pel clock, then updateConfigScreen fills the date, time, storage and about entries and
 * wires their listeners. A Handler-driven runnable redraws the date and time summaries at each
 * pel-clock minute boundary from that offset. Three AsyncTasks talk to the device off the UI
 * thread: one writes the phone time to the instrument, and one checks the storage status before
 * starting another that formats it, which re-runs updateConfigScreen on success.
 */
package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.raldanex.pel.FragmentTools;
import com.raldanex.pel.R;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.Configurator;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.devices.FormatStorageException;
import com.raldanex.pel.devices.StorageStatus;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Optional;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

/**
 * Preference activity for one connected instrument; every device call builds a Communicator from
 * the connected device's address class through the factories.
 */
public class ConfigInstrument extends ConfigActivity {

    /**
     * Time zone id used by the date and time summaries, so the stored pel millis are shown without
     * any extra local offset.
     */
    private static final String GMT = "GMT";

    /**
     * Main-thread handler that reschedules mTimeUpdater; it is replaced each time
     * updateConfigScreen runs.
     */
    private Handler mHandler;
    /**
     * Phone time minus pel time in millis, so a positive value means the phone clock is ahead;
     * getPelTime unboxes it, so it has to be set before the first summary update.
     */
    private Long mPelTimeDiffInMillis;
    /**
     * Self-rescheduling task that redraws the date and time summaries; it is removed in onDestroy
     * and before each replacement so only one chain is pending.
     */
    private Runnable mTimeUpdater;
    /**
     * Default shared preferences, read by updateTextPreference; assigned in updateConfigScreen
     * before any read.
     */
    private SharedPreferences sharedPreferences;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preference XML must be inflated before updateConfigScreen, because every
        // findPreference call there relies on it.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_instrument);
        // The offset is loaded before updateConfigScreen, because the time updater runs straight
        // away and computes getPelTime from it.
        mPelTimeDiffInMillis = State.getInstance().getPelTimeDifference();
        updatePreferencesEnabled(null);
        updateConfigScreen();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null && mTimeUpdater != null) {
            mHandler.removeCallbacks(mTimeUpdater);
        }
    }

    /**
     * Set the current and original summary value to the string contained in the
     * preference. The metadata is stored in the metadata variable of type
     * String.
     *
     * @param p is a inherited class of text preference. This preference will be
     *            modified and updated.
     * @param metadata is the key of the shared preference holding the value.
     */
    private void updateTextPreference(Preference p, String metadata) {
        // Shows the stored string, or an empty summary when nothing is stored under that key.
        p.setSummary(sharedPreferences.getString(metadata, ""));
    }

    /**
     * Sets the summary on the {@link ConfigInstrumentDate} to its current date
     * format (based on the phone's setting.)
     *
     * @param p is the configuration date object to be modify
     */
    private void updateDatePreference(ConfigInstrumentDate p) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        // Formatting in GMT shows the millis value as-is; AsyncTaskWrite already adds the local
        // zone offset before storing the pel time, so this prints local wall-clock time without
        // shifting it twice.
        dateFormat.setTimeZone(TimeZone.getTimeZone(GMT));
        p.setSummary(dateFormat.format(getPelTime()));
        // Passes the offset to the date preference so its picker can start from the pel date.
        p.setCurrentTimeDifference(mPelTimeDiffInMillis);
    }

    /**
     * Sets the summary on the {@link ConfigInstrumentTime} to its current
     * time format (based on 24h / 12h from phone's setting.)
     *
     * @param p is the configuration time object to be modify
     */
    private void updateTimePreference(ConfigInstrumentTime p) {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        timeFormat.setTimeZone(TimeZone.getTimeZone(GMT));
        p.setSummary(timeFormat.format(getPelTime()));
        // Passes the offset rather than an absolute time, so the picker can derive the current pel
        // time on its own.
        p.setPickerTime(mPelTimeDiffInMillis);
    }

    /**
     * Update the full summary of a simple list preference to its currently
     * selected entry.
     *
     * @param p is the preference to be modified
     * @return true when updated
     */
    private boolean updateListPreference(Preference p) {
        ListPreference list = (ListPreference) p;
        // Returns true unconditionally, so callers can't tell whether any entry was selected.
        p.setSummary(list.getEntry());
        return true;

    }

    /**
     * Update the full summary of a simple list preference to the entry of the
     * newly chosen value.
     *
     * @param p is the preference to be modified
     * @param newValue is the newly chosen value
     */
    private void updateListPreference(Preference p, String newValue) {
        ListPreference list = (ListPreference) p;
        // newValue has to be one of the list's values; findIndexOfValue maps it to the position of
        // the matching entry label.
        CharSequence text = list.getEntries()[list.findIndexOfValue(newValue)];
        p.setSummary(text);
    }

    /**
     * Set the current and original summary value to the contain in the
     * preference. The latest valid data will be stored within the
     * {@link RestorableEditTextPreference}.
     *
     * @param p is the preference to be modified
     */
    private void updateEditTextPreference(Preference p) {
        android.preference.EditTextPreference editbox = (android.preference.EditTextPreference) p;
        // The same object is cast twice: the base type gives the current text, and the subtype
        // stores the text to restore later.
        RestorableEditTextPreference preference = (RestorableEditTextPreference) p;
        preference.setSummary(editbox.getText());
        preference.setLastValidText(editbox.getText());

    }

    /**
     * Source data is fed into the summary. The preference's current text is
     * stored as the last valid text within the
     * {@link RestorableEditTextPreference}.
     *
     * @param p is the preference to be modified
     * @param data is the string to be feed in to the preference's summary
     */
    private void updateEditTextPreference(Preference p, String data) {
        p.setSummary(data);
        RestorableEditTextPreference preference = (RestorableEditTextPreference) p;
        // Inside a change listener the preference still holds its old text, so this records the
        // old value; the name and location listeners overwrite it with the new value right after.
        preference.setLastValidText(preference.getText().toString());
    }

    /**
     * Test to see if the input string is within the max length of 32 characters
     *
     * @param input is the string to be tested.
     * @return true if input is less than or equal 32.
     */
    private boolean isValid32Max(String input) {
        // For example, a 33-character name fails and a 32-character one passes.
        return (input.length() <= 32);
    }

    /**
     * Fills the configuration screen with the instrument's information.
     */
    private void updateConfigScreen() {
        // Update time in configuration every once a minute
        if (mHandler != null && mTimeUpdater != null) {
            // Called again after a successful format, so the old chain is removed first; otherwise
            // two runnables would each keep rescheduling.
            mHandler.removeCallbacks(mTimeUpdater);
        }
        mHandler = new Handler();
        mTimeUpdater = new Runnable() {
            @Override
            public void run() {
                ConfigInstrumentTime instrumentTime = (ConfigInstrumentTime) findPreference(getString(R.string.config_instrument_date_time_define_time_key));
                updateTimePreference(instrumentTime);

                ConfigInstrumentDate instrumentDate = (ConfigInstrumentDate) findPreference(getString(R.string.config_instrument_date_time_define_date_key));
                updateDatePreference(instrumentDate);

                // Reads the seconds field of the pel time so the next run lands on the next minute
                // boundary of the pel clock.
                SimpleDateFormat df = new SimpleDateFormat("ss", Locale.getDefault());
                try {
                    int seconds = Integer.parseInt(df.format(getPelTime()));
                    // Example: pel time at 10:15:42 gives seconds 42 and a delay of 60000 - 42000
                    // = 18000 ms, so the next redraw happens at 10:16:00.
                    mHandler.postDelayed(this, 60000 - seconds * 1000);
                } catch (NumberFormatException e) {
                    // If the seconds can't be parsed, it retries after one second instead of
                    // stopping the chain.
                    mHandler.postDelayed(this, 1000);
                }
            }
        };
        // The first run draws the summaries at once and starts the minute-aligned rescheduling.
        mTimeUpdater.run();

        // Get information from instrument before updating fields.
        Device d = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
                .getConnectedDevice().get();
        // comm is used here only to choose whether the wifi version entry is shown.
        Communicator comm = Factory.getFactory(CommunicatorFactory.class)
                .createFor(d.getAddress().getClass(), getApplicationContext());
        final PreferenceScreen aboutInstrument = (PreferenceScreen) findPreference(getString(R.string.config_instrument_about_screen_key));

        // Instrument settings
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Every updateTextPreference call from here on needs sharedPreferences, which is assigned
        // on the line above.
        final Preference autoPowerOff = findPreference(getString(R.string.config_instrument_auto_power_off_key));
        updateListPreference(autoPowerOff);
        // Returning true lets the new value be stored; the summary is set from the new value
        // because the stored entry is not yet updated while this runs.
        autoPowerOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                updateListPreference(preference, (String) newValue);
                return true;
            }
        });

        // Date / Time settings

        // Sync with device.
        Preference sync = findPreference(getString(R.string.config_instrument_date_time_sync_key));
        sync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The write runs off the UI thread; on success its onPostExecute resets the pel
                // time offset.
                new AsyncTaskWrite().execute();
                return false;
            }
        });

        // Change instrument date
        final ConfigInstrumentDate editDate = (ConfigInstrumentDate) findPreference(getString(R.string.config_instrument_date_time_define_date_key));
        // The summary is drawn first, then the callback handles later user edits.
        updateDatePreference(editDate);
        editDate.setCurrentTimeDifference(mPelTimeDiffInMillis);
        editDate.setCallback(new ConfigInstrumentDate.Callback() {
            private ProgressDialog mDialog;

            @Override
            public void updateTime(Long newTime) {
                // Recomputes the offset, which also reruns mTimeUpdater; both summaries are then
                // redrawn again from the new offset.
                setPelTimeDifference(newTime);
                ConfigInstrumentDate editDate = (ConfigInstrumentDate) findPreference(getString(R.string.config_instrument_date_time_define_date_key));
                updateDatePreference(editDate);

                ConfigInstrumentTime instrumentTime = (ConfigInstrumentTime) findPreference(getString(R.string.config_instrument_date_time_define_time_key));
                updateTimePreference(instrumentTime);
            }

            @Override
            public void showProgress() {
                // Each callback object keeps its own dialog; hideProgress dismisses the one made
                // by the last showProgress.
                mDialog = new ProgressDialog(ConfigInstrument.this);
                mDialog.setCancelable(false);
                mDialog.setTitle(getString(R.string.saving_configuration_title));
                mDialog.setMessage(getString(R.string.saving_configuration_message));
                mDialog.show();
            }

            @Override
            public void hideProgress() {
                mDialog.dismiss();
            }
        });

        final ConfigInstrumentTime editTime = (ConfigInstrumentTime) findPreference(getString(R.string.config_instrument_date_time_define_time_key));
        // Same wiring as the date preference, so either picker keeps both summaries in step.
        updateTimePreference(editTime);
        editTime.setPickerTime(mPelTimeDiffInMillis);
        editTime.setCallback(new ConfigInstrumentTime.Callback() {
            private ProgressDialog mDialog;

            @Override
            public void updateTime(Long newTime) {
                setPelTimeDifference(newTime);
                ConfigInstrumentDate editDate = (ConfigInstrumentDate) findPreference(getString(R.string.config_instrument_date_time_define_date_key));
                updateDatePreference(editDate);

                ConfigInstrumentTime instrumentTime = (ConfigInstrumentTime) findPreference(getString(R.string.config_instrument_date_time_define_time_key));
                updateTimePreference(instrumentTime);
            }

            @Override
            public void showProgress() {
                mDialog = new ProgressDialog(ConfigInstrument.this);
                mDialog.setCancelable(false);
                mDialog.setTitle(getString(R.string.saving_configuration_title));
                mDialog.setMessage(getString(R.string.saving_configuration_message));
                mDialog.show();
            }

            @Override
            public void hideProgress() {
                mDialog.dismiss();
            }
        });

        // SD card settings
        Preference sdCard = findPreference(getString(R.string.config_instrument_sd_card_capacity_key));
        // Capacity and free space are shown from values already held in shared preferences, not
        // read from the device here.
        updateTextPreference(sdCard, getString(R.string.config_instrument_sd_card_capacity_key));

        Preference sdFreeSpace = findPreference(getString(R.string.config_instrument_sd_card_free_space_key));
        updateTextPreference(sdFreeSpace,
                getString(R.string.config_instrument_sd_card_free_space_key));

        // Format SD card
        Preference formatButton = findPreference(getString(R.string.config_instrument_sd_card_format_key));
        formatButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Formatting starts only after the user confirms; the click returns false, so the
                // click is not reported as handled.
                formatConfirmation();
                return false;
            }
        });

        // About instrument settings
        Preference p = findPreference(getString(R.string.config_instrument_about_instrument_model_key));
        updateTextPreference(p, getString(R.string.config_instrument_about_instrument_model_key));

        p = findPreference(getString(R.string.config_instrument_about_serial_number_key));
        updateTextPreference(p, getString(R.string.config_instrument_about_serial_number_key));

        p = findPreference(getString(R.string.config_instrument_about_name_key));
        // Sets the summary and the text to restore from the name's current saved value.
        updateEditTextPreference(p);
        ((RestorableEditTextPreference) p).setLastValidText(((EditTextPreference) p).getText());
        // Final copies let the dialog listeners read the preference's order.
        final Preference name = p;
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // Only texts of 32 characters or fewer update the summary and the last valid text.
                if (isValid32Max(newValue.toString())) {
                    updateEditTextPreference(preference, newValue.toString());
                    ((RestorableEditTextPreference) preference).setLastValidText(newValue
                            .toString());
                } else {
                    // A text that is too long leaves the summary and the last valid text unchanged
                    // and shows a validation alert.
                    new AlertDialog.Builder(ConfigInstrument.this)
                            .setTitle(getString(R.string.validation_error_title))
                            .setMessage(getString(R.string.validation_error_message))
                            .setPositiveButton(getString(R.string.okay),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            int order = name.getOrder();
                                            // Uses the preference's order as its list position to
                                            // open the name editor again; this only reopens the
                                            // right entry while order and position match on the
                                            // about screen.
                                            aboutInstrument.onItemClick(null, null, order, 0);
                                        }
                                    }).show();
                }
                // Returns true on both branches, so the change is reported as accepted even when
                // the length check fails.
                return true;
            }
        });

        // The location entry follows the same 32-character rule and reopen-on-error flow as the
        // name entry.
        p = findPreference(getString(R.string.config_instrument_about_location_key));
        updateEditTextPreference(p);
        ((RestorableEditTextPreference) p).setLastValidText(((EditTextPreference) p).getText());
        final Preference location = p;
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                if (isValid32Max(newValue.toString())) {
                    updateEditTextPreference(preference, newValue.toString());
                    ((RestorableEditTextPreference) preference).setLastValidText(newValue
                            .toString());
                } else {
                    new AlertDialog.Builder(ConfigInstrument.this)
                            .setTitle(getString(R.string.validation_error_title))
                            .setMessage(getString(R.string.validation_error_message))
                            .setPositiveButton(getString(R.string.okay),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            int order = location.getOrder();
                                            aboutInstrument.onItemClick(null, null, order, 0);
                                        }
                                    }).show();
                }
                return true;
            }
        });

        // Firmware and hardware versions are read from shared preferences under their own keys,
        // like the other about entries.
        Preference dspVersion = findPreference(getString(R.string.config_instrument_about_dsp_firmware_key));
        updateTextPreference(dspVersion,
                getString(R.string.config_instrument_about_dsp_firmware_key));
        Preference loggerVersion = findPreference(getString(R.string.config_instrument_about_logger_firmware_key));
        updateTextPreference(loggerVersion,
                getString(R.string.config_instrument_about_logger_firmware_key));
        Preference hardwareVersion = findPreference(getString(R.string.config_instrument_about_hardware_version_key));
        updateTextPreference(hardwareVersion,
                getString(R.string.config_instrument_about_hardware_version_key));
        Preference wifiVersion = findPreference(getString(R.string.config_instrument_about_wifi_version_key));

        // The wifi entry can be absent from the inflated screen, so it is only touched when found.
        if (wifiVersion != null) {
            if (comm.isInstrumentModel105OrLater()) {
                updateTextPreference(wifiVersion,
                        getString(R.string.config_instrument_about_wifi_version_key));
            } else {
                if (aboutInstrument != null) {
                    // On instruments where isInstrumentModel105OrLater is false, the wifi version
                    // entry is removed from the about screen rather than left empty.
                    aboutInstrument.removePreference(wifiVersion);
                }
            }
        }

    }

    // The Pel time difference is calculated based on the difference between the
    // system time and the pel time. This indicates how much the system time is
    // ahead of the pel.
    private void setPelTimeDifference(long newPelTimeInMillis) {
        // Example: phone at 12:00:30 and new pel time 12:00:00 gives an offset of 30000 ms;
        // getPelTime then returns phone time minus 30 seconds.
        mPelTimeDiffInMillis = System.currentTimeMillis() - newPelTimeInMillis;
        // Cancels the pending redraw and runs it at once, so summaries show the new time and the
        // next delay is aligned to the new seconds value.
        if (mHandler != null && mTimeUpdater != null) {
            mHandler.removeCallbacks(mTimeUpdater);
            mTimeUpdater.run();
        }
    }

    // Returns the pel time based on the system time, but factoring the time
    // difference as
    // set by the pel.
    private long getPelTime() {
        // Applies the offset to the phone clock, so the shown time moves forward as the phone
        // clock does without asking the device.
        return System.currentTimeMillis() - mPelTimeDiffInMillis;
    }

    // Prompt the user for confirmation of formatting the SD Card.
    private void formatConfirmation() {
        // Not cancelable and, below, not closed by outside touches, so the user has to choose yes
        // or no.
        AlertDialog formatConfirm = new AlertDialog.Builder(ConfigInstrument.this)
                .setCancelable(false)
                .setTitle(getString(R.string.config_instrument_sd_card_format_confirmation_title))
                .setMessage(
                        getString(R.string.config_instrument_sd_card_format_confirmation_message))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes starts the storage check; formatting itself only begins from
                                // that task's onPostExecute.
                                new AsyncTaskCheckSD().execute();
                            }
                        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        formatConfirm.setCanceledOnTouchOutside(false);
        formatConfirm.show();
    }

    /**
     * Analyse the current file system in the pel instrument. Report any error.
     * Without an error, AsyncTaskFormatSD is run to format the storage.
     */
    private class AsyncTaskCheckSD extends AsyncTask<Integer, Void, StorageStatus> {
        /**
         * Created in the constructor on the UI thread and dismissed in onPostExecute whatever the
         * result.
         */
        private ProgressDialog mDialog;

        public AsyncTaskCheckSD() {
            mDialog = new ProgressDialog(ConfigInstrument.this);
        }

        @Override
        protected void onPreExecute() {
            // Create full progress dialog with no cancelation
            mDialog.setCancelable(false);
            // The check and the format use the same progress title and message, so the user sees
            // one format operation.
            mDialog.setTitle(getString(R.string.config_instrument_sd_card_format_progress_title));
            mDialog.setMessage(getString(R.string.config_instrument_sd_card_format_progress_message));
            mDialog.show();
        }

        @Override
        protected StorageStatus doInBackground(Integer... params) {
            // Looks up the connected device again on the background thread; with no device present
            // the task returns null.
            Optional<Device<? extends Address>> optional = Factory.getFactory(ConnectedDeviceRepositoryFactory.class)
                    .create()
                    .getConnectedDevice();
            if (optional.isPresent()) {
                Device device = optional.get();
                Communicator communicator = Factory.getFactory(CommunicatorFactory.class)
                        .createFor(device.getAddress().getClass(),
                                ConfigInstrument.this.getApplicationContext());
                try {
                    // A null configurator, a timeout, an IO error or a runtime error all give
                    // null, which onPostExecute shows as a communications error.
                    Configurator configurator = communicator.configure();
                    if (configurator != null) {
                        StorageStatus report = configurator.getStorageStatus();
                        return report;
                    }
                } catch (TimeoutException e) {
                    Log.e("PEL", Log.getStackTraceString(e));
                } catch (IOException e) {
                    Log.e("PEL", Log.getStackTraceString(e));
                } catch (RuntimeException e) {
                    Log.e("PEL", Log.getStackTraceString(e));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(StorageStatus result) {
            // A null title with a non-null message is never shown; the title is filled in below
            // for storage errors.
            String title = null;
            String msg = null;

            // Communication error: Fail to query instrument information
            if (result == null) {
                // A null result means the device could not be asked, shown as a communications
                // error.
                title = getString(R.string.communications_error_title);
                msg = getString(R.string.communications_error_message);
            }
            // Analysis of instrument file system to detect error.
            else if (result == StorageStatus.UNDEFINED) {
                // Each listed status gets its own message; any status not listed leaves msg null
                // and goes on to format.
                msg = getString(R.string.config_instrument_sd_card_format_error_0);
            } else if (result == StorageStatus.IDENTIFYING) {
                msg = getString(R.string.config_instrument_sd_card_format_error_1);
            } else if (result == StorageStatus.NOT_PRESENT) {
                msg = getString(R.string.config_instrument_sd_card_format_error_2);
            } else if (result == StorageStatus.WRITE_PROTECTED) {
                msg = getString(R.string.config_instrument_sd_card_format_error_3);
            } else if (result == StorageStatus.ERROR_READING) {
                msg = getString(R.string.config_instrument_sd_card_format_error_4);
            } else if (result == StorageStatus.CRC_ERROR) {
                msg = getString(R.string.config_instrument_sd_card_format_error_11);
            } else if (result == StorageStatus.TOO_MANY_SECTORS) {
                msg = getString(R.string.config_instrument_sd_card_format_error_12);
            }

            // If error detected, prompt failure message when a format is
            // imminent. Otherwise, proceed with format.
            if (result != null && msg != null) {
                // Storage errors reuse the format confirmation title. Example: WRITE_PROTECTED
                // sets msg to error_3, gets this title, shows the alert and skips the format.
                title = getString(R.string.config_instrument_sd_card_format_confirmation_title);
            }

            // Both strings set means an error alert and no format; otherwise the format task
            // starts with its own progress dialog.
            if (title != null && msg != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(ConfigInstrument.this)
                        .setCancelable(false)
                        // Alert error
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(getString(R.string.okay),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        }).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else {
                // continue to format
                new AsyncTaskFormatSD().execute();
            }
            // This dialog is dismissed on both branches; the format task shows and dismisses a
            // separate one.
            mDialog.dismiss();
        }

    }

    /**
     * Format the current file system in the pel instrument and refresh the
     * configuration screen on success.
     */
    private class AsyncTaskFormatSD extends AsyncTask<Integer, Void, Boolean> {
        /**
         * Formats the device storage on a background thread and passes the result of formatStorage
         * to FragmentTools.loadConfig.
         */
        private ProgressDialog mDialog;

        public AsyncTaskFormatSD() {
            mDialog = new ProgressDialog(ConfigInstrument.this);
        }

        @Override
        protected void onPreExecute() {
            // Create full progress dialog with no cancelation
            mDialog.setCancelable(false);
            mDialog.setTitle(getString(R.string.config_instrument_sd_card_format_progress_title));
            mDialog.setMessage(getString(R.string.config_instrument_sd_card_format_progress_message));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // With no connected device the task skips all device calls and returns false.
            Optional<Device<? extends Address>> connectedDevice = Factory
                    .getFactory(ConnectedDeviceRepositoryFactory.class).create()
                    .getConnectedDevice();
            if (connectedDevice.isPresent()) {
                Device device = connectedDevice.get();
                Communicator comm = Factory.getFactory(CommunicatorFactory.class)
                        .createFor(device.getAddress().getClass(), getApplicationContext());
                try {
                    Configurator configurator = comm.configure();
                    if (configurator != null) {
                        try {
                            // loadConfig receives the value returned by formatStorage, so it only
                            // runs when the format itself did not throw.
                            FragmentTools.loadConfig(getApplicationContext(),
                                    configurator.formatStorage());
                        } catch (FormatStorageException e) {
                            // A format failure returns false, so it is shown with the same
                            // communications error as a timeout or IO error.
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                } catch (TimeoutException e) {
                    // Communications problem
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached with no device, a null configurator, a timeout or an IO error.
            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // On success the whole screen is rebuilt, which also replaces the time updater chain.
            if (result) {
                // Update with new instrument information.
                updateConfigScreen();
            } else {
                // One alert covers every failure, since doInBackground only passes back a Boolean.
                AlertDialog alertDialog = new AlertDialog.Builder(ConfigInstrument.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.communications_error_title))
                        .setMessage(getString(R.string.communications_error_message))
                        .setPositiveButton(getString(R.string.okay),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing
                                    }
                                }).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
            // Dismissed after choosing the follow-up, on both branches.
            mDialog.dismiss();
        }
    };

    /**
     * Writes the phone's current local wall-clock time to the instrument, then makes that value
     * the new pel time.
     */
    private class AsyncTaskWrite extends AsyncTask<Void, Void, Boolean> {
        private Calendar calendar;
        private ProgressDialog mDialog;

        public AsyncTaskWrite() {
            // The calendar is created when the task is built, so the time written is the moment of
            // the click, not when the background work starts.
            calendar = new GregorianCalendar();
            mDialog = new ProgressDialog(ConfigInstrument.this);
        }

        @Override
        protected void onPreExecute() {
            mDialog.setCancelable(false);
            mDialog.setTitle(getString(R.string.saving_configuration_title));
            mDialog.setMessage(getString(R.string.saving_configuration_message));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            // Keeps the original instant before the calendar is shifted below.
            Long millisec = calendar.getTimeInMillis();
            // date keeps the unshifted instant and is passed to the device next to the shifted
            // time.
            Date date = calendar.getTime();
            calendar.setTimeZone(TimeZone.getDefault());
            // The offset is looked up at the original instant before the millis are changed.
            // Example: at UTC+2 the calendar moves forward by 7200000 ms, so its millis read in
            // GMT show local wall-clock time.
            calendar.setTimeInMillis(millisec
                    + calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));

            Optional<Device<? extends Address>> connectedDevice = Factory
                    .getFactory(ConnectedDeviceRepositoryFactory.class).create()
                    .getConnectedDevice();

            if (connectedDevice.isPresent()) {
                Device device = connectedDevice.get();
                Communicator comm = Factory.getFactory(CommunicatorFactory.class)
                        .createFor(device.getAddress().getClass(), getApplicationContext());

                try {
                    // Only an IOException is treated as a failure; the call returning normally
                    // counts as success.
                    comm.setPELTime(calendar.getTime(), date, true);
                } catch (IOException e) {
                    Log.e(getClass().getName(), "Could not set instrument time", e);
                    // A failed write leaves the offset unchanged and onPostExecute shows an error.
                    return false;
                }
                return true;
            }
            // No connected device is reported the same way as a failed write.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Uses the shifted millis, so at UTC+2 the offset becomes about -7200000 ms and
                // the summaries, formatted in GMT, show local time.
                setPelTimeDifference(calendar.getTimeInMillis());
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigInstrument.this);
                builder.setTitle(getString(R.string.saving_configuration_error_title))
                        .setMessage(getString(R.string.communications_error_message))
                        .setPositiveButton(getString(R.string.okay),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing
                                    }
                                });
                // The builder both creates and shows the error alert; it is not marked
                // non-cancelable like the other task alerts.
                builder.show();
            }
            // Dismissed after the result is handled, on both branches.
            mDialog.dismiss();
        }
    }
}
