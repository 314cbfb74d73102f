/*
 * Drives the connect tab end to end under Robolectric through the App helper. Tests set the shadow
 * network, Bluetooth adapter or stored recent devices, start the activity, tap rows by their
 * visible text and wait on the main looper for connections, scans or dialogs. Wi-Fi tests use
 * 127.0.0.x addresses on port 3041. Several tests swap the AsyncTask executor for a paused one so
 * that background work runs only when the test says; App.start clears the connected device and the
 * kept configuration, and the activity is torn down after each test.
 */
package com.raldanex.pel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.raldanex.pel.bt.BluetoothAddress;
import com.raldanex.pel.cron.PruneRecordsService;
import com.raldanex.pel.database.DataAccessObject;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.ird.IrdAddress;
import com.raldanex.pel.wifi.WifiAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class ConnectTabTest {

    @After
    public void stop() {
        // Pausing, stopping and destroying the activity ends its polling and connection so none of
        // it carries into the next test.
        App.stop();
    }

    @Test
    public void wifiAddByHandConnectsToTheInstrument() {
        ActivityMain activity = App.start();
        App.connectByWifi(activity);
        assertEquals(WifiAddress.class, App.connected().getAddress().getClass());
        // After connecting, the app moves to tab 1 on its own; the wait allows for that switch
        // being posted.
        App.await("the Real Time tab", () -> activity.getSupportActionBar().getSelectedNavigationIndex() == 1);
    }

    @Test
    public void wifiAddRefusesABadAddressOrPort() {
        App.network(true, false);
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_wifi));
        App.tap(activity, activity.getString(R.string.list_item_connect_add_instrument));
        // 300 is above 255 for an octet, so the address check shows its error dialog instead of
        // connecting.
        App.fill("127.0.0.300", "3041");
        assertEquals(activity.getString(R.string.ip_address_error), App.dialogMessage());

        // The error dialog is closed with its neutral button before the add row is tapped again.
        App.press(DialogInterface.BUTTON_NEUTRAL);
        App.tap(activity, activity.getString(R.string.list_item_connect_add_instrument));
        // 70000 is past the largest port, 65535, so the port error shows.
        App.fill("127.0.0.20", "70000");
        assertEquals(activity.getString(R.string.port_error), App.dialogMessage());
        // Neither refused attempt connected anything.
        assertNull(App.connected());
    }

    private static Device<WifiAddress> wifiDevice(String name, String ip) throws Exception {
        // Builds a UDP Wi-Fi device on port 3041; getByName on an address literal parses it
        // without a name lookup.
        return new Device<>(name, new WifiAddress(InetAddress.getByName(ip), 3041, WifiAddress.Protocol.UDP));
    }

    @Test
    public void connectTabShowsTheConnectedAndRecentInstruments() {
        ActivityMain activity = App.start();
        // Before any connection the connected-instrument header is absent.
        assertNull(App.findText(activity.findViewById(android.R.id.content), activity.getString(R.string.list_header_connected_instrument)));
        App.connectByWifi(activity);

        // Selects the connect tab again, since the connection moved the app to tab 1.
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        App.idle();
        android.view.View content = activity.findViewById(android.R.id.content);
        assertNotNull(App.findText(content, activity.getString(R.string.list_item_connected_ip, "127.0.0.20:3041")));
        assertNotNull(App.findText(content, activity.getString(R.string.list_item_connect_another_instrument)));
        assertNotNull(App.findText(content, activity.getString(R.string.list_header_recent_instruments)));
        // The connection also appears in the recent list, labelled as ip:port.
        assertNotNull(App.findText(content, "127.0.0.20:3041"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // With Bluetooth off, tapping Bluetooth starts the system request to enable it instead of
        // listing devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_bluetooth));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void bluetoothListsPairedInstrumentsAndConnects() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>();
        // Three bonded devices, of which only the first must be listed; the other two names are
        // filtered out.
        bonded.add(App.pairedDevice("00:11:22:33:44:55", "PEL105 SIM"));
        bonded.add(App.pairedDevice("00:11:22:33:44:66", "Headset"));
        bonded.add(App.pairedDevice("00:11:22:33:44:77", "PEL"));
        shadowOf(adapter).setBondedDevices(bonded);
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_bluetooth));
        android.view.View content = activity.findViewById(android.R.id.content);
        assertNull(App.findText(content, "Headset"));
        assertNull(App.findText(content, "PEL"));

        App.tap(activity, "PEL105 SIM");
        App.await("the connection", () -> App.connected() != null);
        // Equality goes by MAC string, so a fresh BluetoothAddress with the same MAC equals the
        // connected one.
        assertEquals(new BluetoothAddress("00:11:22:33:44:55"), App.connected().getAddress());
        App.await("the Real Time tab", () -> activity.getSupportActionBar().getSelectedNavigationIndex() == 1);
        // The successful connection adds exactly one recent Bluetooth device.
        assertEquals(1, new DataAccessObject(activity).getRecentDevices(BluetoothAddress.class).size());
    }

    @Test
    public void bluetoothFailureShowsTheFailureDialog() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice instrument = App.pairedDevice("00:11:22:33:44:55", "PEL105 SIM");
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(instrument));
        // The host hands every connect the same socket: a closed one cannot connect.
        instrument.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID()).close();
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_bluetooth));
        App.tap(activity, "PEL105 SIM");
        // Waits for the failure dialog, whose message begins with the failure text formatted with
        // this device name.
        App.await("the failure dialog", () -> App.dialogMessage().startsWith(activity.getString(R.string.connection_failed_message, "PEL105 SIM")));
        assertTrue(App.dialogMessage().endsWith(activity.getString(R.string.connection_failed_message_no_response)));
        // The failed attempt leaves no device connected.
        assertNull(App.connected());
    }

    @Test
    public void bluetoothSearchListsUnpairedInstruments() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_bluetooth));
        App.tap(activity, activity.getString(R.string.list_item_connect_search_instruments));

        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:88");
        shadowOf(found).setName("PEL106 NEW");
        // A registered receiver shows the discovery has started, so the broadcasts sent next are
        // received rather than lost.
        App.await("the scan", () -> !shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        // Sends the found device and then the end of discovery, in the order the system would.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        App.await("the unpaired instrument", () -> App.findText(activity.findViewById(android.R.id.content), "PEL106 NEW") != null);

        App.tap(activity, "PEL106 NEW");
        // An unpaired device is not connected to; tapping it opens the system Bluetooth settings.
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Gives the Wi-Fi manager a DHCP address for the phone; the search dialog derives its subnet
     * prefill from it, which the tests expect to read 127.0.0.0.
     */
    private static void phoneAt127005() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500007f;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @Test
    public void wifiSearchFindsTheInstrumentAndConnects() {
        App.network(true, false);
        phoneAt127005();
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_wifi));
        App.tap(activity, activity.getString(R.string.list_item_connect_search_instruments));
        // The address field arrives prefilled with the subnet taken from the DHCP address.
        assertEquals("127.0.0.0", ((EditText) App.dialog().findViewById(R.id.ip)).getText().toString());
        App.fill("127.0.0.0", "3041");

        App.await("the scan", () -> App.findText(activity.findViewById(android.R.id.content), "127.0.0.20") != null);
        App.tap(activity, "127.0.0.20");
        App.await("the connection", () -> App.connected() != null);
        // The connected address prints as ip:port.
        assertEquals("127.0.0.20:3041", App.connected().getAddress().toString());
    }

    @Test
    public void backStopsTheConnectionAndTheBluetoothSearch() {
        App.network(true, false);
        ActivityMain activity = App.start();
        // A paused executor queues the app's AsyncTasks so the connection cannot run until runAll.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        App.tap(activity, activity.getString(R.string.list_item_connect_wifi));
        App.tap(activity, activity.getString(R.string.list_item_connect_add_instrument));
        App.fill("127.0.0.20", "3041");
        // Back on the dialog shown after OK cancels the pending connection.
        App.showing().onBackPressed();
        // Running the queued work after the cancel must still leave nothing connected.
        tasks.runAll();
        App.idle();
        assertNull(App.connected());

        // Restores the real AsyncTask pool for the Bluetooth part.
        ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Back leaves the Wi-Fi list for the list that holds the Bluetooth row.
        activity.onBackPressed();
        App.idle();
        App.tap(activity, activity.getString(R.string.list_item_connect_bluetooth));
        // Counts receivers before the search so the test can see the scan's receiver come and go.
        int receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().size();
        App.tap(activity, activity.getString(R.string.list_item_connect_search_instruments));
        App.await("the scan", () -> shadowOf(activity.getApplication()).getRegisteredReceivers().size() > receivers);
        // Back on the search dialog must stop the scan and unregister its receiver, bringing the
        // count back down.
        App.showing().onBackPressed();
        App.await("the stopped scan", () -> shadowOf(activity.getApplication()).getRegisteredReceivers().size() == receivers);
    }

    @Test
    public void dialogsRestoredByTheSystemCloseWithoutConnectingOrScanning() {
        App.network(true, false);
        phoneAt127005();
        ActivityMain activity = App.start();
        // With tasks paused, the connection and scan started below never run, so only the recreate
        // decides what shows.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        App.tap(activity, activity.getString(R.string.list_item_connect_wifi));
        App.tap(activity, activity.getString(R.string.list_item_connect_add_instrument));
        App.fill("127.0.0.20", "3041");
        // Recreating the activity, as after a configuration change, must not bring the connecting
        // dialog back.
        App.controller().recreate();
        App.idle();
        assertNull(App.showing());

        // Recreate builds a new activity instance, so the test fetches it before tapping again.
        activity = App.controller().get();
        App.tap(activity, activity.getString(R.string.list_item_connect_wifi));
        App.tap(activity, activity.getString(R.string.list_item_connect_search_instruments));
        App.fill("127.0.0.0", "3041");
        App.controller().recreate();
        App.idle();
        assertNull(App.showing());
    }

    @Test
    public void anIrdLookupThatEndsWhileTheAppIsAwayConnectsOnReturn() {
        App.network(true, false);
        ActivityMain activity = App.start();
        PausedExecutorService tasks = new PausedExecutorService();
        // Pauses background work so the IRD lookup can be finished while the app is stopped.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        App.tap(activity, activity.getString(R.string.list_item_connect_ird));
        App.tap(activity, activity.getString(R.string.list_item_connect_add_instrument));
        ((Spinner) App.dialog().findViewById(R.id.ird_server_url_type)).setSelection(0);
        ((EditText) App.dialog().findViewById(R.id.pel_serial)).setText("SIM0001");
        ((EditText) App.dialog().findViewById(R.id.pel_password)).setText("secret");
        // Confirms the entered serial and password with the first server URL type from the
        // spinner.
        App.press(DialogInterface.BUTTON_POSITIVE);
        // Stops the app before the lookup runs, so its result arrives while the activity is away.
        App.controller().pause().stop();
        tasks.runAll();
        App.idle();
        // Coming back must connect using the result that arrived while stopped.
        App.controller().start().resume();
        // runAll returns the count of tasks it ran, so the first term always holds and only runs
        // any work queued after the return on each poll.
        App.await("the connection", () -> tasks.runAll() >= 0 && App.connected() != null);
    }

    @Test
    public void wifiSearchRefusesABadAddressWithoutScanning() {
        App.network(true, false);
        phoneAt127005();
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_wifi));
        App.tap(activity, activity.getString(R.string.list_item_connect_search_instruments));
        // Only three parts, so the address is refused.
        App.fill("127.0.0", "3041");
        assertEquals(activity.getString(R.string.ip_address_error), App.dialogMessage());
        // No fragment tagged scan exists, so the refusal came before any scan started.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("scan"));
    }

    @Test
    public void mobileDataOffersTheAddAndTheRecentWifiInstruments() throws Exception {
        // Mobile data on, Wi-Fi off.
        App.network(false, true);
        ActivityMain activity = App.start();
        new DataAccessObject(activity).addDevice(wifiDevice("Recent", "127.0.0.20"));
        App.tap(activity, activity.getString(R.string.list_item_connect_wifi));
        // With only mobile data the list shows the data header and still offers the recent Wi-Fi
        // device stored just after launch.
        assertNotNull(App.findText(activity.findViewById(android.R.id.content), activity.getString(R.string.list_header_connect_data)));
        assertNotNull(App.findText(activity.findViewById(android.R.id.content), "Recent"));

        App.tap(activity, activity.getString(R.string.list_item_connect_add_instrument));
        // Adding by hand also connects over mobile data.
        App.fill("127.0.0.21", "3041");
        App.await("the connection", () -> App.connected() != null);
        assertEquals("127.0.0.21:3041", App.connected().getAddress().toString());
    }

    @Test
    public void irdServerConnectsWithSerialAndPassword() {
        App.network(true, false);
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_ird));
        App.tap(activity, activity.getString(R.string.list_item_connect_add_instrument));
        AlertDialog dialog = App.dialog();
        ((Spinner) dialog.findViewById(R.id.ird_server_url_type)).setSelection(0);
        ((EditText) dialog.findViewById(R.id.pel_serial)).setText("SIM0001");
        ((EditText) dialog.findViewById(R.id.pel_password)).setText("secret");
        // Confirms with the first server URL type and the serial and password just entered.
        App.press(DialogInterface.BUTTON_POSITIVE);

        App.await("the connection", () -> App.connected() != null);
        assertEquals(IrdAddress.class, App.connected().getAddress().getClass());
        // The IRD connection is recorded as one recent IRD device.
        assertEquals(1, new DataAccessObject(activity).getRecentDevices(IrdAddress.class).size());
    }

    @Test
    public void irdServerRefusesAnEmptyPassword() {
        App.network(true, false);
        ActivityMain activity = App.start();
        App.tap(activity, activity.getString(R.string.list_item_connect_ird));
        App.tap(activity, activity.getString(R.string.list_item_connect_add_instrument));
        ((EditText) App.dialog().findViewById(R.id.pel_serial)).setText("SIM0001");
        // Only the serial is filled; OK with an empty password shows the validation error instead
        // of connecting.
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.validation_error_message), App.dialogMessage());
        assertNull(App.connected());
    }

    @Test
    public void recentInstrumentsAreListedNewestFirstAndATapReconnects() throws Exception {
        // No network at launch keeps the stored devices from being connected automatically.
        App.network(false, false);
        DataAccessObject dao = new DataAccessObject(RuntimeEnvironment.getApplication());
        dao.addDevice(wifiDevice("Older", "127.0.0.30"));
        // The pause makes the two last-connected times differ so their order is defined.
        Thread.sleep(5);
        dao.addDevice(wifiDevice("Newer", "127.0.0.31"));
        ActivityMain activity = App.start();
        android.view.View older = App.findText(activity.findViewById(android.R.id.content), "Older");
        android.view.View newer = App.findText(activity.findViewById(android.R.id.content), "Newer");
        // Each name sits in a row whose parent is the list; comparing the rows' indices checks
        // that Newer comes first.
        android.view.ViewGroup list = (android.view.ViewGroup) ((android.view.View) newer.getParent()).getParent();
        assertTrue(list.indexOfChild((android.view.View) newer.getParent()) < list.indexOfChild((android.view.View) older.getParent()));
        // Closes the dialog shown at a launch without network before Wi-Fi is turned on.
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.network(true, false);
        App.tap(activity, "Newer");
        App.await("the connection", () -> App.connected() != null);
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        App.idle();

        // Tapping another recent device while connected first asks to disconnect.
        App.tap(activity, "Older");
        assertEquals(activity.getString(R.string.disconnect_instrument_message), App.dialogMessage());
        App.press(DialogInterface.BUTTON_POSITIVE);
        // Waits until the connection is replaced by one with the older device's Wi-Fi address.
        App.await("the reconnection", () -> App.connected() != null && App.connected().getAddress() instanceof WifiAddress);
        assertEquals("127.0.0.30:3041", App.connected().getAddress().toString());
    }

    @Test
    public void firstLaunchConnectsToTheNewestRecentInstrument() throws Exception {
        App.network(true, false);
        // One stored Wi-Fi device with Wi-Fi on: launch connects to it without a tap and moves to
        // tab 1.
        new DataAccessObject(RuntimeEnvironment.getApplication()).addDevice(wifiDevice("PEL105 SIM", "127.0.0.20"));
        ActivityMain activity = App.start();
        App.await("the auto-connection", () -> App.connected() != null);
        App.await("the Real Time tab", () -> activity.getSupportActionBar().getSelectedNavigationIndex() == 1);
    }

    @Test
    public void firstLaunchWithBluetoothOffConnectsOnceItIsTurnedOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // The stored device is Bluetooth and bonded, but the adapter starts off.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(App.pairedDevice("00:11:22:33:44:55", "PEL105 SIM")));
        new DataAccessObject(RuntimeEnvironment.getApplication()).addDevice(new Device<>("PEL105 SIM", new BluetoothAddress("00:11:22:33:44:55")));
        ActivityMain activity = App.start();
        // Launch asks the system to enable Bluetooth before auto-connecting.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(adapter).setEnabled(true);
        // Turns the adapter on and answers the request with RESULT_OK, after which the
        // auto-connection goes ahead.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, null);
        App.await("the auto-connection", () -> App.connected() != null);
    }

    @Test
    public void firstLaunchWithoutNetworkAsksToTurnItOn() throws Exception {
        App.network(false, false);
        // A stored Wi-Fi device but neither network: launch asks for Wi-Fi or data instead of
        // connecting.
        new DataAccessObject(RuntimeEnvironment.getApplication()).addDevice(wifiDevice("PEL105 SIM", "127.0.0.20"));
        ActivityMain activity = App.start();
        assertEquals(activity.getString(R.string.auto_connection_enable_wifi_or_data_message), App.dialogMessage());
        assertNull(App.connected());
    }

    @Test
    public void disconnectForgetsTheInstrumentAndTheKeptConfiguration() {
        ActivityMain activity = App.start();
        App.connectByWifi(activity);
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        App.idle();
        // Sets a kept instrument configuration so the test can see disconnecting clear it.
        com.raldanex.pel.config.State.getInstance().setOriginalPelConfiguration(new com.raldanex.pel.peljni.PELConfigInstrument());

        App.tap(activity, activity.getString(R.string.list_item_connect_another_instrument));
        // Confirms the disconnect prompt.
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.idle();
        assertNull(App.connected());
        assertNull(com.raldanex.pel.config.State.getInstance().getOriginalPelConfiguration());
        // With nothing connected the connect-another row is gone.
        assertNull(App.findText(activity.findViewById(android.R.id.content), activity.getString(R.string.list_item_connect_another_instrument)));
    }

    @Test
    public void theDailyAlarmPrunesOldRecords() throws Exception {
        ActivityMain activity = App.start();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Launch schedules a repeating alarm with a one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        DataAccessObject dao = new DataAccessObject(activity);
        dao.addDevice(wifiDevice("Old", "127.0.0.40"));
        android.database.sqlite.SQLiteDatabase db = new com.raldanex.pel.database.DatabaseManager(activity).getWritableDatabase();
        // Sets the last-connected time of every recent device to 0 so the one just added counts as
        // old.
        db.execSQL("UPDATE " + com.raldanex.pel.database.DatabaseManager.TABLE_RECENT_DEVICES + " SET "
                + com.raldanex.pel.database.DatabaseManager.COLUMN_LAST_CONNECTED_TIME + " = ?", new Object[] {0});
        db.close();

        // Fires the alarm's PendingIntent, which starts the prune service.
        alarm.operation.send();
        App.idle();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(PruneRecordsService.class.getName(), service.getComponent().getClassName());
        // The started service is only recorded, so the test runs its intent through the service
        // directly.
        Robolectric.buildIntentService(PruneRecordsService.class, service).handleIntent();
        // Pruning removed the old Wi-Fi device.
        assertTrue(dao.getRecentDevices(WifiAddress.class).isEmpty());
    }
}
