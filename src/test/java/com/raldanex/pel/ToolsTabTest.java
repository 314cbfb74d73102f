/*
 * Robolectric tests that drive the Tools tab of ActivityMain, selected as navigation index 2,
 * against an instrument reached through App's connection helpers. Most tests connect, select the
 * tab and wait until State holds the configuration read from the instrument, then open one
 * settings screen. To open a screen, a test clicks its row in listview_config and builds the
 * recorded intent's activity by hand. The tests change values through the same dialogs a user
 * sees, then check SharedPreferences, dialog messages and the configuration read back through a
 * Communicator. The fields screen and started are set by open() and torn down in stop(), and tests
 * that change the instrument put it back before they end.
 */
package com.raldanex.pel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.raldanex.pel.config.State;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.peljni.PELConfigInstrument;
import com.raldanex.pel.spi.Factory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ToolsTabTest {

    /**
     * Controller of the settings activity that open() built; stop() pauses, stops and destroys it,
     * and a test that destroys it itself sets this back to null.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Intent captured by open(); the recording test hands it back with receiveResult so
     * ActivityMain gets the result for the request it made.
     */
    private Intent started;

    @After
    public void stop() {
        // Null when the test opened no settings screen, or already destroyed it.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        App.stop();
    }

    /** Connects and opens the Tools tab, waiting until the configuration is read. */
    private static ActivityMain tools() {
        ActivityMain activity = App.start();
        App.connectByWifi(activity);
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        awaitConfiguration();
        return activity;
    }

    private static void awaitConfiguration() {
        // Both parts must hold: the configuration has been read, and no dialog such as a progress
        // or password dialog is left in front of the tab.
        App.await("the configuration", () -> State.getInstance().getOriginalPelConfiguration() != null && App.showing() == null);
    }

    /** Taps the row of the Tools list and starts the screen that it asks for. */
    private PreferenceActivity open(ActivityMain activity, int title) {
        ListView list = activity.findViewById(R.id.listview_config);
        // Every row whose title matches is clicked; if none matches, no activity is recorded,
        // started is null, and the build below fails with a NullPointerException.
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is an android.util.Pair whose first element is the row's title
            // string.
            if (((android.util.Pair<?, ?>) list.getItemAtPosition(i)).first.equals(activity.getString(title))) {
                list.performItemClick(null, i, i);
            }
        }
        // Robolectric records the activity the click asks for instead of launching it, so the
        // screen is built here from that same intent with its extras.
        started = shadowOf(activity).getNextStartedActivity();
        // setup() takes the screen through create, start and resume and makes it visible.
        screen = Robolectric.buildActivity(loadClass(started.getComponent().getClassName()), started).setup();
        // Lets work the screen posted while starting run before the test reads its preferences.
        App.idle();
        return (PreferenceActivity) screen.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure, since the class name comes from the
            // app's own intent.
            throw new AssertionError(e);
        }
    }

    private static String key(int id) {
        // Preference keys are string resources, so each key is resolved through the application
        // context.
        return ApplicationPel.getContext().getString(id);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationPel.getContext());
    }

    /** The instrument's configuration as the stand-in now holds it. */
    private static PELConfigInstrument instrument() throws Exception {
        // Each call reads the configuration from the instrument through a new communicator, not
        // the copy kept in State, so it shows what was actually written.
        return communicator().configure().readConfiguration();
    }

    private static Communicator<?> communicator() {
        // The communicator is chosen by the class of the connected device's address, so a Wi-Fi or
        // Bluetooth connection gets the matching kind; a device must already be connected or
        // App.connected() gives nothing to read.
        return Factory.getFactory(CommunicatorFactory.class).createFor(App.connected().getAddress().getClass(), ApplicationPel.getContext());
    }

    /** Chooses a value in a list preference as a person would, through its dialog. */
    private static void choose(PreferenceActivity screen, int key, String value) {
        ListPreference list = (ListPreference) screen.findPreference(key(key));
        list.performClick(screen.getPreferenceScreen());
        ((android.app.AlertDialog) list.getDialog()).getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        // The list posts its own dismissal to its window, which this host does not run.
        list.getDialog().dismiss();
        // Runs the work the preference's change listeners posted, so the stored values can be
        // checked at once.
        App.idle();
    }

    /** Types into a text preference's editor and presses OK. */
    private static void type(PreferenceActivity screen, int key, String text) {
        EditTextPreference edit = (EditTextPreference) screen.findPreference(key(key));
        edit.performClick(screen.getPreferenceScreen());
        edit.getEditText().setText(text);
        App.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types a bad entry: the validation message shows, and its OK reopens the same editor. */
    private static void assertRefusedAndReopened(PreferenceActivity screen, int key, String text) {
        type(screen, key, text);
        // The validation message appears as a second dialog on top of the editor.
        assertEquals(key(R.string.validation_error_message), App.dialogMessage());
        App.press(DialogInterface.BUTTON_POSITIVE);
        EditTextPreference edit = (EditTextPreference) screen.findPreference(key(key));
        // Pressing OK on the message must bring the editor back with the refused entry's dialog
        // showing.
        assertTrue(edit.getDialog() != null && edit.getDialog().isShowing());
    }

    private static void click(PreferenceActivity screen, int key) {
        // The click is made against the preference screen, as the list would make it when a row is
        // tapped.
        screen.findPreference(key(key)).performClick(screen.getPreferenceScreen());
        App.idle();
    }

    @Test
    public void withNoInstrumentTheTabSaysSo() {
        ActivityMain activity = App.start();
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        App.idle();
        // With no device connected, the placeholder view shows and the list of settings screens
        // stays hidden.
        assertTrue(activity.findViewById(R.id.view_no_connected_instrument).isShown());
        assertFalse(activity.findViewById(R.id.listview_config).isShown());
    }

    @Test
    public void toolsReadsTheConfigurationIntoThePreferencesAndListsTheScreens() throws Exception {
        ActivityMain activity = tools();
        // The instrument's name must have been copied into the preferences while the configuration
        // was read.
        assertEquals(instrument().PELName, preferences().getString(key(R.string.config_instrument_about_name_key), ""));
        // The distribution system is stored as a string preference, not an int.
        assertEquals("9", preferences().getString(key(R.string.config_measurements_distribution_system_key), ""));
        ListView list = activity.findViewById(R.id.listview_config);
        // Four rows, one for each settings screen the later tests open: instrument, measurements,
        // recording and communication.
        assertEquals(4, list.getCount());
        assertNotNull(App.findText(list, activity.getString(R.string.config_menu_instrument)));
        // The activity keeps its own local copy of the configuration, which must match what the
        // instrument reports.
        assertEquals(instrument().IRDSerialNumber, ActivityMain.getLocalPelConfiguration(activity).IRDSerialNumber);
    }

    @Test
    public void anInstrumentLostBeforeTheRecordingCheckShowsTheErrorDialog() {
        ActivityMain activity = App.start();
        App.connectByWifi(activity);
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTask work now queues in this executor until runAll(), so the test can act between
        // the progress dialog appearing and the task's body running.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        // PausedExecutorService.runAll returns the count of tasks it ran, which is never negative,
        // so the second operand never ends the wait; it only runs queued work on each check until
        // the recording-check dialog shows.
        App.await("the recording check", () -> App.showing() instanceof ProgressDialog && activity.getString(R.string.config_recording_check)
                .contentEquals(shadowOf((ProgressDialog) App.showing()).getMessage()) || tasks.runAll() < 0);
        // Drops the connected device while the recording check is still queued.
        Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().setConnectedDevice(null);
        // The queued check now runs with no device and must fail into the communications error
        // dialog.
        tasks.runAll();
        App.idle();
        assertEquals(activity.getString(R.string.communications_error_message), App.dialogMessage());
    }

    @Test
    public void aPasswordProtectedInstrumentAsksForItsPassword() throws Exception {
        ActivityMain activity = App.start();
        App.connectByWifi(activity);
        PELConfigInstrument config = instrument();
        // Turns on password protection on the instrument itself, so the tab must ask for the
        // password before it reads.
        config.EnablePassword = true;
        config.NetworkPassword = "secret";
        communicator().configure().writeConfiguration(config);
        try {
            activity.getSupportActionBar().setSelectedNavigationItem(2);
            App.await("the password dialog", () -> App.findText(App.showing().getWindow().getDecorView(), activity.getString(R.string.enter_password_title)) != null);
            ((android.widget.EditText) App.showing().findViewById(R.id.password)).setText("wrong");
            App.press(DialogInterface.BUTTON_POSITIVE);
            App.await("the refusal", () -> activity.getString(R.string.enter_password_incorrect).equals(App.dialogMessage()));
            // The neutral button on the refusal leaves Tools: the tab falls back to index 1 and no
            // configuration is kept.
            App.press(DialogInterface.BUTTON_NEUTRAL);
            assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
            assertNull(State.getInstance().getOriginalPelConfiguration());

            activity.getSupportActionBar().setSelectedNavigationItem(2);
            // The second time the test waits for the password field itself, not the dialog's
            // title.
            App.await("the password dialog", () -> App.showing() != null && App.showing().findViewById(R.id.password) != null);
            ((android.widget.EditText) App.showing().findViewById(R.id.password)).setText("secret");
            App.press(DialogInterface.BUTTON_POSITIVE);
            App.await("the configuration", () -> State.getInstance().getOriginalPelConfiguration() != null);
        } finally {
            // Runs even when an assertion fails; only EnablePassword is turned off again, while
            // the written password value stays.
            config = instrument();
            config.EnablePassword = false;
            communicator().configure().writeConfiguration(config);
        }
    }

    @Test
    public void instrumentScreenRefusesALongNameAndReopensItsEditor() {
        ActivityMain activity = tools();
        PreferenceActivity screen = open(activity, R.string.config_menu_instrument);
        // The entry is 53 characters long.
        assertRefusedAndReopened(screen, R.string.config_instrument_about_name_key,
                "A name that is much longer than thirty-two characters");
    }

    @Test
    public void instrumentScreenSynchronisesTheClockAndFormatsTheCard() throws Exception {
        ActivityMain activity = App.start();
        App.connectByWifi(activity);
        // 86400000 ms is one day; setting the instrument's clock a day back makes the later
        // synchronisation visible.
        java.util.Date dayAgo = new java.util.Date(System.currentTimeMillis() - 86400000L);
        communicator().setPELTime(dayAgo, dayAgo, false);
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        awaitConfiguration();
        PreferenceActivity screen = open(activity, R.string.config_menu_instrument);
        assertEquals("7.4 GB", screen.findPreference(key(R.string.config_instrument_sd_card_capacity_key)).getSummary().toString());

        click(screen, R.string.config_instrument_date_time_sync_key);
        // The clock counts as synchronised when PELSeconds is within 5 seconds of the host's time
        // in seconds.
        App.await("the synchronised clock", () -> Math.abs(read().PELSeconds - System.currentTimeMillis() / 1000) < 5);

        click(screen, R.string.config_instrument_sd_card_format_key);
        // Confirms the format in its confirmation dialog.
        App.press(DialogInterface.BUTTON_POSITIVE);
        // After formatting, the free space summary must equal the capacity shown before, since the
        // card is empty.
        App.await("the formatted card", () -> "7.4 GB".equals(String.valueOf(
                screen.findPreference(key(R.string.config_instrument_sd_card_free_space_key)).getSummary())));

        // Disconnects so that both date and time changes below reach no device.
        Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().setConnectedDevice(null);
        for (int key : new int[] {R.string.config_instrument_date_time_define_date_key, R.string.config_instrument_date_time_define_time_key}) {
            click(screen, key);
            App.press(DialogInterface.BUTTON_POSITIVE);
            App.await("the error", () -> activity.getString(R.string.communications_error_message).equals(App.dialogMessage()));
            // The failed write must not leave any progress dialog showing behind the error.
            assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
            App.press(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void measurementsScreenAppliesTheSystemRulesAndRefusesABadVoltage() {
        ActivityMain activity = tools();
        PreferenceActivity screen = open(activity, R.string.config_menu_measurements);
        // Sets the primary phase to 0 first, so the test can see choosing system "0" change it.
        preferences().edit().putInt(key(R.string.config_measurements_nominal_voltages_and_ratio_primary_phase_key), 0).commit();
        choose(screen, R.string.config_measurements_distribution_system_key, "0");
        assertEquals("0", preferences().getString(key(R.string.config_measurements_distribution_system_key), ""));
        // After system "0", both primary and secondary phases must have been set to 1.
        assertEquals(1, preferences().getInt(key(R.string.config_measurements_nominal_voltages_and_ratio_primary_phase_key), -1));
        assertEquals(1, preferences().getInt(key(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key), -1));

        click(screen, R.string.config_measurements_voltage_ratio_key);
        // The voltage ratio is clicked first, then the nominal voltages dialog is opened.
        click(screen, R.string.config_measurements_nominal_voltages_and_ratio_key);
        ((android.widget.EditText) App.showing().findViewById(R.id.edit_text_primary_voltage)).setText("10");
        // "10" is refused as a primary voltage, the message's OK returns to the same dialog, and
        // cancel keeps "230".
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.validation_error_message), App.dialogMessage());
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(App.showing().findViewById(R.id.edit_text_primary_voltage));
        App.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("230", preferences().getString(key(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key), ""));

        choose(screen, R.string.config_measurements_distribution_system_key, "2");
        // With system "2", a secondary phase of 1 is stored by hand; pressing OK in the dialog
        // must put it back to 0.
        preferences().edit().putInt(key(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key), 1).commit();
        click(screen, R.string.config_measurements_nominal_voltages_and_ratio_key);
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, preferences().getInt(key(R.string.config_measurements_nominal_voltages_and_ratio_secondary_phase_key), -1));

        // An empty primary voltage is stored, so changing the clamp range must check it and show
        // the validation error.
        preferences().edit().putString(key(R.string.config_measurements_nominal_voltages_and_ratio_primary_voltage_key), "").commit();
        choose(screen, R.string.config_measurements_ampflex_miniflex_range_key, "3");
        assertEquals(activity.getString(R.string.validation_error_message), App.dialogMessage());
    }

    @Test
    public void recordingScreenSchedulesAndStopsARecording() throws Exception {
        ActivityMain activity = tools();
        try {
            PreferenceActivity screen = open(activity, R.string.config_menu_recording);
            // Times are in seconds: the start is one hour ahead and the end 86400 s, one day,
            // after it.
            long start = System.currentTimeMillis() / 1000 + 3600;
            preferences().edit().putLong(key(R.string.config_recording_start_time_key), start)
                    .putLong(key(R.string.config_recording_end_time_key), start + 86400).commit();
            click(screen, R.string.config_recording_start_stop_key);
            App.press(DialogInterface.BUTTON_POSITIVE);
            // The screen finishes once the recording has been sent to the instrument.
            App.await("the scheduled recording", screen::isFinishing);
            assertEquals(3, instrument().RecordingStatus);
            // Robolectric does not deliver the result by itself, so the captured intent and the
            // screen's result code are passed to ActivityMain by hand.
            shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), null);
            App.idle();
            // After the result, ActivityMain moves to tab index 1.
            assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());

            activity.getSupportActionBar().setSelectedNavigationItem(2);
            // Coming back to Tools with a recording set up shows a notice first.
            App.await("the recording notice", () -> activity.getString(R.string.config_recording_message).equals(App.dialogMessage()));
            App.press(DialogInterface.BUTTON_POSITIVE);
            PreferenceActivity again = open(activity, R.string.config_menu_recording);
            // With a recording pending, the start/stop preference's title reads stop.
            assertEquals(activity.getString(R.string.config_recording_stop),
                    again.findPreference(key(R.string.config_recording_start_stop_key)).getTitle().toString());
            click(again, R.string.config_recording_start_stop_key);
            App.press(DialogInterface.BUTTON_POSITIVE);
            App.await("the stopped recording", () -> read().RecordingStatus == 0);
        } finally {
            // Cancels any recording so a failed assertion leaves none running for the next test.
            communicator().configure().cancelRecording();
        }
    }

    /**
     * Wraps the checked exception so the call can be used inside App.await conditions, whose
     * lambdas cannot throw one.
     */
    private static PELConfigInstrument read() {
        try {
            return instrument();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void recordingScreenKeepsAChosenDurationWhenTheStartMoves() {
        ActivityMain activity = tools();
        PreferenceActivity screen = open(activity, R.string.config_menu_recording);
        choose(screen, R.string.config_recording_duration_key, "8");
        // The end time that the duration "8" produced, kept to compare after the start moves.
        long end = preferences().getLong(key(R.string.config_recording_end_time_key), 0);

        DialogPreference startDate = (DialogPreference) screen.findPreference(key(R.string.config_recording_start_date_key));
        startDate.performClick(screen.getPreferenceScreen());
        Calendar later = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        later.add(Calendar.DAY_OF_MONTH, 10);
        // The DatePicker is found by type inside the dialog's views and set to ten days from now
        // in GMT.
        find(startDate.getDialog().getWindow().getDecorView(), DatePicker.class)
                .updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        App.press(DialogInterface.BUTTON_POSITIVE);
        // The bound is nine days, not ten, so a start placed at any time of that tenth day still
        // passes.
        App.await("the later start", () -> preferences().getLong(key(R.string.config_recording_start_time_key), 0)
                > System.currentTimeMillis() / 1000 + 9 * 86400);
        // Moving the start must leave the end time that the chosen duration set unchanged.
        assertEquals(end, preferences().getLong(key(R.string.config_recording_end_time_key), 0));
    }

    @Test
    public void aClosedSettingsScreenStopsRenewingItsLock() {
        ActivityMain activity = tools();
        // Thread count before the screen opens, the baseline for both waits.
        long before = App.poolThreads();
        open(activity, R.string.config_menu_instrument);
        // The open screen renews its lock on a pool thread, so the count must rise above the
        // baseline.
        App.await("the screen's lock renewal", () -> App.poolThreads() > before);
        screen.pause().stop().destroy();
        // Cleared so stop() does not destroy the screen a second time.
        screen = null;
        // After the screen is destroyed the renewal must end and the count fall back to at most
        // the baseline.
        App.await("the ended renewal", () -> App.poolThreads() <= before);
    }

    /**
     * Depth-first search: returns root if it is of the type, otherwise the first match among its
     * children in order, or null when there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The instanceof check in the condition ends the loop at once for a root that is a plain
        // View.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void recordingScreenRefusesAnEndBeforeTheStart() throws Exception {
        ActivityMain activity = tools();
        PreferenceActivity screen = open(activity, R.string.config_menu_recording);
        long start = System.currentTimeMillis() / 1000 + 3600;
        // The end is 600 s before the start, so the recording must be refused with
        // recording_error_2.
        preferences().edit().putLong(key(R.string.config_recording_start_time_key), start)
                .putLong(key(R.string.config_recording_end_time_key), start - 600).commit();
        click(screen, R.string.config_recording_start_stop_key);
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.await("the refusal", () -> activity.getString(R.string.recording_error_2).equals(App.dialogMessage()));
        // The refused recording must not have started on the instrument.
        assertFalse(communicator().isPelRecording());
    }

    @Test
    public void communicationScreenReopensABadRouterSsid() {
        ActivityMain activity = tools();
        PreferenceActivity screen = open(activity, R.string.config_menu_communication);
        assertRefusedAndReopened(screen, R.string.config_communication_wifi_ssid_router_key,
                "An SSID that is far longer than thirty-two characters");
    }

    @Test
    public void communicationScreenSetsTheBluetoothNameAndKeepsTheLastValidOne() {
        ActivityMain activity = tools();
        PreferenceActivity screen = open(activity, R.string.config_menu_communication);
        DialogPreference name = (DialogPreference) screen.findPreference(key(R.string.config_communication_bluetooth_bluetooth_pel_name_key));
        // The stored name and the summary are the fixed prefix from the dialog followed by the
        // typed suffix.
        String prefix = nameBluetooth(screen, name, "Sub B");
        assertEquals(prefix + "Sub B", name.getSummary().toString());
        assertEquals(prefix + "Sub B", preferences().getString(name.getKey(), ""));

        // The long suffix is refused, OK reopens the editor, and cancel keeps the last valid name
        // in both places.
        nameBluetooth(screen, name, "A name that is much longer than thirty-two characters");
        assertEquals(key(R.string.validation_error_message), App.dialogMessage());
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(name.getDialog() != null && name.getDialog().isShowing());
        App.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(prefix + "Sub B", name.getSummary().toString());
        assertEquals(prefix + "Sub B", preferences().getString(name.getKey(), ""));

        // With no stored name and a model set, opening the editor must show an empty suffix field.
        preferences().edit().putString(name.getKey(), "")
                .putString(key(R.string.config_instrument_about_instrument_model_key), "PEL 105 AEMC").commit();
        name.performClick(screen.getPreferenceScreen());
        assertEquals("", ((EditText) name.getDialog().findViewById(R.id.edit_text_bluetooth_pel_name)).getText().toString());
    }

    /** Types a suffix into the Bluetooth name's editor, presses OK and gives the fixed prefix. */
    private static String nameBluetooth(PreferenceActivity screen, DialogPreference name, String suffix) {
        name.performClick(screen.getPreferenceScreen());
        // The prefix is read from the dialog's label before the suffix is typed.
        String prefix = ((TextView) name.getDialog().findViewById(R.id.bluetooth_pel_name_prefix)).getText().toString();
        ((EditText) name.getDialog().findViewById(R.id.edit_text_bluetooth_pel_name)).setText(suffix);
        App.press(DialogInterface.BUTTON_POSITIVE);
        return prefix;
    }

    @Test
    public void communicationScreenReopensABadIpAddress() {
        // The network settings are locked while the instrument is reached over the network.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Bluetooth is turned on with one bonded device, so the connect list can show it and the
        // test can tap it.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(App.pairedDevice("00:11:22:33:44:55", "PEL105 SIM")));
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_bluetooth));
        App.tap(activity, "PEL105 SIM");
        App.await("the connection", () -> App.connected() != null);
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        awaitConfiguration();
        PreferenceActivity screen = open(activity, R.string.config_menu_communication);
        // "300.1.2" has three parts, not four, and 300 is above 255, the largest value an IPv4
        // part can take.
        assertRefusedAndReopened(screen, R.string.config_communication_network_ip_key, "300.1.2");
    }

    @Test
    public void communicationScreenSwapsTheWifiPairsWithTheMode() {
        ActivityMain activity = tools();
        PreferenceActivity screen = open(activity, R.string.config_menu_communication);
        // In the Wi-Fi mode the screen opens with, the direct SSID preference is absent.
        assertNull(screen.findPreference(key(R.string.config_communication_wifi_ssid_direct_key)));
        choose(screen, R.string.config_communication_wifi_mode_key, "1");
        assertNotNull(screen.findPreference(key(R.string.config_communication_wifi_ssid_direct_key)));
        assertNull(screen.findPreference(key(R.string.config_communication_wifi_ssid_router_key)));
        // Mode "1" swaps the router SSID for the direct one and leaves the server connection type
        // with a single choice.
        assertEquals(1, ((ListPreference) screen.findPreference(key(R.string.config_communication_ird_server_connection_type_key))).getEntryValues().length);
    }

    @Test
    public void leavingToolsWithChangesAsksToSaveAndYesWritesThem() throws Exception {
        ActivityMain activity = tools();
        // A changed preference is enough to make leaving the tab ask whether to save.
        preferences().edit().putString(key(R.string.config_instrument_about_location_key), "Substation 4").commit();
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        App.idle();
        assertEquals(activity.getString(R.string.save_confirm_dialog_message), App.dialogMessage());
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.await("the write", () -> "Substation 4".equals(read().PELLocation));
        // Puts the location back to "Lab", which the next test expects the instrument to report.
        PELConfigInstrument config = instrument();
        config.PELLocation = "Lab";
        communicator().configure().writeConfiguration(config);
    }

    @Test
    public void leavingToolsWithChangesNoDropsThemAndCancelStays() throws Exception {
        ActivityMain activity = tools();
        preferences().edit().putString(key(R.string.config_instrument_about_location_key), "Substation 4").commit();
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        App.idle();
        // The neutral button cancels: the tab stays at index 2 and keeps its configuration.
        App.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertNotNull(State.getInstance().getOriginalPelConfiguration());

        // Back asks again, and the negative button drops the change: the configuration is released
        // and the instrument keeps "Lab".
        activity.onBackPressed();
        App.idle();
        App.press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(State.getInstance().getOriginalPelConfiguration());
        assertEquals("Lab", instrument().PELLocation);
    }

    @Test
    public void leavingToolsWithoutChangesAsksNothing() {
        ActivityMain activity = tools();
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        App.idle();
        // Without changes, leaving shows no dialog and the configuration is released at once.
        assertNull(App.showing());
        assertNull(State.getInstance().getOriginalPelConfiguration());
    }
}
