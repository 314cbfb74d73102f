/*
 * Shows the tools tab and, when a device is connected, lists four configuration screens and starts
 * a chain of background tasks that prepares the device for configuration. The chain runs in this
 * order: a password check, then a lock check that takes the configuration lock, then reading the
 * configuration and checking whether the device is recording. Each task hands back an Either whose
 * get() either returns the Boolean outcome or rethrows the IOException, and each onPostExecute
 * starts the next task or shows a dialog. Once the lock is held, holdLock renews it every second
 * until onDestroy cancels that future and closes the configurator. loadConfig copies the read
 * configuration into the default SharedPreferences and into State, which also stops the chain from
 * running again on later views.
 */
package com.raldanex.pel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.raldanex.pel.config.BaseAdapterListConfig;
import com.raldanex.pel.config.ConfigCommunication;
import com.raldanex.pel.config.ConfigInstrument;
import com.raldanex.pel.config.ConfigMeasurements;
import com.raldanex.pel.config.ConfigRecording;
import com.raldanex.pel.config.PasswordDialog;
import com.raldanex.pel.config.State;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.Configurator;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.peljni.PELConfigInstrument;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Either;
import com.raldanex.pel.util.Optional;
import com.raldanex.pel.util.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;


/**
 * The inner tasks share this fragment's fields, so their order matters: AsyncTaskRead fills
 * configurator, AsyncTaskIsRecording reads through it into pelConfiguration, and holdLock stores
 * lockFuture.
 */
public class FragmentTools extends Fragment {
    /**
     * Written by AsyncTaskIsRecording on its worker thread and read in its onPostExecute, where it
     * is passed to loadConfig; it stays null until that task's read succeeds.
     */
    private PELConfigInstrument pelConfiguration;
    private View mView;
    /**
     * Stays null until AsyncTaskRead both sees the device unlocked and takes the lock.
     * AsyncTaskIsRecording calls readConfiguration on it without a null check, so that task must
     * only start after a successful AsyncTaskRead.
     */
    private Configurator configurator = null;
    /**
     * Set only by holdLock, so it is null when the lock was never taken; onDestroy checks for that
     * before cancelling.
     */
    private ScheduledFuture<?> lockFuture;

    /*******************************
     * AsyncTask Threads
     *****************************************/

