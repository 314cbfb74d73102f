/*
 * Builds the connection tab with three sections: the instrument that is connected now, with a
 * "connect another instrument" item; recently used instruments, newest first; and actions to
 * connect over Bluetooth, Wi-Fi or mobile data, or IRD. Each route first checks that the needed
 * radio or network is on and asks the user to enable it otherwise. If an instrument is already
 * connected, a disconnect dialog appears first, and its callback carries on to the chosen screen
 * or device. Results from the connection and disconnect dialogs are submitted to a work queue that
 * is resumed in onResume and paused in onPause. The host must implement both listener interfaces
 * and be an ActivityMain.
 */
package com.raldanex.pel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.raldanex.pel.bt.BluetoothAddress;
import com.raldanex.pel.database.DataAccessObject;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.ConnectionType;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.ird.IrdAddress;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.ConnectivityHelper;
import com.raldanex.pel.util.Optional;
import com.raldanex.pel.util.Schedulers;
import com.raldanex.pel.util.WorkQueue;
import com.raldanex.pel.wifi.WifiAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class FragmentConnect extends Fragment {
	/**
	 * Tags passed to show() for the dialogs this fragment opens.
	 */
	private final String TAG_DISCONNECT = "disconnect";
	private final String TAG_CONNECT = "connect";
	private final String TAG_ENABLE_WIFI_OR_DATA = "enable_wifi_or_data";
	private final String TAG_CONNECT_ERROR = "connect_error";
	/**
	 * Used only by autoDismissDialog, which schedules error dialogs to close after 15 seconds.
	 */
	private final ScheduledExecutorService timer = Schedulers.newTimer();

	private OnRecentDevicesLoaded mOnRecentDevicesLoaded;
	private OnPELDisconnected mOnPELDisconnected;

	private RelativeLayout mItemDisconnect;
	private LinearLayout mLayoutConnected;
	private LinearLayout mLayoutRecent;
	private LinearLayout mLayoutConnectedList;
	private LinearLayout mLayoutRecentList;
	private LayoutInflater mInflater;
	/**
	 * Every UI change made by the dialog callbacks and the auto-dismiss timer goes through this
	 * queue rather than touching views directly.
	 */
	private final WorkQueue workQueue = new WorkQueue();

	private DataAccessObject mDao;

	/**
	 * Rebuilt on every onResume and sorted newest first. autoConnectLastDevice reads index 0, so
	 * it relies on onResume having filled the list already.
	 */
	@SuppressWarnings("rawtypes")
	private List<Device<? extends Address>> recentDevices;

	/**
	 * Both casts happen once, at attach time, so later callbacks can call the listeners without
	 * checks. A host that lacks either interface fails here rather than at the first callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mOnRecentDevicesLoaded = (OnRecentDevicesLoaded) activity;
			mOnPELDisconnected = (OnPELDisconnected) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRecentDevicesLoaded");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout layout;

		// Created with each view; updateRecentDevices reads from it and UiConnectionCallback
		// writes connected devices to it.
		mDao = new DataAccessObject(getActivity());
		// Kept so that onResume can inflate list rows again after the view exists.
		mInflater = inflater;

		View rootView = inflater.inflate(R.layout.fragment_tab_connect, null);
		mLayoutConnected = rootView.findViewById(R.id.layout_connected_instrument);

		layout = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
		((TextView) layout.findViewById(R.id.text_view_title)).setText(getString(R.string.list_header_connected_instrument));
		// Inserted at index 0 so the header sits above the list and the disconnect item that the
		// layout already holds.
		mLayoutConnected.addView(layout, 0);

		mLayoutConnectedList = mLayoutConnected .findViewById(R.id.layout_list_connected_instrument);

		// Despite its field name, this item is labelled "connect another instrument". Clicking it
		// opens the disconnect dialog. populateConnectedDevice shows it, and UiDisconnectCallback
		// hides it.
		mItemDisconnect = mLayoutConnected.findViewById(R.id.list_item_disconnect);
		((TextView) mItemDisconnect.findViewById(R.id.text_view_title)) .setText(getString(R.string.list_item_connect_another_instrument));
		mItemDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentDisconnect fragment = new FragmentDisconnect();
				fragment.setCallback(new UiDisconnectCallback(fragment));
				fragment.show(getFragmentManager(), TAG_DISCONNECT);
			}
		});

		mLayoutRecent = rootView.findViewById(R.id.layout_recent_instruments);
		mLayoutRecentList = mLayoutRecent.findViewById(R.id.layout_list_recent_instruments);
		layout = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
		((TextView) layout.findViewById(R.id.text_view_title)).setText(getString(R.string.list_header_recent_instruments));
		mLayoutRecent.addView(layout, 0);

		LinearLayout layoutConnectActions = rootView.findViewById(R.id.layout_connect_instrument);
		layout = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
		((TextView) layout.findViewById(R.id.text_view_title)).setText(getString(R.string.list_header_connect_instrument));
		// No index is given here, so items appear in the order they are added: the header first,
		// then the Bluetooth, Wi-Fi and IRD actions below.
		layoutConnectActions.addView(layout);

		layout = (RelativeLayout) inflater.inflate(R.layout.list_item, null);
		((TextView) layout.findViewById(R.id.text_view_title)).setText(getString(R.string.list_item_connect_bluetooth));
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConnectivityHelper.isBluetoothEnabled(getActivity())) {
					showBt();
				} else {
					Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// ENABLE_BT is matched in onActivityResult, which opens the Bluetooth
					// screen once the adapter is on.
					startActivityForResult(enableBtIntent,
						RequestCodes.ENABLE_BT);
				}
			}
		});
		layoutConnectActions.addView(layout);

		layout = (RelativeLayout) inflater.inflate(R.layout.list_item, null);
		((TextView) layout.findViewById(R.id.text_view_title)).setText(getString(R.string.list_item_connect_wifi));
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wi-Fi takes precedence over mobile data. With neither on, a dialog asks the user
				// to enable one of them.
				if (ConnectivityHelper.isWirelessEnabled(getActivity())) {
					showWifi();
				} else if (ConnectivityHelper.isMobileEnabled(getActivity())) {
					showMobileData();
				} else {
					new EnableWifiOrDataFragment().show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
				}
			}
		});
		layoutConnectActions.addView(layout);

		layout = (RelativeLayout) inflater.inflate(R.layout.list_item, null);
		((TextView) layout.findViewById(R.id.text_view_title)).setText(getString(R.string.list_item_connect_ird));
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// IRD accepts either Wi-Fi or mobile data and opens the same IRD screen in both
				// cases.
				if (ConnectivityHelper.isWirelessEnabled(getActivity()) || ConnectivityHelper.isMobileEnabled(getActivity())) {
					showIrd();
				} else {
					new EnableWifiOrDataFragment().show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
				}
			}
		});
		layoutConnectActions.addView(layout);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The queue is resumed before the lists are rebuilt, so queued callback work is not held
		// back during this resume.
		workQueue.resume();
		populateConnectedDevice(mInflater, mLayoutConnectedList);
		populateRecentDevices(mInflater, mLayoutRecentList);
		// The host receives the same list instance that autoConnectLastDevice later reads.
		mOnRecentDevicesLoaded.onRecentDevicesLoaded(recentDevices);
	}

	@Override
	public void onPause() {
		super.onPause();
		workQueue.pause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ENABLE_WIFI_OR_DATA opens Wi-Fi if it is on, otherwise mobile data, ENABLE_BT opens
		// Bluetooth, and ENABLE_RADIO_AUTOCONNECT retries the automatic connection. Each step runs
		// only if the user actually enabled the radio; other codes and refusals are ignored.
		if (requestCode == RequestCodes.ENABLE_WIFI_OR_DATA
			&& ConnectivityHelper.isWirelessEnabled(getActivity())
			) {
			showWifi();
		} else if (requestCode == RequestCodes.ENABLE_WIFI_OR_DATA
			&& ConnectivityHelper.isMobileEnabled(getActivity())) {
			showMobileData();
		} else if (requestCode == RequestCodes.ENABLE_BT
			&& ConnectivityHelper.isBluetoothEnabled(getActivity())) {
			showBt();
		} else if (requestCode == RequestCodes.ENABLE_RADIO_AUTOCONNECT
			&& ConnectivityHelper.isBluetoothEnabled(getActivity())) {
			autoConnectLastDevice();
		}
	}

	/**
	 * The four show methods follow one pattern. They ask the repository for a connected device. If
	 * one is present, a disconnect dialog is shown whose callback first runs the base cleanup and
	 * then opens the target screen; if not, the screen opens at once.
	 */
	private void showBt() {
		Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
		if (connectedDevice.isPresent()) {
			FragmentDisconnect disconnectFragment = new FragmentDisconnect();
			disconnectFragment.setCallback(new UiDisconnectCallback(disconnectFragment) {
				public void onDisconnect() {
					// The super call queues the reset of the connected section and the host
					// notification before navigating.
					super.onDisconnect();
					((ActivityMain) getActivity()).showFragment(new FragmentConnectBluetooth());
				}
			});
			disconnectFragment.show(getFragmentManager(), TAG_DISCONNECT);
		} else {
			((ActivityMain) getActivity()).showFragment(new FragmentConnectBluetooth());
		}
	}

	/**
	 * Same pattern as showBt, but the target is the Wi-Fi connection screen.
	 */
	private void showWifi() {
		Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
		if (connectedDevice.isPresent()) {
			FragmentDisconnect disconnectFragment = new FragmentDisconnect();
			disconnectFragment.setCallback(new UiDisconnectCallback(disconnectFragment) {
				public void onDisconnect() {
					super.onDisconnect();
					((ActivityMain) getActivity()).showFragment(new FragmentConnectWifi());
				}
			});
			disconnectFragment.show(getFragmentManager(), TAG_DISCONNECT);
		} else {
			((ActivityMain) getActivity()).showFragment(new FragmentConnectWifi());
		}
	}

	/**
	 * Same pattern as showBt, but the target is the mobile-data connection screen.
	 */
	private void showMobileData() {
		Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
		if (connectedDevice.isPresent()) {
			FragmentDisconnect disconnectFragment = new FragmentDisconnect();
			disconnectFragment.setCallback(new UiDisconnectCallback(disconnectFragment) {
				public void onDisconnect() {
					super.onDisconnect();
					((ActivityMain) getActivity()).showFragment(new FragmentConnectData());
				}
			});
			disconnectFragment.show(getFragmentManager(), TAG_DISCONNECT);
		} else {
			((ActivityMain) getActivity()).showFragment(new FragmentConnectData());
		}
	}

	/**
	 * Same pattern as showBt, but the target is the IRD connection screen.
	 */
	private void showIrd() {
		Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
		if (connectedDevice.isPresent()) {
			FragmentDisconnect disconnectFragment = new FragmentDisconnect();
			disconnectFragment.setCallback(new UiDisconnectCallback(disconnectFragment) {
				public void onDisconnect() {
					super.onDisconnect();
					((ActivityMain) getActivity()).showFragment(new FragmentConnectIrd());
				}
			});
			disconnectFragment.show(getFragmentManager(), TAG_DISCONNECT);
		} else {
			((ActivityMain) getActivity()).showFragment(new FragmentConnectIrd());
		}
	}

	private void populateConnectedDevice(LayoutInflater inflater, LinearLayout layout) {
		RelativeLayout item;
		TextView title, subtitle;
		@SuppressWarnings("rawtypes")
		Optional<Device<? extends Address>> connectedDevice;
		ConnectionType connectionType;

		connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
		// The list is cleared first, so repeated onResume calls do not stack duplicate rows.
		layout.removeAllViews();
		if (connectedDevice.isPresent()) {
			mLayoutConnected.setVisibility(View.VISIBLE);
			item = (RelativeLayout) inflater.inflate(R.layout.list_item_detailed, null);
			title = item.findViewById(R.id.text_view_title);
			subtitle = item.findViewById(R.id.text_view_subtitle);
			title.setText(connectedDevice.get().getName());
			connectionType = connectedDevice.get().getConnectionType();
			// IP and Bluetooth subtitles show the address. The IRD subtitle is fixed text, and any
			// other type keeps the layout's default subtitle.
			if (connectionType.equals(ConnectionType.IP)) {
				subtitle.setText(getString(R.string.list_item_connected_ip, connectedDevice.get().getAddress().toString()));
			} else if (connectionType.equals(ConnectionType.BLUETOOTH)) {
				subtitle.setText(getString(R.string.list_item_connected_bluetooth, connectedDevice.get().getAddress().toString()));
			} else if (connectionType.equals(ConnectionType.IRD)) {
				subtitle.setText(getString(R.string.list_item_connected_ird));
			}
			layout.addView(item);
			mItemDisconnect.setVisibility(View.VISIBLE);
		} else {
			// Hiding the whole section also hides the disconnect item inside it.
			mLayoutConnected.setVisibility(View.GONE);
		}
	}

	private void populateRecentDevices(LayoutInflater inflater, LinearLayout layout) {
		RelativeLayout item;
		TextView title, subtitle;

		// The list is reloaded from the database and re-sorted on each call, so rows always
		// reflect stored connection dates.
		updateRecentDevices();
		sortDevicesByDateDesc(recentDevices);
		layout.removeAllViews();
		// With no recent devices, the whole section, header included, is hidden.
		if (recentDevices.size() == 0) {
			mLayoutRecent.setVisibility(View.GONE);
		} else {
			mLayoutRecent.setVisibility(View.VISIBLE);
			// Each row captures its own device in a final variable, so a click connects that
			// device. The connect happens directly, or after the disconnect dialog if another
			// instrument is connected.
			for (final Device device : recentDevices) {
				item = (RelativeLayout) inflater.inflate(R.layout.list_item_detailed, null);
				title = item.findViewById(R.id.text_view_title);
				subtitle = item.findViewById(R.id.text_view_subtitle);
				title.setText(device.getName());
				subtitle.setText(device.getAddress().toString());
				layout.addView(item);

				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Optional<Device<? extends Address>> connectedDevice = Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().getConnectedDevice();
						if (connectedDevice.isPresent()) {
							FragmentDisconnect disconnectFragment = new FragmentDisconnect();
							disconnectFragment.setCallback(new UiDisconnectCallback(disconnectFragment) {
								public void onDisconnect() {
									super.onDisconnect();
									connectDevice(device);
								}
							});

							disconnectFragment.show(getFragmentManager(), TAG_DISCONNECT);
						} else {
							connectDevice(device);
						}
					}
				});
			}
		}
	}

	/**
	 * Replaces the list with a new ArrayList and appends Wi-Fi, Bluetooth and IRD devices in that
	 * order. Collections.sort is stable, so devices with equal dates keep this order. For example,
	 * an undated Wi-Fi device stays ahead of an undated Bluetooth one.
	 */
	private void updateRecentDevices() {
		List<Device<WifiAddress>> recentWifiDevices;
		List<Device<BluetoothAddress>> recentBluetoothDevices;
		List<Device<IrdAddress>> recentIrdDevices;

		recentDevices = new ArrayList<Device<? extends Address>>();

		recentWifiDevices = mDao.getRecentDevices(WifiAddress.class);
		recentBluetoothDevices = mDao.getRecentDevices(BluetoothAddress.class);
		recentIrdDevices = mDao.getRecentDevices(IrdAddress.class);
		for (Device<WifiAddress> device : recentWifiDevices) {
			recentDevices.add(device);
		}
		for (Device<BluetoothAddress> device : recentBluetoothDevices) {
			recentDevices.add(device);
		}
		for (Device<IrdAddress> device : recentIrdDevices) {
			recentDevices.add(device);
		}
	}

	@SuppressWarnings("unchecked")
	private void connectDevice(Device<? extends Address> device) {
		ConnectionProgressFragment connectionProgressFragment;
		Class<? extends Address> deviceAddressClass = device.getAddress().getClass();

		if (WifiAddress.class.equals(deviceAddressClass)) {
			// Установка соединения возможно только при подключённом WI-FI или подключённой мобильной сети
			connectionProgressFragment = new ConnectionProgressFragment<WifiAddress>();
			boolean isWireless = ConnectivityHelper.isWirelessEnabled(getActivity());
			boolean isMobile = ConnectivityHelper.isMobileEnabled(getActivity());
			// Проверка доступности каналов связи
			if (isWireless || isMobile) {
				// Работает WiFi или мобильная сеть
				connectionProgressFragment.setDevice((Device<WifiAddress>) device);
				// The Wi-Fi and IRD progress dialogs cannot be cancelled by the user; the
				// Bluetooth one keeps the default.
				connectionProgressFragment.setCancelable(false);
				connectionProgressFragment.setCallback(new UiConnectionCallback(connectionProgressFragment));
				connectionProgressFragment.show(getFragmentManager(), TAG_CONNECT);
			} else {
				// With both networks off, the auto-connection variant of the enable dialog is
				// shown instead of the progress dialog.
				new AutoConnectionEnableWifiOrDataFragment().show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
			}
		} else if (BluetoothAddress.class.equals(deviceAddressClass)) {
			connectionProgressFragment = new ConnectionProgressFragment<BluetoothAddress>();
			// The Bluetooth branch makes no radio check itself; it goes straight to the progress
			// dialog.
			connectionProgressFragment.setDevice((Device<BluetoothAddress>) device);
			connectionProgressFragment.setCallback(new UiConnectionCallback(connectionProgressFragment));
			connectionProgressFragment.show(getFragmentManager(), TAG_CONNECT);
		} else if (IrdAddress.class.equals(deviceAddressClass)) {
			// Установка соединения возможно только при подключённом WI-FI или подключённой мобильной сети
			connectionProgressFragment = new ConnectionProgressFragment<IrdAddress>();
			boolean isWireless = ConnectivityHelper.isWirelessEnabled(getActivity());
			boolean isMobile = ConnectivityHelper.isMobileEnabled(getActivity());
			// Проверка доступности каналов связи
			if (isWireless || isMobile) {
				// Работает WiFi или мобильная сеть
				connectionProgressFragment.setDevice((Device<IrdAddress>) device);
				connectionProgressFragment.setCancelable(false);
				connectionProgressFragment.setCallback(new UiConnectionCallback(connectionProgressFragment));
				connectionProgressFragment.show(getFragmentManager(), TAG_CONNECT);
			} else {
				new AutoConnectionEnableWifiOrDataFragment().show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
			}
		}
	}

	/**
	 * Acts on index 0, which is the most recent device after sorting. An IP or IRD device with
	 * either network on, or a Bluetooth device with Bluetooth on, is connected at once. If the
	 * needed radio is off, the user is asked to enable it. For Bluetooth this uses
	 * ENABLE_RADIO_AUTOCONNECT, which onActivityResult routes back here. An empty list does
	 * nothing.
	 */
	public void autoConnectLastDevice() {
		if (recentDevices.size() > 0) {
			Device lastDevice = recentDevices.get(0);
			ConnectionType connectionType = lastDevice.getConnectionType();
			final boolean isTypeIP = connectionType.equals(ConnectionType.IP);
			final boolean isWifiOn = ConnectivityHelper.isWirelessEnabled(getActivity());
			final boolean isMobileDataOn = ConnectivityHelper.isMobileEnabled(getActivity());
			final boolean isTypeBluetooth = connectionType.equals(ConnectionType.BLUETOOTH);
			final boolean isBluetoothOn = ConnectivityHelper.isBluetoothEnabled(getActivity());
			final boolean isTypeIrd = connectionType.equals(ConnectionType.IRD);

			if ((isTypeIP || isTypeIrd) && (isWifiOn || isMobileDataOn)) {
				connectDevice(lastDevice);
			} else if (isTypeBluetooth && isBluetoothOn) {
				connectDevice(lastDevice);
			} else if ((isTypeIP || isTypeIrd) && !isWifiOn && !isMobileDataOn) {
				new AutoConnectionEnableWifiOrDataFragment().show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
			} else if (isTypeBluetooth && !isBluetoothOn) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, RequestCodes.ENABLE_RADIO_AUTOCONNECT);
			}
		}
	}

	/**
	 * Shared by every disconnect dialog. Subclasses in the show methods and recent rows extend
	 * onDisconnect to navigate or connect after this cleanup.
	 */
	private class UiDisconnectCallback implements FragmentDisconnect.DisconnectCallback {
		private final DialogFragment dialog;

		private UiDisconnectCallback(DialogFragment dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onDisconnect() {
			workQueue.submit(new Runnable() {
				@Override
				public void run() {
					// The connected section is cleared and the dialog dismissed before the host is
					// told, so the host sees the tab already reset.
					mLayoutConnected.setVisibility(View.GONE);
					mItemDisconnect.setVisibility(View.GONE);
					mLayoutConnectedList.removeAllViews();
					dialog.dismiss();
					mOnPELDisconnected.onPELDisconnected();
				}
			});
		}
	}

	/**
	 * Handles the outcome of a connection progress dialog. Both outcomes dismiss that dialog
	 * through the work queue.
	 */
	private final class UiConnectionCallback implements ConnectionProgressFragment.ConnectionCallback {
		private final DialogFragment dialog;

		private UiConnectionCallback(DialogFragment dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onConnect(@SuppressWarnings("rawtypes") final Device<? extends Address> connectedDevice) {
			workQueue.submit(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					// Storing the device means it appears in the recent list the next time
					// populateRecentDevices runs.
					mDao.addDevice(connectedDevice);
					// The switch to navigation item 1 happens only if the action bar has at least
					// two items; with a single item, index 1 would not exist.
					if (((ActivityMain) getActivity()).getSupportActionBar().getNavigationItemCount() > 1) {
						((ActivityMain) getActivity()).getSupportActionBar().setSelectedNavigationItem(1);
					}
				}
			});
		}

		@Override
		public void onFail(final String msg) {
			workQueue.submit(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					// Shows the failure message in an error dialog, which autoDismissDialog closes
					// after 15 seconds if the user has not closed it.
					ErrorFragment connectionFailed = new ErrorFragment();
					connectionFailed.setMessage(msg);
					connectionFailed.show(getFragmentManager(), TAG_CONNECT_ERROR);

					autoDismissDialog(connectionFailed);
				}
			});
		}
	}

	@SuppressWarnings("rawtypes")
	private void sortDevicesByDateDesc(List<Device<? extends Address>> devices) {
		Collections.sort(devices, new Comparator<Device<? extends Address>>() {
			@Override
			public int compare(Device<? extends Address> lhs, Device<? extends Address> rhs) {
				// A missing date counts as the epoch (DateTime(0)), so undated devices sort last.
				DateTime lhsDateTime = lhs.getLastConnectionDateTime().or(new DateTime(0));
				DateTime rhsDateTime = rhs.getLastConnectionDateTime().or(new DateTime(0));
				// Comparing rhs to lhs reverses the natural order. For example, devices last used
				// at 10:00 and 12:00 end up with 12:00 first.
				return rhsDateTime.compareTo(lhsDateTime);
			}
		});
	}

	private void autoDismissDialog(final DialogFragment dialog) {
		// The timer thread only waits. The dismissal itself is submitted to the work queue rather
		// than run on the timer thread.
		timer.schedule(new Runnable() {
			@Override
			public void run() {
				workQueue.submit(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		}, 15, TimeUnit.SECONDS);
	}

	/**
	 * Receives the rebuilt, sorted recent-device list on every onResume.
	 */
	public interface OnRecentDevicesLoaded {
		@SuppressWarnings("rawtypes")
		void onRecentDevicesLoaded(List<Device<? extends Address>> recentDevices);
	}

	/**
	 * Called from UiDisconnectCallback after the connected section has been cleared and the dialog
	 * dismissed.
	 */
	public interface OnPELDisconnected {
		void onPELDisconnected();
	}

}
