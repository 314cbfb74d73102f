/*
 * Builds a network connection screen with two parts: an add row that collects host, port and
 * protocol through ConnectionAddFragment, and a section listing recently used network instruments
 * from DataAccessObject, newest connection first. Both paths end in connectDevice, which opens a
 * ConnectionProgressFragment. Its UiConnectionCallback saves and publishes the device on success
 * or shows a self-closing error on failure. Wi-Fi or mobile data must be enabled before a
 * connection is tried, or a dialog asking to enable one is shown instead. The recent list is
 * rebuilt on every onResume, and callback work goes through workQueue, which onPause pauses and
 * onResume resumes.
 */
package com.raldanex.pel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.raldanex.pel.database.DataAccessObject;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.ConnectivityHelper;
import android.util.Patterns;
import com.raldanex.pel.util.Schedulers;
import com.raldanex.pel.util.WorkQueue;
import com.raldanex.pel.wifi.ConnectionAddFragment;
import com.raldanex.pel.wifi.WifiAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class FragmentConnectData extends Fragment {
	
	private Context mContext;
	private Activity mActivity;
	
	private static final String TAG_ENABLE_WIFI_OR_DATA = "enable_wifi_or_data";

	private View mView;
	private LayoutInflater mInflater;
	private LinearLayout mLayoutConnect;
	private LinearLayout mLayoutAvailable;
	/**
	 * Replaced with a fresh list by updateRecentDevices on each resume, then sorted in place.
	 */
	private List<Device<WifiAddress>> recentDevices;
    private final ScheduledExecutorService timer = Schedulers.newTimer();
    private final WorkQueue workQueue = new WorkQueue();

    private static final String TAG_ADD = "add";
    private static final String TAG_CONNECT = "connect";
    private static final String TAG_ERROR = "error";
    
    private LinearLayout mLayoutAvailableList;
    
    private DataAccessObject mDao;
    
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		mActivity = getActivity();
		mContext = mActivity.getApplicationContext();
		
		mInflater = inflater;
		mView = inflater.inflate(R.layout.fragment_tab_connect_data, null);
		
		mDao = new DataAccessObject(getActivity());
		
		/**
		 * Connect an instrument section
		 */
		mLayoutConnect = mView.findViewById(R.id.layout_connect_instrument);

		final RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
		final TextView title = header.findViewById(R.id.text_view_title);
		title.setText(getString(R.string.list_header_connect_data));
		
		mLayoutConnect.addView(header);

		/**
		 * Add instrument item
		 */
		final RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.list_item, null);
		final TextView itemTitle = item.findViewById(R.id.text_view_title);
		itemTitle.setText(getString(R.string.list_item_connect_add_instrument));
		
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final ConnectionAddFragment dialog = new ConnectionAddFragment();
				
				dialog.setNoticeDialogListener(new ConnectionAddFragment.NoticeDialogListener() {
					@Override
					public void onDialogPositiveClick(final DialogFragment dialog,
							final String hostString, final String portString,
							final WifiAddress.Protocol protocol) {
						// Branches are checked in order. If everything is valid and a network is
						// enabled, it connects. Otherwise a bad host is reported before a bad
						// port, so with both wrong only the IP error appears. If host and port are
						// both fine, the only failure left is that no network is enabled.
						if ((ConnectivityHelper.isWirelessEnabled(getActivity()) ||
								ConnectivityHelper.isMobileEnabled(getActivity())) &&
								Patterns.IP_ADDRESS.matcher(hostString).matches() &&
								isUdpValid(portString)) {
							// InetAddress.getByName does no lookup for a literal IP, so this
							// exception could only mean the pattern accepted something that is not
							// a literal address.
							try {
								// A device entered by hand gets an empty name; the port string has
								// already passed isUdpValid, so parseInt cannot fail here.
								connectDevice(new Device<WifiAddress>("",
										new WifiAddress(InetAddress.getByName(hostString),
												Integer.parseInt(portString), protocol)));
							} catch (final UnknownHostException e) {
								throw new AssertionError("Address " + hostString + " was incorrectly validated by pattern "
									+ Patterns.IP_ADDRESS);
							}
						} else if (!Patterns.IP_ADDRESS.matcher(hostString).matches()) {

							final ErrorFragment errorDialog = new ErrorFragment();
							errorDialog.setMessage(getString(R.string.ip_address_error));
					        errorDialog.show(getFragmentManager(), TAG_ERROR);
						} else if (!isUdpValid(portString)) {
							final ErrorFragment errorDialog = new ErrorFragment();
							errorDialog.setMessage(getString(R.string.port_error));
					        errorDialog.show(getFragmentManager(), TAG_ERROR);
						} else {
							final EnableWifiOrDataFragment connectionSettingsDialog = new EnableWifiOrDataFragment();
							connectionSettingsDialog.show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
						}
					}

					@Override
					public void onDialogNegativeClick(final DialogFragment dialog) {
				
					}
				});
				
				dialog.show(FragmentConnectData.this.getFragmentManager(), TAG_ADD);
			}
		});
		
		mLayoutConnect.addView(item);

		/**
		 * Available instruments section
		 */
		mLayoutAvailable = mView.findViewById(R.id.layout_available_instruments);

		final RelativeLayout availableHeader = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
		final TextView availableTitle = availableHeader.findViewById(R.id.text_view_title);
		availableTitle.setText(getString(R.string.list_header_available_instruments));
		
		mLayoutAvailable.addView(availableHeader);

		mLayoutAvailableList = new LinearLayout(mContext);
		mLayoutAvailableList.setOrientation(LinearLayout.VERTICAL);
		mLayoutAvailableList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mLayoutAvailable.addView(mLayoutAvailableList);
		
		return mView;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		workQueue.resume();
		
		// Each resume re-reads recent devices from the database, so the section includes devices
		// saved since the last visit.
		populateRecentDevices(mInflater);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		workQueue.pause();
	}

	/**
	 * Shared by the add dialog and the recent-device rows; the callback gets the dialog so it can
	 * close it when the attempt ends.
	 */
	private void connectDevice(final Device<WifiAddress> device) {
		final ConnectionProgressFragment<WifiAddress> dialog = new ConnectionProgressFragment<WifiAddress>();
		dialog.setDevice(device);
		dialog.setCallback(new UiConnectionCallback(dialog));
		dialog.show(FragmentConnectData.this.getFragmentManager(), TAG_CONNECT);
	}
	
	/**
	 * Copies the set into a list and orders it by name with String.compareTo, which is
	 * case-sensitive, so uppercase names sort before lowercase ones.
	 */
	private List<Device<WifiAddress>> sortDevices(final Set<Device<WifiAddress>> devices) {
		final List<Device<WifiAddress>> sorted = new ArrayList<Device<WifiAddress>>(devices);
		Collections.sort(sorted, new java.util.Comparator<Device<WifiAddress>>() {
			@Override
			public int compare(final Device<WifiAddress> device1,
					final Device<WifiAddress> device2) {
				return device1.getName().compareTo(device2.getName());
			}
		});
		return sorted;
	}
	
	/**
	 * The timer thread waits 15 seconds, then hands the dismiss call to workQueue so it runs as a
	 * queued task.
	 */
	private void autoDismissDialog(final DialogFragment dialog) {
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
	 * Accepts only 1 to 65535. The digit pattern runs first, so parseInt never sees signs, letters
	 * or more than five digits. For example, "123456" fails the pattern, "70000" passes it but
	 * exceeds 65535, and "0" or "00000" parse to zero and are rejected.
	 */
	private final boolean isUdpValid(String udp) {
		if (!Pattern.matches("\\d{1,5}", udp)) {
			// string must be 5 or less digits
			return false;
		}

		int portInt = Integer.parseInt(udp);

		return (portInt > 0 && portInt <= 65535);
	}
	
	/**
	 * Rebuilds the recent-devices section: it reloads and sorts the list and clears the whole
	 * section, header included. It then hides the section when the list is empty, or re-adds the
	 * header and one row per device.
	 */
	private void populateRecentDevices(LayoutInflater inflater) {
		
		updateRecentDevices();
		sortDevicesByDateDesc(recentDevices);
		
		// This also removes the header added in onCreateView, which is why a new header is
		// inflated below.
		mLayoutAvailable.removeAllViews();
		
		if (recentDevices.size() == 0) {
			mLayoutAvailable.setVisibility(View.GONE);
		} else {
			mLayoutAvailable.setVisibility(View.VISIBLE);
			
			final RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.list_header,
					null);
			final TextView title = header.findViewById(R.id.text_view_title);
			title.setText(getString(R.string.list_header_available_instruments));
			
			mLayoutAvailable.addView(header);

			for (final Device device : recentDevices) {
	    		final RelativeLayout item = (RelativeLayout) inflater.inflate(
	    				R.layout.list_item_detailed, null);
	    		final TextView deviceTitle = item.findViewById(R.id.text_view_title);
	    		final TextView deviceSubtitle = item.findViewById(R.id.text_view_subtitle);
	    		
	    		deviceTitle.setText(device.getName());
	    		deviceSubtitle.setText(device.getAddress().toString());
	    		
	    		mLayoutAvailable.addView(item);
	    		
	    		item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Network state is read at tap time, not when the row was built.
						final boolean isWifiEnabled = ConnectivityHelper.isWirelessEnabled(getActivity());
						final boolean isMobileEnabled = ConnectivityHelper.isMobileEnabled(getActivity());
						
						if (!isWifiEnabled && !isMobileEnabled) {
							// With neither Wi-Fi nor mobile data on, no connection is tried.
							final AutoConnectionEnableWifiOrDataFragment enableConnectionDialog = new AutoConnectionEnableWifiOrDataFragment();
							enableConnectionDialog.show(getFragmentManager(), TAG_ENABLE_WIFI_OR_DATA);
						} else {
							connectDevice(device);
						}
					}
				});
	    	}
		}
	}
	
	/**
	 * Copies the database's recent network devices into a new list that replaces the previous one;
	 * the raw Device loop variable lets them be added to the typed list.
	 */
	private void updateRecentDevices() {
		recentDevices = new ArrayList<Device<WifiAddress>>();
		
		for (Device device : mDao.getRecentDevices(WifiAddress.class)) {
			recentDevices.add(device);
		}
	}
	
	/**
	 * Sorts in place with the newest last connection first: comparing rhs to lhs reverses the
	 * natural order. A device with no connection time gets the zero instant, so it goes to the
	 * end; for example, a device connected yesterday sorts before one never connected.
	 */
	private void sortDevicesByDateDesc(List<Device<WifiAddress>> devices) {
		Collections.sort(devices, new Comparator<Device<? extends Address>>() {

			@Override
			public int compare(Device<? extends Address> lhs, Device<? extends Address> rhs) {
				final DateTime rhsDate = rhs.getLastConnectionDateTime().or(new DateTime(0));
				final DateTime lhsDate = lhs.getLastConnectionDateTime().or(new DateTime(0));

				return rhsDate.compareTo(lhsDate);
			}
		});
	}
	
	/**
	 * Handles connection results for the dialog it was built for, in the same steps as the
	 * Bluetooth screen's callback but with its own error tag.
	 */
	private final class UiConnectionCallback implements ConnectionProgressFragment.ConnectionCallback {
		private static final String TAG_CONNECT_ERROR = "connect_error";
		
		private final DialogFragment dialog;
		
		private UiConnectionCallback(final DialogFragment dialog) {
			this.dialog = dialog;
		}
		
		@Override
		public void onConnect(final Device<? extends Address> device) {
			workQueue.submit(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					
					mDao.addDevice(device);
					
					Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
							.setConnectedDevice(device);

					// Leaves this screen and selects navigation item 1; the cast requires the host
					// activity to be ActivityMain.
					FragmentConnectData.this.getActivity().onBackPressed();
					((ActivityMain) FragmentConnectData.this.getActivity()).getSupportActionBar().setSelectedNavigationItem(1);
				}
			});
		}

		@Override
		public void onFail(final String msg) {
			workQueue.submit(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();

					// The failure message is shown unchanged, and autoDismissDialog closes this
					// error dialog 15 seconds later.
					final ErrorFragment errorDialog = new ErrorFragment();
					errorDialog.setMessage(msg);
					errorDialog.show(getFragmentManager(), TAG_CONNECT_ERROR);
					
					autoDismissDialog(errorDialog);
				}
			});
		}
	}
}