    private class AsyncTaskPassword extends AsyncTask<Void, Void, Either<Boolean, IOException>> {
        /**
         * Fragment tag under which the PasswordDialog is shown through the fragment manager.
         */
        private static final String TAG_PASSWORD = "password";
        /**
         * Built when the task object is constructed, using getActivity(), so the task must be
         * created while the fragment is attached to an activity.
         */
        private ProgressDialog mDialog = new ProgressDialog(getActivity());
        /**
         * Assigned only when the password check actually runs. When the check is skipped the
         * result is false and onPostExecute never reads this field.
         */
        private Communicator<?> mCommunicator;

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot close it while the check runs; it is dismissed at
            // the end of onPostExecute on every path, including the error path.
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.config_password_enabled_check));
            mDialog.show();
        }

        @Override
        protected Either<Boolean, IOException> doInBackground(Void... params) {
            try {
                Optional<Device<? extends Address>> maybeDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
                        .getConnectedDevice();
                // With no device the result is false, so onPostExecute goes straight to
                // AsyncTaskRead. That task then fails with "Device not connected.", which matches
                // neither locked message and so ends in the error dialog.
                if (!maybeDevice.isPresent() || State.getInstance().getOriginalPelConfiguration() != null) {
                    // If the State's configuration is present, do not check for password
                    return Either.fromResult(false);
                }
                Device device = maybeDevice.get();
                // The communicator is chosen by the runtime class of the device's address, and the
                // same instance is handed to the password dialog later.
                mCommunicator = Factory.getFactory(CommunicatorFactory.class)
                        .createFor(device.getAddress().getClass(), ApplicationPel.getContext());
                // hasPassword can throw IOException; it is caught below and wrapped so that the
                // error reaches the UI thread as data instead of being thrown on the worker
                // thread.
                return Either.fromResult(mCommunicator.hasPassword());
            } catch (IOException e) {
                return Either.fromError(e);
            }
        }

        @Override
        protected void onPostExecute(Either<Boolean, IOException> result) {
            try {
                // result.get() rethrows a wrapped IOException, which lands in the catch below; a
                // true value means the device wants a password before the lock check.
                if (result.get()) {
                    final PasswordDialog passwordDialog = new PasswordDialog();
                    // The dialog gets the communicator that reported the password, so the entered
                    // password is checked against the same connection.
                    passwordDialog.setCommunicator(mCommunicator);
                    passwordDialog.setPasswordListener(new PasswordDialog.PasswordListener() {
                        @Override
                        public void onCorrectPassword() {
                            passwordDialog.dismiss();

                            // Only a correct password continues the chain; cancelling instead
                            // leaves the chain stopped.
                            new AsyncTaskRead().execute();
                        }

                        @Override
                        public void onCancelPassword() {
                            passwordDialog.dismiss();

                            // Cancelling switches the action bar's selected navigation item to 1,
                            // the same item that the lock-check cancel, the recording-check cancel
                            // and the locked dialog select.
                            ActivityMain activityMain = (ActivityMain) getActivity();
                            activityMain.getSupportActionBar().setSelectedNavigationItem(1);
                        }
                    });
                    // requireNonNull throws if the fragment is no longer attached to a fragment
                    // manager when the check finishes.
                    passwordDialog.show(Objects.requireNonNull(getFragmentManager()), TAG_PASSWORD);
                } else {
                    new AsyncTaskRead().execute();
                }
            } catch (IOException e) {
                Log.e(getClass().getName(), "Could not check device password", e);
                showErrorDialog();
            }
            mDialog.dismiss();
        }
    }

    private class AsyncTaskRead extends AsyncTask<Void, Void, Either<Boolean, IOException>> {

        private ProgressDialog mDialog = new ProgressDialog(getActivity());
        /**
         * Set only when the device reports itself locked; onPostExecute passes it to showPelLocked
         * to choose between the USB-only message and the general locked message.
         */
        boolean bIsLockedDueToUSBCommunicationOnly = false;

        @Override
        protected void onPreExecute() {
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.config_lock_check));
            // Unlike the password progress dialog, this one offers a Cancel button, because the
            // lock check may wait on the device.
            mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) interrupts doInBackground, and AsyncTask does not call
                            // onPostExecute after a cancel, so the dialog is dismissed here and
                            // the tab is switched away.
                            AsyncTaskRead.this.cancel(true);
                            dialog.dismiss();

                            ActivityMain activityMain = (ActivityMain) getActivity();
                            activityMain.getSupportActionBar().setSelectedNavigationItem(1);
                        }
                    });
            mDialog.show();
        }

        @Override
        protected Either<Boolean, IOException> doInBackground(Void... params) {
            Optional<Device<? extends Address>> maybeDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
                    .getConnectedDevice();
            // A missing device becomes an error result rather than false, so the user sees the
            // error dialog instead of the locked dialog.
            if (!maybeDevice.isPresent()) {
                return Either.fromError(new IOException("Device not connected."));
            }
            Device device = maybeDevice.get();
            Communicator<?> communicator = Factory.getFactory(CommunicatorFactory.class)
                    .createFor(device.getAddress().getClass(), ApplicationPel.getContext());
            try {
                // The lock state is checked before any attempt to set the lock, so a device locked
                // elsewhere is reported without taking it over.
                Communicator.IsPELLockedReturn res = communicator.isPELConfigLocked();
                if (res.bLocked) {
                    bIsLockedDueToUSBCommunicationOnly = res.bIsLockedDueToUSBCommunicationOnly;
                    return Either.fromResult(false);
                } else if (communicator.setPELConfigLock()) {
                    configurator = communicator.configure();
                    return Either.fromResult(true);
                } else {
                    // A failed lock attempt also yields false; because
                    // bIsLockedDueToUSBCommunicationOnly is still false here, the general locked
                    // message is shown.
                    return Either.fromResult(false);
                }
            } catch (TimeoutException e) {
                Log.e(getClass().getName(), "Timed out when configuring; converting to IOException", e);
                // The TimeoutException becomes the cause of the new IOException, so its message
                // can be matched against "PEL device is locked." in onPostExecute.
                return Either.fromError(new IOException(e));
            } catch (IOException e) {
                return Either.fromError(e);
            }
        }

        @Override
        protected void onPostExecute(Either<Boolean, IOException> result) {
            try {
                if (result.get()) {
                    // Lock renewal starts before the configuration is read, so the lock is kept
                    // alive while the read and the recording check run.
                    holdLock();
                    new AsyncTaskIsRecording().execute();
                } else {
                    showPelLocked(bIsLockedDueToUSBCommunicationOnly);
                }

            } catch (IOException e) {
                // Errors are sorted by message text. An IOException whose own message is "Config
                // Locked Timed Out.", or one wrapping a cause whose message is "PEL device is
                // locked." (for example a TimeoutException wrapped in doInBackground), shows the
                // general locked dialog; any other message shows the error dialog.
                Log.e(getClass().getName(), "Could not get configuration", e);
                // TODO: How do we find if the application is locked from the message?
                if("Config Locked Timed Out.".equals(e.getMessage())
                        || (e.getCause() != null && "PEL device is locked.".equals(e.getCause().getMessage()))) {
                    showPelLocked(false);
                }
                else {
                    showErrorDialog();
                }

            }
            mDialog.dismiss();
        }
    }

    /**
     * Background task with no UI that renews the configuration lock; holdLock starts one every
     * second and blocks on its result.
     */
    private class AsyncTaskAcquireLock extends AsyncTask<Void, Void, Either<Boolean, IOException>> {
        @Override
        protected Either<Boolean, IOException> doInBackground(Void... params) {
            Optional<Device<? extends Address>> maybeDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
                    .getConnectedDevice();
            if (!maybeDevice.isPresent()) {
                // With no device there is nothing to lock, and onPostExecute logs the false
                // result.
                return Either.fromResult(false);
            }
            Device device = maybeDevice.get();
            Communicator<?> communicator = Factory.getFactory(CommunicatorFactory.class)
                    .createFor(device.getAddress().getClass(), ApplicationPel.getContext());
            try {
                communicator.setPELConfigLock();
                return Either.fromResult(true);
            } catch (IOException e) {
                return Either.fromError(e);
            }
        }

        @Override
        protected void onPostExecute(Either<Boolean, IOException> result) {
            try {
                if (!result.get()) {
                    Log.e(getClass().getName(), "Could not acquire lock. Lock taken.");
                }
            } catch (IOException e) {
                Log.e(getClass().getName(), "Could not acquire lock.", e);
            }

        }
    }

    private class AsyncTaskIsRecording extends AsyncTask<Void, Void, Either<Boolean, IOException>> {

        /**
         * As in AsyncTaskRead, this progress dialog cannot be dismissed by the user but has a
         * Cancel button that stops the task.
         */
        private ProgressDialog mDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.config_recording_check));
            mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After cancel(true) AsyncTask skips onPostExecute, so loadConfig does
                            // not run and the tab is switched away here.
                            AsyncTaskIsRecording.this.cancel(true);
                            dialog.dismiss();

                            ActivityMain activityMain = (ActivityMain) getActivity();
                            activityMain.getSupportActionBar().setSelectedNavigationItem(1);
                        }
                    });
            mDialog.show();
        }

        @Override
        protected Either<Boolean, IOException> doInBackground(Void... params) {
            Optional<Device<? extends Address>> maybeDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
                    .getConnectedDevice();
            if (!maybeDevice.isPresent()) {
                return Either.fromError(new IOException("Device not connected."));
            }
            Device device = maybeDevice.get();
            // This communicator is used only for isPelRecording; the configuration itself is read
            // through the configurator created in AsyncTaskRead.
            Communicator<?> communicator = Factory.getFactory(CommunicatorFactory.class)
                    .createFor(device.getAddress().getClass(), ApplicationPel.getContext());
            try {
                // Requires AsyncTaskRead to have set configurator. The configuration is stored in
                // State before the recording check, so an IOException from isPelRecording still
                // leaves State holding the configuration.
                pelConfiguration = configurator.readConfiguration();
                State.getInstance().setOriginalPelConfiguration(pelConfiguration);
                if( communicator.isPelRecording() ) {
                    return Either.fromResult(true);
                } else {
                    return Either.fromResult(false);
                }

            } catch (IOException e) {
                return Either.fromError(e);
            }
        }

        @Override
        protected void onPostExecute(Either<Boolean, IOException> result) {
            try {
                // A recording device only gets an informational dialog. The configuration is
                // loaded in both cases, because loadConfig follows the if block.
                if (result.get()) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getString(R.string.config_recording))
                            .setMessage(getString(R.string.config_recording_message));
                    dialog.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Does nothing but close the dialog
                        }
                    });

                    AlertDialog d = dialog.create();
                    // Touching outside the dialog does not close it; only the OK button, whose
                    // handler does nothing else, closes it.
                    d.setCanceledOnTouchOutside(false);
                    d.show();

                    setRecording(true);
                }
                // loadConfig ends by overwriting State's recording flag from the configuration's
                // RecordingStatus, so the final flag depends on that status even after
                // setRecording(true) above. For example, a status of 2 leaves it false.
                loadConfig(getActivity().getApplicationContext(), pelConfiguration);
            } catch (IOException e) {
                Log.e(getClass().getName(), "Could not check if the device was recording", e);
                showErrorDialog();
            }
            mDialog.dismiss();
        }
    }


    /**
     * Only the CONFIGURE_INSTRUMENT request with GO_TO_REALTIME is acted on; every other request
     * and result code is ignored apart from the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GO_TO_REALTIME from a configuration activity switches to the real-time tab and refreshes
        // it.
        if(requestCode == RequestCodes.CONFIGURE_INSTRUMENT && resultCode == ResultCodes.GO_TO_REALTIME) {
            ActivityMain activityMain = (ActivityMain) getActivity();
            activityMain.setToRealTimeTabAndUpdate();
        }
    }

    /**
     * Inflates the layout with a null parent, so the root of the layout is not attached to or
     * sized by the container. Which of the two layouts is visible depends on whether a device is
     * connected when the view is created.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Setup onclick listeners and layout for config rows
        mView = inflater.inflate(R.layout.fragment_tab_tools, null);

        final ListView configList = mView.findViewById(R.id.listview_config);

        LinearLayout layoutConnectedInstrument = mView.findViewById(R.id.view_connected_instrument);
        LinearLayout layoutNoConnectedInstrument = mView.findViewById(R.id.view_no_connected_instrument);

        // With no device, only the no-instrument layout is shown, and neither the list nor the
        // task chain is set up.
        Optional<Device<? extends Address>> maybeDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
                .getConnectedDevice();
        if (!maybeDevice.isPresent()) {
            layoutConnectedInstrument.setVisibility(View.GONE);
            layoutNoConnectedInstrument.setVisibility(View.VISIBLE);
        } else {
            layoutConnectedInstrument.setVisibility(View.VISIBLE);
            layoutNoConnectedInstrument.setVisibility(View.GONE);

            // Each entry pairs a menu label with the activity class it opens; the order added here
            // is the order the list shows them.
            List<Pair<String, Class>> tabsTag = new ArrayList<>();
            tabsTag.add(new Pair(getString(R.string.config_menu_recording), ConfigRecording.class));
            tabsTag.add(new Pair(getString(R.string.config_menu_measurements), ConfigMeasurements.class));
            tabsTag.add(new Pair(getString(R.string.config_menu_communication), ConfigCommunication.class));
            tabsTag.add(new Pair(getString(R.string.config_menu_instrument), ConfigInstrument.class));

            ListAdapter configAdapter = new BaseAdapterListConfig(this.getActivity().getApplicationContext(), inflater, tabsTag);
            configList.setAdapter(configAdapter);

            configList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's Pair carries the activity class to launch, so adding a
                    // screen only needs another entry in tabsTag.
                    Pair<String, Class> item = (Pair<String, Class>) configList.getItemAtPosition(position);

                    // Get handle to the target class
                    Class targetActivity = item.second;

                    //Create an intent for the activity,
                    Intent intent = new Intent(getActivity().getApplicationContext(), targetActivity);
                    // The CONFIGURE_INSTRUMENT request code is what lets onActivityResult
                    // recognise the return from these screens.
                    startActivityForResult(intent, RequestCodes.CONFIGURE_INSTRUMENT);
                }
            });

            // The chain runs only while State holds no original configuration. Once loadConfig or
            // AsyncTaskIsRecording stores one, recreating this view neither repeats the checks nor
            // takes the lock again.
            if (State.getInstance().getOriginalPelConfiguration() == null) {
                new AsyncTaskPassword().execute();
            }
        }

        return mView;
    }

    /**
     * Releases what the chain acquired. cancel(true) stops lock renewal and can interrupt a
     * renewal that is waiting on its task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (configurator != null) {
            configurator.close();
        }
        if (lockFuture != null) {
            lockFuture.cancel(true);
        }
    }

    /**
     * Copies every field of the configuration into the default SharedPreferences under keys taken
     * from string resources, then updates State's time difference and recording flag. Numeric
     * choices are stored as strings through Integer.toString, while the phase modes and the
     * recording status are stored as ints and the times as longs.
     */
    public static void loadConfig(Context context, PELConfigInstrument config) {
        State.getInstance().setOriginalPelConfiguration(config);

        // All values go through one editor, so none of them are visible to readers of the
        // preferences until the commit at the end.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        String name = config.getPELName();
        String location = config.getPELLocation();
        String model = config.getPELModel();
        String serial = config.getPELSerial();
        int autoPowerOff = config.getAutoPowerOff();
        boolean lockControl = config.FrontPanelLock;
        long secondsGMT = config.getPELSeconds();
        long secondsLocal = config.getPELSecondsLocal();
        String pairingCode = config.getBtPairingCode();
        String btDeviceName = config.getBtDeviceName();
        String macAddress = config.getMacAddress();
        int port = config.getUdpPortNumber();
        boolean enableBt = config.EnableBluetooth;
        boolean dhcp = config.EnableDHCP;
        String ip = config.getIpAddress();
        String gateway = config.getGatewayAddress();
        String subnet = config.getSubnetMask();
        int bvis = config.getBtVisability();

        int distributionSystem = config.getDistSystem();
        int frequency = config.getFreqMode();
        boolean voltageRatio = config.isEnableVoltageRatio();

        int primPhase = config.getVoltageRatioMode1();
        int secPhase = config.getVoltageRatioMode2();

        int ampFlexNumWraps = config.getNumWraps();
        int ampFlexRange = config.getAmpFlexGain();
        // Voltage/current - primary
        int primVoltage = config.getPrimaryVoltage1();
        // Voltage/current - secondary
        int secVoltage = config.getSecondaryVoltage1();
        int mn93aClamp = config.getPrimaryCurrent1();
        int fiveAmpAdapterBox = config.getPrimaryCurrent2();
        int currentBNC = config.getPrimaryCurrent3();
        boolean clampExternalCT = config.EnableCurrentRatio1;
        boolean adapterBoxExternalCT = config.EnableCurrentRatio2;

        int neutralNumWraps = config.getNeutralNumWraps();
        int neutralRange = config.getNeutralAmpFlexGain();
        // Neutral current sensors - BNC adapter box
        int neutralCurrentBNC = config.getPrimaryNeutralCurrentBNC();

        String DSPVersion = config.DSPFirmware;
        String loggerVersion = config.LoggerFirmware;
        String HWVersion = config.HWVersion;
        String WiFiVersion = config.getWiFiVersion();

        String SDCapacity = config.SDCardCapacity;
        String SDFreeSpace = config.SDCardFreeSpace;

        int recordingStatus = config.RecordingStatus;
        int demandPeriod = config.RecordingDemandPeriod;
        int duration = config.RecordingDuration;
        String sessionName = config.RecordingSessionName;
        boolean oneSecondTrends = config.RecordOneSecondTrends;
        boolean oneSecondHarmonics = config.RecordOneSecondHarmonics;
        long startTime = config.RecordingStartSeconds;
        long endTime = config.RecordingEndSeconds;

        int ipProtocol = config.getIPProtocol();

        boolean enableWiFi = config.isEnableWiFi();
        int wiFiMode = config.getWiFiMode();
        String routerSSID = config.getRouterSSIDName();
        String routerSSIDPassword = config.getRouterSSIDPassword();
        String directSSID = config.getDirectSSIDName();
        String directSSIDPassword = config.getDirectSSIDPassword();
        int wiFiAuthentication = config.getWiFiAuthentication();
        int wiFiPort = config.getWiFiPort();
        int wiFiProtocol = config.getWiFiProtocol();

        boolean enableIRDServer = config.isEnableIRDServer();
        // A connection method of 0 is stored as connection type 1
        int connectionType = config.getIRDClientConnectionMethod();

        connectionType = (connectionType != 0) ? connectionType : 1;

        String irdUrl = config.getIRDServerUrl();
        int irdProtocol = config.getIRDServerProtocol();
        int irdPort = config.getIRDServerPort();
        String irdPassword = config.getIRDClientPassword();
        String irdSerialNumber = config.getIRDSerialNumber();

        // The connected device's communicator is looked up only to ask whether the instrument is
        // Model 105 or later, which decides which fields are written.
        Device device = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
                .getConnectedDevice().get();
        Communicator<?> communicator = Factory.getFactory(CommunicatorFactory.class)
                .createFor(device.getAddress().getClass(), ApplicationPel.getContext());

        // These default to false and are only written for Model 105 or later, so on older models
        // their preference keys keep whatever value they already held.
        boolean recordAggregatedHarmonics = false;
        boolean recordTwoHundredMillisecondTrends = false;
        if (communicator.isInstrumentModel105OrLater()) {
            recordAggregatedHarmonics = config.RecordAggregatedHarmonics;
            recordTwoHundredMillisecondTrends = config.Record200msTrends;
        }


        // List-style settings are saved as decimal strings; for example, a distribution system of
        // 2 is stored as "2".
        editor.putString(context.getString(R.string.config_measurements_distribution_system_key), Integer.toString(distributionSystem));
        editor.putString(context.getString(R.string.config_measurements_nominal_frequency_key), Integer.toString(frequency));
        editor.putBoolean(context.getString(R.string.config_measurements_voltage_ratio_key), voltageRatio);
        // Voltage - primary
        editor.putString(context.getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key), Integer.toString(primVoltage));
        // The phase modes are stored as ints, unlike the voltages beside them, which are stored as
        // strings.
        editor.putInt(context.getString(R.string.config_measurements_nominal_voltages_and_ratio_primary_phase_key), primPhase);
        // Voltage - secondary
        editor.putString(context.getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_voltage_key), Integer.toString(secVoltage));
        editor.putInt(context.getString(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key), secPhase);

        editor.putString(context.getString(R.string.config_measurements_ampflex_miniflex_range_key), Integer.toString(ampFlexRange));
        editor.putString(context.getString(R.string.config_measurements_ampflex_miniflex_wraps_key), Integer.toString(ampFlexNumWraps));
        editor.putString(context.getString(R.string.config_measurements_mn93a_clamp_key), Integer.toString(mn93aClamp));
        editor.putBoolean(context.getString(R.string.config_measurements_mn93a_clamp_external_ct_key), clampExternalCT);
        editor.putString(context.getString(R.string.config_measurements_5_a_adapter_box_key), Integer.toString(fiveAmpAdapterBox));
        editor.putBoolean(context.getString(R.string.config_measurements_5_a_adapter_box_external_ct_key), adapterBoxExternalCT);
        editor.putString(context.getString(R.string.config_measurements_current_sensor_with_bnc_adapter_key), Integer.toString(currentBNC));

        editor.putBoolean(context.getString(R.string.config_communication_bluetooth_bluetooth_key), enableBt);
        // Bluetooth visibility is opposite of invisible
        editor.putBoolean(context.getString(R.string.config_communication_bluetooth_bluetooth_visibility_key), bvis == 0);
        editor.putString(context.getString(R.string.config_communication_bluetooth_bluetooth_pairing_code_key), pairingCode);
        editor.putString(context.getString(R.string.config_communication_bluetooth_bluetooth_pel_name_key), btDeviceName);

        editor.putBoolean(context.getString(R.string.config_communication_network_dhcp_key), dhcp);
        editor.putString(context.getString(R.string.config_communication_network_ip_key), ip);
        editor.putString(context.getString(R.string.config_communication_network_gateway_key), gateway);
        editor.putString(context.getString(R.string.config_communication_network_subnet_mask_key), subnet);
        editor.putString(context.getString(R.string.config_communication_network_port_number_key), Integer.toString(port));
        editor.putString(context.getString(R.string.config_communication_network_mac_key), macAddress);
        // The network protocol key is only written for Model 105 or later; for older models it
        // keeps its previous value.
        if (communicator.isInstrumentModel105OrLater()) {
            editor.putString(context.getString(R.string.config_communication_network_protocol_key), Integer.toString(ipProtocol));
        }

        editor.putString(context.getString(R.string.config_instrument_auto_power_off_key), Integer.toString(autoPowerOff));
        editor.putBoolean(context.getString(R.string.config_instrument_lock_control_key), lockControl);

        editor.putString(context.getString(R.string.config_instrument_about_instrument_model_key), model);
        editor.putString(context.getString(R.string.config_instrument_about_serial_number_key), serial);
        editor.putString(context.getString(R.string.config_instrument_about_name_key), name);
        editor.putString(context.getString(R.string.config_instrument_about_location_key), location);

        editor.putString(context.getString(R.string.config_instrument_about_dsp_firmware_key), DSPVersion);
        editor.putString(context.getString(R.string.config_instrument_about_logger_firmware_key), loggerVersion);
        editor.putString(context.getString(R.string.config_instrument_about_hardware_version_key), HWVersion);
        editor.putString(context.getString(R.string.config_instrument_about_wifi_version_key), WiFiVersion);

        editor.putString(context.getString(R.string.config_instrument_sd_card_capacity_key), SDCapacity);
        editor.putString(context.getString(R.string.config_instrument_sd_card_free_space_key), SDFreeSpace);

        // The status is stored as an int, and the maximum recording duration is always reset to 0,
        // whatever the configuration holds.
        editor.putInt(context.getString(R.string.config_recording_status_key), recordingStatus);
        editor.putLong(context.getString(R.string.config_recording_max_recording_duration_key), 0);

        editor.putString(context.getString(R.string.config_recording_demand_period_key), Integer.toString(demandPeriod));
        editor.putString(context.getString(R.string.config_recording_duration_key), Integer.toString(duration));
        editor.putString(context.getString(R.string.config_recording_session_name_key), sessionName);
        editor.putBoolean(context.getString(R.string.config_recording_record_one_second_trends_key), oneSecondTrends);
        editor.putBoolean(context.getString(R.string.config_recording_include_one_second_current_and_voltage_harmonic_key), oneSecondHarmonics);

        // Start and end times are stored as the raw second counts from the configuration, with no
        // conversion.
        editor.putLong(context.getString(R.string.config_recording_start_time_key), startTime);
        editor.putLong(context.getString(R.string.config_recording_end_time_key), endTime);

        // Settings only available on Model 105 or later
        if (communicator.isInstrumentModel105OrLater()) {

            // Aggregated Harmonics
            editor.putBoolean(context.getString(R.string.config_recording_record_aggregated_harmonics_key), recordAggregatedHarmonics);
            // 200 millisecond trends
            editor.putBoolean(context.getString(R.string.config_recording_include_two_hundred_millisecond_trends_key), recordTwoHundredMillisecondTrends);

            // Neutral current sensors
            editor.putString(context.getString(R.string.config_measurements_neutral_current_sensors_ampflex_miniflex_range_key), Integer.toString(neutralRange));
            // The neutral sensor settings, Wi-Fi settings and IRD server settings in this block
            // are skipped for older models, so their stored values are left unchanged.
            editor.putString(context.getString(R.string.config_measurements_neutral_current_sensors_ampflex_miniflex_wraps_key), Integer.toString(neutralNumWraps));
            // Neutral current sensors - BNC adapter box
            editor.putString(context.getString(R.string.config_measurements_neutral_current_sensor_with_bnc_adapter_key), Integer.toString(neutralCurrentBNC));

            editor.putBoolean(context.getString(R.string.config_communication_wifi_enable_key), enableWiFi);
            editor.putString(context.getString(R.string.config_communication_wifi_mode_key), Integer.toString(wiFiMode));
            editor.putString(context.getString(R.string.config_communication_wifi_ssid_direct_key), directSSID);
            editor.putString(context.getString(R.string.config_communication_wifi_password_direct_key), directSSIDPassword);
            editor.putString(context.getString(R.string.config_communication_wifi_ssid_router_key), routerSSID);
            editor.putString(context.getString(R.string.config_communication_wifi_password_router_key), routerSSIDPassword);
            editor.putString(context.getString(R.string.config_communication_wifi_authentication_key), Integer.toString(wiFiAuthentication));
            editor.putString(context.getString(R.string.config_communication_wifi_network_port_key), Integer.toString(wiFiPort));
            editor.putString(context.getString(R.string.config_communication_wifi_network_protocol_key), Integer.toString(wiFiProtocol));

            editor.putBoolean(context.getString(R.string.config_communication_ird_server_enable_key), enableIRDServer);
            editor.putString(context.getString(R.string.config_communication_ird_server_connection_type_key), Integer.toString(connectionType));
            editor.putString(context.getString(R.string.config_communication_ird_server_url_key), irdUrl);
            editor.putString(context.getString(R.string.config_communication_ird_server_protocol_key), Integer.toString(irdProtocol));
            editor.putString(context.getString(R.string.config_communication_ird_server_port_key), Integer.toString(irdPort));
            editor.putString(context.getString(R.string.config_communication_ird_server_password_key), irdPassword);
            editor.putString(context.getString(R.string.config_communication_ird_server_serial_number_key), irdSerialNumber);
        }
        // commit() writes synchronously, so every preference is saved before State is updated
        // below.
        editor.commit();

        // The device times are given in seconds and State takes milliseconds; for example, 1,000
        // seconds becomes 1,000,000.
        State.getInstance().setPelTimeDifference(secondsGMT * 1000L, secondsLocal * 1000L);
        // A status of 1 or 3 counts as recording; any other value, such as 0 or 2, sets the flag
        // to false.
        State.getInstance().setRecording(recordingStatus == 1 || recordingStatus == 3);

    }

    /**
     * Both messages share one title; confirming switches the action bar to navigation item 1, as
     * the cancel buttons do.
     */
    private void showPelLocked(boolean isLockedDueToUSBCommunicationOnly) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if (isLockedDueToUSBCommunicationOnly) {
            dialog.setTitle(getString(R.string.config_locked_title))
                    .setMessage(getString(R.string.config_locked_due_to_USB_message));
        } else {
            dialog.setTitle(getString(R.string.config_locked_title))
                    .setMessage(getString(R.string.config_locked_message));
        }
        dialog.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityMain activity = (ActivityMain) getActivity();
                activity.getSupportActionBar().setSelectedNavigationItem(1);
            }
        });
        dialog.show();
    }

    /**
     * Wrapper that lets the inner tasks set State's recording flag.
     */
    private void setRecording(boolean recording) {
        State.getInstance().setRecording(recording);
    }

    /**
     * Shown for communication failures anywhere in the chain. Its button selects navigation item
     * 0, whereas the cancel and locked paths select item 1.
     */
    private void showErrorDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityMain activity = (ActivityMain) getActivity();
                activity.getSupportActionBar().setSelectedNavigationItem(0);
                dialog.dismiss();
            }
        }).setTitle(R.string.communications_error_title).setMessage(R.string.communications_error_message);
        dialog.create().show();
    }

    private void holdLock() {
        // Renews the configuration lock from a scheduler thread, starting at once and then 1
        // second after each run ends. Each run waits for its AsyncTaskAcquireLock, so renewals
        // come one second after the last one's I/O until lockFuture is cancelled in onDestroy.
        lockFuture = Schedulers.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Any failure of a renewal, including the interrupt caused by cancel(true) in
                // onDestroy, is only logged, so the fixed-delay schedule is not stopped by an
                // exception.
                try {
                    new AsyncTaskAcquireLock().execute().get();
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Could not acquire lock", e);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }
}
