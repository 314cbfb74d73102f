package com.raldanex.pel.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.raldanex.pel.R;
import com.raldanex.pel.bt.BluetoothAddress;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.ird.IrdAddress;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Optional;
import android.util.Patterns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.regex.Pattern;

/**
 * Communication settings screen covering Bluetooth, standard network, WIFI and the IRD server.
 * Settings for the link the instrument is currently reached over are disabled. The WIFI screen,
 * the IRD screen and the network protocol are offered only for model 105 or later. The GPRS screen
 * is always removed.
 */
public class ConfigCommunication extends ConfigActivity {
	private boolean isBluetooth;
	private boolean isIRD;
	private boolean isInstWIFI_ToIP;
	private boolean isOnAnIPNetwork;
	private SharedPreferences sharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_communication);
		updatePreferencesEnabled(null);
		Preference preference;
		// the preference screens
		final PreferenceScreen screenBluetooth = (PreferenceScreen) findPreference(getString(R.string.config_communication_bluetooth_screen_key));
		final PreferenceScreen screenNetwork = (PreferenceScreen) findPreference(getString(R.string.config_communication_network_screen_key));
		final PreferenceScreen screenWifi = (PreferenceScreen) findPreference(getString(R.string.config_communication_wifi_screen_key));
		final PreferenceScreen screenIRD = (PreferenceScreen) findPreference(getString(R.string.config_communication_ird_server_screen_key));
		
		// Show a warning when the network screen is opened while connected
		// over an IP network
		screenNetwork.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (isOnAnIPNetwork) {
					AlertDialog warningDialog = new AlertDialog.Builder(ConfigCommunication.this)
						.setTitle(R.string.network_settings_change_warning_title)
						.setMessage(R.string.network_settings_change_warning_message)
						.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { }
						})
						.setCancelable(false)
						.create();
					warningDialog.setCanceledOnTouchOutside(false);
					warningDialog.show();
				}
				// Returning false leaves the click unconsumed, so the network screen still opens
				// behind the warning instead of being blocked by it.
				return false;
			}
		});

		// determine how the instrument is connected
		Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(
				ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
		// At most one of the four link flags ends up true, and all stay false when no device is
		// connected. Each flag only disables the settings of its own link further down.
		if (connectedDevice.isPresent()) {
			Address address = connectedDevice.get().getAddress();
			// The exact class is compared, so a subclass of BluetoothAddress or IrdAddress is not
			// matched here and falls through to the WIFI/IP branch.
			if (BluetoothAddress.class.equals(address.getClass())) {
				isBluetooth = true;
				isIRD = false;
				isInstWIFI_ToIP = false;
				isOnAnIPNetwork = false;
			}
			else if (IrdAddress.class.equals(address.getClass())) {
				isBluetooth = false;
				isIRD = true;
				isInstWIFI_ToIP = false;
				isOnAnIPNetwork = false;
			}
			else {
				isBluetooth = false;
				isIRD = false;
				CommunicatorFactory communicatorFactory = Factory.getFactory(CommunicatorFactory.class);
				// This communicator is used only to tell a WIFI link from other IP links. Any
				// address that is neither Bluetooth nor IRD counts as one of these two.
				Communicator communicator = communicatorFactory.createFor(address.getClass(), getApplicationContext());
				if (communicator.isInstrumentConnectedToWifi()) {
					isInstWIFI_ToIP = true;
					isOnAnIPNetwork = false;
				}
				else {
					isInstWIFI_ToIP = false;
					isOnAnIPNetwork = true;
				}
			}
		}
		else {
			isBluetooth = false;
			isIRD = false;
			isInstWIFI_ToIP = false;
			isOnAnIPNetwork = false;
		}
		Log.e("PELJNI_Java", "ConfigCommunication isBluetooth:" + isBluetooth + " IRD:" + isIRD + " WIFIDirect:" + isInstWIFI_ToIP + " OnAnIPNetwork:" + isOnAnIPNetwork);
		Device device = connectedDevice.get();
		CommunicatorFactory communicatorFactory = Factory.getFactory(CommunicatorFactory.class);
		// This communicator answers the model checks that decide whether the protocol, WIFI and
		// IRD settings are shown at all.
		Communicator communicator = communicatorFactory.createFor(device.getAddress().getClass(), getApplicationContext());
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// ==== Bluetooth ====
		// bluetooth enable
		preference = findPreference(getString(R.string.config_communication_bluetooth_bluetooth_key));
		if (isBluetooth)
			preference.setEnabled(false);
		// bluetooth visibility
		preference = findPreference(getString(R.string.config_communication_bluetooth_bluetooth_visibility_key));
		if (isBluetooth)
			preference.setEnabled(false);
		// bluetooth pairing code
		preference = findPreference(getString(R.string.config_communication_bluetooth_bluetooth_pairing_code_key));
		updateTextPreference(preference,
							 getString(R.string.config_communication_bluetooth_bluetooth_pairing_code_key));
		if (isBluetooth)
			preference.setEnabled(false);
		// bluetooth PEL name
		final ConfigCommunicationBluetoothPelName bluetoothPelName = (ConfigCommunicationBluetoothPelName) findPreference(getString(R.string.config_communication_bluetooth_bluetooth_pel_name_key));
		// Assign the current name as the last valid bluetooth PEL name
		bluetoothPelName.setLastValidBluetoothPelName(bluetoothPelName.getCurrentBluetoothPelName());
		updateTextPreference(bluetoothPelName,
						 getString(R.string.config_communication_bluetooth_bluetooth_pel_name_key));
		if (isBluetooth)
			bluetoothPelName.setEnabled(false);
		
		bluetoothPelName.setOnDialogDismissed(new ConfigCommunicationBluetoothPelName.OnDialogDismissed() {
			
			@Override
			public void callback() {
				// The name is checked after the edit dialog closes rather than in a change
				// listener. It must be pure ASCII and at most 32 characters. An empty name passes,
				// since an empty string encodes and has length 0.
				if (isValidMaxAscii(bluetoothPelName.getCurrentBluetoothPelName(), 32))
				{
					updateTextPreference(bluetoothPelName,
							getString(R.string.config_communication_bluetooth_bluetooth_pel_name_key));
					bluetoothPelName
							.setLastValidBluetoothPelName(bluetoothPelName
							.getCurrentBluetoothPelName());
				}
				else
				{
					AlertDialog errorDialog = new AlertDialog.Builder(
							ConfigCommunication.this).setTitle(
							getString(R.string.validation_error_title))
							.setMessage(
							getString(R.string.validation_error_message))
							.setPositiveButton(getString(R.string.okay),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(
										DialogInterface arg0,
										int arg1) {
									// Put the dialog back on the screen
									
									int order = bluetoothPelName.getOrder();
									// Uses the preference's order as its list position to reopen
									// its editor. This only works while order and position on the
									// Bluetooth screen agree.
									screenBluetooth.onItemClick(null, null,
											order, 0);
									
								}
							}).create();
					
					errorDialog.show();
					
				}
			}
		});
		
		// ==== Standard Network ====
		// dhcp enable
		preference = findPreference(getString(R.string.config_communication_network_dhcp_key));
		if (isOnAnIPNetwork)
			preference.setEnabled(false);
		// ip address
		preference = findPreference(getString(R.string.config_communication_network_ip_key));
		updateEditTextPreference(preference);
		if (isOnAnIPNetwork)
			preference.setEnabled(false);

		// Validate the input before accepting it
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, Object newValue) {
				// Invalid input is still stored, because the listener returns true. Only the
				// summary and the last valid text are left unchanged, and the error dialog's OK
				// button reopens the editor.
				if (isValidIp(newValue.toString())) {
					// The update process to use for this preference
					updateEditTextPreference(preference, newValue.toString());
					
					// Set the last valid string for this preference
					((RestorableEditTextPreference) preference).setLastValidText(newValue.toString());
				}
				else {
					// Build the error dialog for this preference
					AlertDialog errorDialog = (
							new AlertDialog.Builder(ConfigCommunication.this)
							.setTitle(getString(R.string.validation_error_title))
							.setMessage(getString(R.string.validation_error_message))
							.setPositiveButton(getString(R.string.okay),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Get the order of the preference
									int order = preference.getOrder();
									
									// Put the dialog back on the screen
									
									screenNetwork.onItemClick(null, null, order, 0);
								}
							})
					.create());
					
					errorDialog.show();
					
				}
				
				// Accept the input in either case
				return true;
			}
		});

		// gateway
		preference = findPreference(getString(R.string.config_communication_network_gateway_key));
		updateEditTextPreference(preference);
		if (isOnAnIPNetwork)
			preference.setEnabled(false);

		// Validate the input before accepting it
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, Object newValue) {
				if (isValidIp(newValue.toString())) {
					// The update process to use for this preference
					updateEditTextPreference(preference, newValue.toString());
					
					// Set the last valid string for this preference
					((RestorableEditTextPreference) preference).setLastValidText(newValue.toString());
				}
				else {
					// Build the error dialog for this preference
					AlertDialog errorDialog = (
							new AlertDialog.Builder(ConfigCommunication.this)
							.setTitle(getString(R.string.validation_error_title))
							.setMessage(getString(R.string.validation_error_message))
							.setPositiveButton(getString(R.string.okay),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Get the order of the preference
									int order = preference.getOrder();
									
									// Put the dialog back on the screen
									
									screenNetwork.onItemClick(null, null, order, 0);
								}
							})
					.create());
					
					errorDialog.show();
					
				}
				// Accept the input in either case
				return true;
			}
		});

		// subnet mask
		preference = findPreference(getString(R.string.config_communication_network_subnet_mask_key));
		updateEditTextPreference(preference);
		if (isOnAnIPNetwork)
			preference.setEnabled(false);

		// Validate the input before accepting it
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, Object newValue) {
				if (isValidIp(newValue.toString())) {
					// The update process to use for this preference
					updateEditTextPreference(preference, newValue.toString());
					
					// Set the last valid string for this preference
					((RestorableEditTextPreference) preference).setLastValidText(newValue.toString());
				}
				else {
					// Build the error dialog for this preference
					AlertDialog errorDialog = (
							new AlertDialog.Builder(ConfigCommunication.this)
							.setTitle(getString(R.string.validation_error_title))
							.setMessage(getString(R.string.validation_error_message))
							.setPositiveButton(getString(R.string.okay),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Get the order of the preference
									int order = preference.getOrder();
									
									// Put the dialog back on the screen
									
									screenNetwork.onItemClick(null, null, order, 0);
								}
							})
					.create());
					
					errorDialog.show();
					
				}
				// Accept the input in either case
				return true;
			}
		});

		// port number
		preference = findPreference(getString(R.string.config_communication_network_port_number_key));
		updateEditTextPreference(preference);
		if (isOnAnIPNetwork)
			preference.setEnabled(false);

		// Validate the input before accepting it
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, Object newValue) {
				// Ports are accepted only as 1 to 65535; see isValidPort.
				if (isValidPort(newValue.toString())) {
					// The update process to use for this preference
					updateEditTextPreference(preference, newValue.toString());
					
					// Set the last valid string for this preference
					((RestorableEditTextPreference) preference).setLastValidText(newValue.toString());
				}
				else {
					// Build the error dialog for this preference
					AlertDialog errorDialog = (
							new AlertDialog.Builder(ConfigCommunication.this)
							.setTitle(getString(R.string.validation_error_title))
							.setMessage(getString(R.string.validation_error_message))
							.setPositiveButton(getString(R.string.okay),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Get the order of the preference
									int order = preference.getOrder();
									
									// Put the dialog back on the screen
									
									screenNetwork.onItemClick(null, null, order, 0);
								}
							})
					.create());
					
					errorDialog.show();
					
				}
				
				// Accept the input in either case
				return true;
			}
		});

		// mac
		preference = findPreference(getString(R.string.config_communication_network_mac_key));
		updateTextPreference(preference,
							getString(R.string.config_communication_network_mac_key));
		if (isOnAnIPNetwork)
			preference.setEnabled(false);
		// protocol
		preference = findPreference(getString(R.string.config_communication_network_protocol_key));
		// The protocol choice is supported only from model 105 on. For older instruments it is
		// taken off the network screen entirely rather than disabled.
		if (communicator.isInstrumentModel105OrLater()) {
			updateListPreference(preference);
			if (isOnAnIPNetwork)
				preference.setEnabled(false);
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					updateListPreference(preference, (String) newValue);
					return true;
				}
			});
		}
		// Remove the preference earlier 105 since it is not supported
		else {
			if (preference != null)
				screenNetwork.removePreference(preference);
		}

		// ==== WIFI ====
		if (communicator.isInstrumentModel105OrLater()) {
			// Initialize the preferences
			final Preference wifiDirectAuthenticationPreference = findPreference(getString(R.string.config_communication_wifi_authentication_key));
			final ListPreference wifiModePreference = (ListPreference) findPreference(getString(R.string.config_communication_wifi_mode_key));
			final Preference wifiDirectSSIDPreference = findPreference(getString(R.string.config_communication_wifi_ssid_direct_key));
			final Preference wifiRouterSSIDPreference = findPreference(getString(R.string.config_communication_wifi_ssid_router_key));
			final Preference wifiDirectPasswordPreference = findPreference(getString(R.string.config_communication_wifi_password_direct_key));
			final Preference wifiRouterPasswordPreference = findPreference(getString(R.string.config_communication_wifi_password_router_key));
			// This list belongs to the IRD screen, but its entries depend on the WIFI mode chosen
			// here, so it is fetched alongside the WIFI preferences.
			final ListPreference networkTypePreference = (ListPreference) findPreference(getString(R.string.config_communication_ird_server_connection_type_key));
			
			// mode
			updateListPreference(wifiModePreference);
			// Disable WIFI related preferences if the instrument is connected
			// through WIFI
			if (isInstWIFI_ToIP) {
				wifiModePreference.setEnabled(false);
				wifiDirectSSIDPreference.setEnabled(false);
				wifiRouterSSIDPreference.setEnabled(false);
				wifiDirectPasswordPreference.setEnabled(false);
				wifiRouterPasswordPreference.setEnabled(false);
			}
			if (isIRD)
				networkTypePreference.setEnabled(false);
			
			// If the value is "Router", disable authentication
			if (wifiModePreference.getValue().equals("0")) {
				wifiDirectAuthenticationPreference.setEnabled(false);
				// Ad-hoc preferences should not be displayed when Router is
				// selected
				if (wifiDirectSSIDPreference != null)
					screenWifi.removePreference(wifiDirectSSIDPreference);
				if (wifiDirectPasswordPreference != null)
					screenWifi.removePreference(wifiDirectPasswordPreference);
				
				networkTypePreference.setEntries(R.array.config_communication_ird_server_connection_type_wifi_router_entries);
				networkTypePreference.setEntryValues(R.array.config_communication_ird_server_connection_type_wifi_router_entry_values);
				
			}
			else {
				// Enable authentication
				wifiDirectAuthenticationPreference.setEnabled(true);
				// Router preferences should not be displayed when Ad-hoc is
				// selected
				if (wifiRouterSSIDPreference != null)
					screenWifi.removePreference(wifiRouterSSIDPreference);
				if (wifiRouterPasswordPreference != null)
					screenWifi.removePreference(wifiRouterPasswordPreference);
				
				networkTypePreference.setEntries(R.array.config_communication_ird_server_connection_type_wifi_direct_entries);
				networkTypePreference.setEntryValues(R.array.config_communication_ird_server_connection_type_wifi_direct_entry_values);
				
				// Ad-hoc mode forces the IRD connection type to "1" in storage and in the list.
				// This keeps the stored value within the direct-mode entry values that were just
				// installed. commit() writes synchronously before the list is refreshed.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(getString(R.string.config_communication_ird_server_connection_type_key), "1");
				editor.commit();
				
				networkTypePreference.setValue("1");
				
				updateListPreference(networkTypePreference);
			}
			
			// Disable WIFI authentication if the instrument is connected
			// through WIFI
			if (isInstWIFI_ToIP) {
				// Runs after the mode branch, so the WIFI link still wins over the enable it may
				// have set for ad-hoc mode.
				wifiDirectAuthenticationPreference.setEnabled(false);
			}
			
			wifiModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					ListPreference listPreference = (ListPreference) preference;
					String value = (String) newValue;
					// Index 0 of the mode list is Router; any other index is treated as ad-hoc.
					if (listPreference.findIndexOfValue(value) == 0) {
						wifiDirectAuthenticationPreference.setEnabled(false);
						// Ad-hoc preferences should not be displayed when Router is selected
						if (wifiDirectSSIDPreference != null)
							screenWifi.removePreference(wifiDirectSSIDPreference);
						if (wifiDirectPasswordPreference != null)
							screenWifi.removePreference(wifiDirectPasswordPreference);
						// Router preferences should be displayed when Router is selected
						screenWifi.addPreference(wifiRouterSSIDPreference);
						screenWifi.addPreference(wifiRouterPasswordPreference);
						
						networkTypePreference.setEntries(R.array.config_communication_ird_server_connection_type_wifi_router_entries);
						networkTypePreference.setEntryValues(R.array.config_communication_ird_server_connection_type_wifi_router_entry_values);
						
					}
					else {
						wifiDirectAuthenticationPreference.setEnabled(true);
						// Router preferences should not be displayed when
						// Ad-hoc is selected
						if (wifiRouterSSIDPreference != null)
							screenWifi.removePreference(wifiRouterSSIDPreference);
						if (wifiRouterPasswordPreference != null)
							screenWifi.removePreference(wifiRouterPasswordPreference);
						// Ad-hoc preferences should be displayed when Ad-hoc
						// is selected
						screenWifi.addPreference(wifiDirectSSIDPreference);
						screenWifi.addPreference(wifiDirectPasswordPreference);
						
						networkTypePreference.setEntries(R.array.config_communication_ird_server_connection_type_wifi_direct_entries);
						networkTypePreference.setEntryValues(R.array.config_communication_ird_server_connection_type_wifi_direct_entry_values);
						
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.config_communication_ird_server_connection_type_key), "1");
						editor.commit();
						
						networkTypePreference.setValue("1");
						
						updateListPreference(networkTypePreference);
					}
					// The summary is refreshed from the new value. Returning true lets the
					// ListPreference store it after this listener has already switched the screen.
					updateListPreference(preference, value);
					return true;
				}
			});
			
			// Ad-hoc SSID
			updateEditTextPreference(wifiDirectSSIDPreference);

			// Validate the input before accepting it
			wifiDirectSSIDPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					// SSIDs are limited to 32 ASCII characters, matching the 32-octet limit of an
					// 802.11 SSID. Since every accepted character is ASCII, 32 characters are also
					// 32 bytes.
					if (isValidMaxAscii(newValue.toString(), 32)) {
						// The update process to use for this preference
						updateEditTextPreference(preference, newValue.toString());
						
						// Set the last valid string for this preference
						((RestorableEditTextPreference)preference).setLastValidText(newValue.toString());
					}
					else {
						// Build the error dialog for this preference
						AlertDialog errorDialog = (
								new AlertDialog.Builder(ConfigCommunication.this)
								.setTitle(getString(R.string.validation_error_title))
								.setMessage(getString(R.string.validation_error_message))
								.setPositiveButton(getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Get the order of the preference
										int order = preference.getOrder();
										
										// Put the dialog back on the screen
										
										screenWifi.onItemClick(null, null, order, 0);
									}
								})
						.create());
						
						errorDialog.show();
						
					}
					// Accept the input in either case
					return true;
				}
			});

			// Router SSID
			updateEditTextPreference(wifiRouterSSIDPreference);
			// Show an error alert if the field is filled with non-ascii chars
			// or is too long
			wifiRouterSSIDPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					if (isValidMaxAscii(newValue.toString(), 32)) {
						// The update process to use for this preference
						updateEditTextPreference(preference, newValue.toString());
						
						// Set the last valid string for this preference
						((RestorableEditTextPreference)preference).setLastValidText(newValue.toString());
					}
					else {
						// Build the error dialog for this preference
						AlertDialog errorDialog = (
								new AlertDialog.Builder(ConfigCommunication.this)
								.setTitle(getString(R.string.validation_error_title))
								.setMessage(getString(R.string.validation_error_message))
								.setPositiveButton(getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Get the order of the preference
										int order = preference.getOrder();
										
										// Put the dialog back on the screen
										
										screenWifi.onItemClick(null, null, order - 2, 0);
									}
								})
						.create());
						
						errorDialog.show();
						
					}
					// Accept the input in either case
					return true;
				}
			});

			// password
			String hiddenText = getString(R.string.config_communication_wifi_password_display);
			// The summary shows a fixed masking text, never the password. For that reason the
			// password listeners never update the summary.
			wifiDirectPasswordPreference.setSummary(hiddenText);
			RestorableEditTextPreference wifiDirectRestorableText = (RestorableEditTextPreference) wifiDirectPasswordPreference;
			// The last valid text is taken from the stored password so that a later invalid entry
			// has a value to fall back to.
			wifiDirectRestorableText.setLastValidText(wifiDirectRestorableText.getText().toString());

			// Validate the input before accepting it
			wifiDirectPasswordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					// Passwords must be ASCII with 8 to 64 characters inclusive. For example,
					// "abcdefg" (7 characters) is rejected and a 64-character string is accepted.
					if (isValidPassword(newValue.toString())) {
						// Set the last valid string for this preference
						((RestorableEditTextPreference) preference).setLastValidText(newValue.toString());
					}
					else {
						// Build the error dialog for this preference
						AlertDialog errorDialog = (
								new AlertDialog.Builder(ConfigCommunication.this)
								.setTitle(getString(R.string.validation_error_title))
								.setMessage(getString(R.string.validation_error_message))
								.setPositiveButton(getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Get the order of the preference
										int order = preference.getOrder();
										
										// Put the dialog back on the screen
										
										screenWifi.onItemClick(null, null, order, 0);
									}
								})
						.create());
						
						errorDialog.show();
						
					}
					// Accept the input in either case
					return true;
				}
			});

			// Router password
			hiddenText = getString(R.string.config_communication_wifi_password_display);
			wifiRouterPasswordPreference.setSummary(hiddenText);
			RestorableEditTextPreference wifiRouterRestorableText = (RestorableEditTextPreference) wifiRouterPasswordPreference;
			wifiRouterRestorableText.setLastValidText(wifiRouterRestorableText.getText().toString());

			// Validate the input before accepting it
			wifiRouterPasswordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					if (isValidPassword(newValue.toString())) {
						
						// Set the last valid string for this preference
						((RestorableEditTextPreference) preference).setLastValidText(newValue.toString());
					}
					else {
						// Build the error dialog for this preference
						AlertDialog errorDialog = (
								new AlertDialog.Builder(ConfigCommunication.this)
								.setTitle(getString(R.string.validation_error_title))
								.setMessage(getString(R.string.validation_error_message))
								.setPositiveButton(getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Get the order of the preference
										int order = preference.getOrder();
										
										// Put the dialog back on the screen
										
										screenWifi.onItemClick(null, null, order - 2, 0);
									}
								})
						.create());
						
						errorDialog.show();
						
					}
					// Accept the input in either case
					return true;
				}
			});

			// security
			updateListPreference(wifiDirectAuthenticationPreference);
			// Reuses the list summary helper, so this preference must be a ListPreference.
			wifiDirectAuthenticationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					updateListPreference(preference, (String) newValue);
					return true;
				}
			});

			final Preference wifiNetworkPortPreference = findPreference(getString(R.string.config_communication_wifi_network_port_key));
			updateEditTextPreference(wifiNetworkPortPreference);
			// Disable WIFI related preferences if the instrument is connected
			// through WIFI
			if (isInstWIFI_ToIP) {
				wifiNetworkPortPreference.setEnabled(false);
			}
			// Show an error dialog for an invalid port number
			wifiNetworkPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					if (isValidPort(newValue.toString())) {
						// The update process to use for this preference
						updateEditTextPreference(preference, newValue.toString());
						
						// Set the last valid string for this preference
						((RestorableEditTextPreference)preference).setLastValidText(newValue.toString());
					}
					else {
						// Build the error dialog for this preference
						AlertDialog errorDialog = (
								new AlertDialog.Builder(ConfigCommunication.this)
								.setTitle(getString(R.string.validation_error_title))
								.setMessage(getString(R.string.validation_error_message))
								.setPositiveButton(getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Get the order of the preference
										int order = preference.getOrder();
										
										// Put the dialog back on the screen
										screenWifi.onItemClick(null, null, order-2, 0);
									}
								})
						.create());
						
						errorDialog.show();
						
					}
					
					// Accept the input in either case
					return true;
				}
			});
			
			// Disable WIFI related preferences if the instrument is connected
			// through WIFI
			Preference wifiEnable = findPreference(getString(R.string.config_communication_wifi_enable_key));
			if (isInstWIFI_ToIP)
				wifiEnable.setEnabled(false);
			
			// Disable WIFI related preferences if the instrument is connected
			// through WIFI
			Preference wifiProtocol = findPreference(getString(R.string.config_communication_wifi_network_protocol_key));
			if (isInstWIFI_ToIP)
				wifiProtocol.setEnabled(false);
			updateListPreference(wifiProtocol);
			wifiProtocol.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					updateListPreference(preference, (String) newValue);
					return true;
				}
			});
		}
		// Remove the preference screen for earlier 105 since it is not
		// supported
		else {
			// The whole WIFI screen is removed from its category for instruments older than model
			// 105.
			PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.config_communication_category_key));
			Preference wifiScreen = findPreference(getString(R.string.config_communication_wifi_screen_key));
			category.removePreference(wifiScreen);
		}

		// Remove the GPRS screen
		PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.config_communication_category_key));
		Preference gprsScreen = findPreference(getString(R.string.config_communication_gprs_screen_key));
		category.removePreference(gprsScreen);
		
		// Remove the IRD server preference screen for earlier 105 since it is
		// not supported
		if (communicator.isInstrumentModel105OrLater()) {
			// ==== IRD ====
			
			// Communication type
			Preference connectionTypePreference = findPreference(getString(R.string.config_communication_ird_server_connection_type_key));
			updateListPreference(connectionTypePreference);
			
			if (isIRD)
				connectionTypePreference.setEnabled(false);
			
			connectionTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					updateListPreference(preference, (String) newValue);
					return true;
				}
			});
			
			Preference enableAutoPreference = findPreference(getString(R.string.config_communication_ird_server_enable_key));
			
			if (isIRD)
				enableAutoPreference.setEnabled(false);
			
			// Server URL
			final Preference serverUrlPreference = findPreference(getString(R.string.config_communication_ird_server_url_key));
			updateEditTextPreference(serverUrlPreference);
			
			if (isIRD)
				serverUrlPreference.setEnabled(false);
			
			// Validate the input before accepting it
			serverUrlPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					// The host name is resolved on a background task, because Android does not
					// allow network lookups on the main thread.
					new DnsLookupTask().execute(newValue.toString());
					
					// The real check from the background task will update the text
					return false;
				}
			});
			
			// Protocol preference
			// ================================================================================
			Preference protocolPreference = findPreference(getString(R.string.config_communication_ird_server_protocol_key));
			updateListPreference(protocolPreference);
			// Disable the preference if connected through IRD
			if (isIRD)
				protocolPreference.setEnabled(false);
			
			protocolPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					updateListPreference(preference, (String) newValue);
					return true;
				}
			});
			
			// port number
			Preference portNumberPreference = findPreference(getString(R.string.config_communication_ird_server_port_key));
			updateEditTextPreference(portNumberPreference);
			
			if (isIRD)
				portNumberPreference.setEnabled(false);
			
			// Validate the input before accepting it
			portNumberPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					if (isValidPort(newValue.toString())) {
						// The update process to use for this preference
						updateEditTextPreference(preference, newValue.toString());
						
						// Set the last valid string for this preference
						((RestorableEditTextPreference)preference).setLastValidText(newValue.toString());
					}
					else {
						// Build the error dialog for this preference
						AlertDialog errorDialog = (
								new AlertDialog.Builder(ConfigCommunication.this)
								.setTitle(getString(R.string.validation_error_title))
								.setMessage(getString(R.string.validation_error_message))
								.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Get the order of the preference
										int order = preference.getOrder();
										// Same reopening scheme as the other screens, using the
										// order as the position on the IRD screen.
										screenIRD.onItemClick(null, null, order, 0);
									}
								}).create());
						
						errorDialog.show();
						
					}

					// Accept the input in either case
					return true;
				}
			});
			
			Preference passwordPreference = findPreference(getString(R.string.config_communication_ird_server_password_key));
			updateEditTextPreference(passwordPreference);
			if (isIRD)
				passwordPreference.setEnabled(false);
			passwordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(final Preference preference, Object newValue) {
					if (isValidPassword(newValue.toString())) {
						
						// The update process to use for this preference
						updateEditTextPreference(preference, newValue.toString());
						
						// Set the last valid string for this preference
						((RestorableEditTextPreference)preference).setLastValidText(newValue.toString());
					}
					else {
						// Build the error dialog for this preference
						AlertDialog errorDialog = (
								new AlertDialog.Builder(ConfigCommunication.this)
								.setTitle(getString(R.string.validation_error_title))
								.setMessage(getString(R.string.validation_error_message))
								.setPositiveButton(getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// Get the order of the preference
										int order = preference.getOrder();
										// Put the dialog back on the screen
										screenIRD.onItemClick(null, null, order, 0);
									}
								})
						.create());
						
						errorDialog.show();
					}

					// Accept the input in either case
					return true;
				}
			});
			
			Preference serialNumberPreference = findPreference(getString(R.string.config_communication_ird_server_serial_number_key));
			updateTextPreference(serialNumberPreference,
								getString(R.string.config_communication_ird_server_serial_number_key));
			if (isIRD)
				serialNumberPreference.setEnabled(false);
			
		} // end if (communicator.isInstrumentModel105OrLater())
		else {
			// The IRD server screen is removed for instruments older than model 105.
			Preference irdScreen = findPreference(getString(R.string.config_communication_ird_server_screen_key));
			category.removePreference(irdScreen);
		}
		
	} // end onCreate

	/**
	 * For read-only values kept in shared preferences. The summary is empty when the key has never
	 * been written.
	 */
	private void updateTextPreference(Preference preference, String key) {
		preference.setSummary(sharedPreferences.getString(key, ""));
	}
	
	/**
	 * Fills the summary from the stored text and makes that text the fallback for later invalid
	 * edits. Callers rely on this to initialise each editable field once.
	 */
	private void updateEditTextPreference(Preference preference) {
		preference.setSummary(((EditTextPreference)preference).getText());

		// Set the last valid string for this preference
		((RestorableEditTextPreference) preference).setLastValidText(((EditTextPreference)preference).getText());
	}

	/**
	 * Sets the summary to the new value before the preference has stored it. The last valid text
	 * is read from the preference, so at this point it still holds the previously stored text.
	 */
	private void updateEditTextPreference(Preference preference, String newText) {
		preference.setSummary(newText);

		RestorableEditTextPreference restorablePreference = ((RestorableEditTextPreference) preference);
		restorablePreference.setLastValidText(restorablePreference.getText().toString());
	}

	/**
	 * The summary shows the entry label for the stored value, not the raw value.
	 */
	private boolean updateListPreference(Preference preference) {
		preference.setSummary(((ListPreference)preference).getEntry());
		return true;
	}

	/**
	 * Looks up the label for a value that is not stored yet. This is needed because the summary is
	 * set inside the change listener, before the new value is saved.
	 */
	private void updateListPreference(Preference preference, String newValue) {
		ListPreference listPreference = (ListPreference) preference;
		int index = listPreference.findIndexOfValue(newValue);
		preference.setSummary(listPreference.getEntries()[index]);

	}

	/**
	 * length() counts UTF-16 chars. Once canEncode has confirmed the input is pure ASCII, this
	 * equals the byte count sent to the instrument.
	 */
	private boolean isValidMaxAscii(String asciiInput, int len) {
		// Create an encoder
		CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

		// Return test of input is ASCII and the length <= len
		return (asciiEncoder.canEncode(asciiInput) && (asciiInput.length() <= len));
	}

	private boolean isValidIp(String proposedText) {
		return Patterns.IP_ADDRESS.matcher(proposedText).matches();
	}

	private boolean isValidPort(String proposedText) {
		// The 1 to 5 digit pattern keeps parseInt from overflowing, since the largest input is
		// 99999. It also rejects signs, spaces and the empty string. For example, "0" and "65536"
		// fail while "080" passes as port 80.
		if (!Pattern.matches("\\d{1,5}", proposedText))
			return false;

		int port = Integer.parseInt(proposedText);
		return (port > 0 && port <= 65535);
	}

	private boolean isValidPassword(String proposedText) {
		// Create an encoder
		CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

		// Return test of input is ASCII and the length is between 8-64
		return (asciiEncoder.canEncode(proposedText) && (proposedText.length() >= 8 && proposedText.length() <= 64));
	}

	/**
	 * Resolves the IRD server name off the UI thread while a non-cancelable progress dialog blocks
	 * further edits. On success it stores the name; otherwise it reports the error and reopens the
	 * URL editor.
	 */
	private class DnsLookupTask extends AsyncTask<String, Void, Boolean> {
		String HOST;
		
		/**
		 * Built when the task is constructed, which happens inside the preference change listener
		 * on the UI thread.
		 */
		private ProgressDialog mDialog = new ProgressDialog(ConfigCommunication.this);
		
		@Override
		protected void onPreExecute() {
			mDialog.setCancelable(false);
			mDialog.setTitle(getString(R.string.config_communication_ird_server_url_dns_lookup_title));
			mDialog.setMessage(getString(R.string.config_communication_ird_server_url_dns_lookup_message));
			mDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			// Kept in a field so onPostExecute can store the exact text the user entered, not a
			// resolved address.
			HOST = params[0];
			try {
				InetAddress addr;
				// An IP literal is accepted without a lookup. Only a name that cannot be resolved
				// leads to the error path.
				addr = InetAddress.getByName(HOST);
				
				return (addr != null);
			} catch (UnknownHostException e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean succeed) {
			// Looked up again by key, because this task cannot reach the locals captured in
			// onCreate.
			final Preference serverUrlPreference = findPreference(getString(R.string.config_communication_ird_server_url_key));
			final PreferenceScreen screenIRD = (PreferenceScreen) findPreference(getString(R.string.config_communication_ird_server_screen_key));
			if (succeed) {
				// Written straight to shared preferences, because the change listener refused the
				// value by returning false.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(getString(R.string.config_communication_ird_server_url_key), HOST);
				editor.commit();
				
				((EditTextPreference)serverUrlPreference).setText(HOST);
				updateEditTextPreference(serverUrlPreference, HOST);
				((RestorableEditTextPreference) serverUrlPreference).setLastValidText(HOST);
			}
			else {
				// Build the error dialog for this preference
				AlertDialog errorDialog = (
						new AlertDialog.Builder(ConfigCommunication.this)
								.setTitle(getString(R.string.validation_error_title))
								.setMessage(getString(R.string.validation_error_message))
								.setPositiveButton(getString(R.string.okay),
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												// Get the order of the preference
												int order = serverUrlPreference.getOrder();
												screenIRD.onItemClick(null, null, order, 0);
											}
										})
								.create());
				
				errorDialog.show();
			}
			// Dismissed on both paths, after the error dialog has been shown.
			mDialog.dismiss();
		}
	}
}
