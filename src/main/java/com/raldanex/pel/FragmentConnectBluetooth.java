/*
 * Builds a Bluetooth connection screen with two sections: a search row that runs a scan and lists
 * the instruments it finds, and a list of bonded devices whose names start with PEL. Tapping a
 * bonded row opens a ConnectionProgressFragment whose UiConnectionCallback, on success, saves the
 * device, marks it as the connected device and leaves the screen; on failure it shows an error
 * that closes itself after 15 seconds. Tapping a scan result only opens system Bluetooth settings,
 * and onActivityResult then re-reads the bonded devices. Scan and connection callbacks hand their
 * UI work to workQueue, which onPause pauses and onResume resumes.
 */
package com.raldanex.pel;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.raldanex.pel.bt.BluetoothAddress;
import com.raldanex.pel.bt.ScanProgressFragment;
import com.raldanex.pel.database.DataAccessObject;
import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.spi.Factory;
import com.raldanex.pel.util.Optional;
import com.raldanex.pel.util.Schedulers;
import com.raldanex.pel.util.WorkQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FragmentConnectBluetooth extends Fragment {
	
	/**
	 * Application context, used only to build the two LinearLayout containers and for the location
	 * permission check.
	 */
	private Context mContext;
	
	private DataAccessObject mDao;
	
	private final String CONNECT_TAG = "PEL connect";
    private final String SCAN_TAG = "PEL scan";
    private final String ERROR_TAG = "PEL connect_error";
    /**
     * Rebuilt from scratch by getPairedDevices on create, on every resume and after returning from
     * Bluetooth settings.
     */
    private LinearLayout pairedList;
    /**
     * Holds the rows from the latest scan; they are replaced when a scan completes and emptied
     * after returning from settings.
     */
    private LinearLayout unpairedList;
    /**
     * Kept from onCreateView so onResume and onActivityResult can inflate rows, so onCreateView
     * must have run first to set it.
     */
    private LayoutInflater inflater;
    /**
     * Used only by autoDismissDialog to delay closing error dialogs.
     */
    private final ScheduledExecutorService timer = Schedulers.newTimer();
    /**
     * Scan and connection callbacks post their dialog and view changes here instead of making them
     * directly; the lifecycle methods below pause and resume it.
     */
    private final WorkQueue workQueue = new WorkQueue();
    
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mContext = getActivity().getApplicationContext();
		this.inflater = inflater;
		
		final View v = inflater.inflate(R.layout.fragment_tab_connect_bluetooth, null);
		
		mDao = new DataAccessObject(getActivity());

		/**
		 * Connect a new device header
		 */
		final LinearLayout layoutConnect = v.findViewById(
				R.id.layout_connect_instrument);

		final RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.list_header, null);
		final TextView title = header.findViewById(R.id.text_view_title);
		title.setText(getString(R.string.list_header_connect_bluetooth));

		layoutConnect.addView(header);

		final RelativeLayout search = (RelativeLayout) inflater.inflate(R.layout.list_item, null);
		((TextView) search.findViewById(R.id.text_view_title)).setText(getString(R.string.list_item_connect_search_instruments));
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the unpairedList field at click time; it is assigned a few lines below,
				// before the view is returned.
				scanForDevices(inflater, unpairedList);
			}
		});
		layoutConnect.addView(search);

		unpairedList = new LinearLayout(mContext);
		unpairedList.setOrientation(LinearLayout.VERTICAL);
		layoutConnect.addView(unpairedList);

		/**
		 * Paired devices
		 */
		final LinearLayout layoutPaired = v.findViewById(R.id.layout_paired_instruments);

		final RelativeLayout headerPaired = (RelativeLayout) inflater.inflate(
				R.layout.list_header, null);
		final TextView titlePaired = headerPaired
				.findViewById(R.id.text_view_title);
		titlePaired.setText(getString(R.string.list_header_connect_paired_instruments));

		layoutPaired.addView(headerPaired);

		pairedList = new LinearLayout(mContext);
		pairedList.setOrientation(LinearLayout.VERTICAL);
		pairedList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		layoutPaired.addView(pairedList);

		// First fill of the paired list; onResume fills it again.
		getPairedDevices(pairedList, inflater);
		
		return v;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // PAIR_BT matches the startActivityForResult call made by the scan result rows. The
	    // user may have paired an instrument in system settings, so bonded devices are re-read.
	    // The result code is ignored.
	    if (requestCode == RequestCodes.PAIR_BT) {

	    	getPairedDevices(pairedList, inflater);
	    	// Old scan rows are dropped after the settings visit, leaving only the refreshed
	    	// paired list.
	    	unpairedList.removeAllViews();
	   	}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes the queue that scan and connection callbacks submit to; onPause pauses it again.
		workQueue.resume();
		
		// Bonded devices can change while the fragment is paused, so the list is re-read on every
		// resume.
		getPairedDevices(pairedList, inflater);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		workQueue.pause();
	}
	
	/**
	 * Reads the adapter's bonded devices and keeps those whose name is PEL plus at least one more
	 * character. It then replaces every row in list with one row per kept device, showing its name
	 * and address.
	 */
	private void getPairedDevices(LinearLayout list, LayoutInflater inflater) {

		final Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter()
				.getBondedDevices();
    	final List<Device<BluetoothAddress>> devices = new ArrayList<Device<BluetoothAddress>>();
    	for (final BluetoothDevice pairedDevice : pairedDevices) {
    		// A null name becomes empty and so fails the filter below.
    		final String deviceName = Optional.fromNullable(pairedDevice.getName()).or("");
    		// The length must exceed 3, so a device named exactly PEL is skipped while PEL-7 is
    		// kept.
    		if (deviceName.length() > 3 && deviceName.startsWith("PEL")) {
    			devices.add(new Device<BluetoothAddress>(deviceName, new BluetoothAddress(pairedDevice.getAddress())));
    		}
    	}
		
        // Cleared after filtering so each call replaces the rows instead of appending duplicates.
        list.removeAllViews();
		
		for (final Device<BluetoothAddress> device : devices) {
    		final RelativeLayout item = (RelativeLayout) inflater.inflate(
    				R.layout.list_item_detailed, null);
    		final TextView title = item.findViewById(R.id.text_view_title);
    		final TextView subTitle = item.findViewById(R.id.text_view_subtitle);
    		
    		title.setText(device.getName());
    		subTitle.setText(device.getAddress().toString());
			list.addView(item);
		
			// Each row captures its own device; the callback gets the dialog so it can dismiss it
			// when the attempt ends.
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final ConnectionProgressFragment<BluetoothAddress> dialog = new ConnectionProgressFragment<BluetoothAddress>();
					dialog.setDevice(device);
					dialog.setCallback(new UiConnectionCallback(dialog));
					dialog.show(FragmentConnectBluetooth.this.getFragmentManager(), CONNECT_TAG);
				}
			});
    	}
	}
	
	/**
	 * Shows a scan dialog and, when it reports results, replaces the rows in unpaired with one row
	 * per found device.
	 */
	private void scanForDevices(final LayoutInflater inflater, final LinearLayout unpaired) {
		// From API 23 on, a tap without coarse location permission returns here with no scan and
		// no message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!(mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED)) {
				
				return;
			}
		}
		
		final ScanProgressFragment scanningDialog = new ScanProgressFragment();
		scanningDialog.setCallback(new ScanProgressFragment.ScanCallback() {
			@Override
			public void onScanComplete(final Set<Device<BluetoothAddress>> devices) {
				workQueue.submit(new Runnable() {
					@Override
					public void run() {
						// Runs as a workQueue task, so the scan dialog closes and the rows change
						// only when the queue runs it.
						scanningDialog.dismiss();
						
						// Earlier results are dropped, so an empty result set leaves the section
						// empty.
						unpaired.removeAllViews();
						
				    	for (final Device device : devices) {
				    		final View item = inflater.inflate(R.layout.list_item_detailed,
				    				null);
				    		final TextView title = item.findViewById(R.id.text_view_title);
				    		final TextView subTitle = item.findViewById(R.id.text_view_subtitle);
				    		title.setText(device.getName());
				    		subTitle.setText(device.getAddress().toString());
				    		
				    		// Unpaired instruments are not connected from here. Tapping opens
				    		// system Bluetooth settings to pair, and the return is handled in
				    		// onActivityResult under PAIR_BT.
				    		item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
									startActivityForResult(intent, RequestCodes.PAIR_BT);
								}
							});
				    		
				    		unpaired.addView(item);
				    	}
				    }
				});
			}
		});
		scanningDialog.show(getFragmentManager(), SCAN_TAG);
	}
	
	/**
	 * Waits 15 seconds on the timer's thread, then hands the dismiss call to workQueue instead of
	 * making it from the timer thread.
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
	 * Passes connection results from ConnectionProgressFragment back to this fragment, holding the
	 * dialog it was made for so either outcome can close it.
	 */
	private final class UiConnectionCallback implements ConnectionProgressFragment.ConnectionCallback {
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
					
					// The device is stored, then set as the connected device through the
					// factory-created repository, before the screen is left.
					mDao.addDevice(device);
					
					Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create()
							.setConnectedDevice(device);
	                
					// Leaves this screen, then switches the action bar to navigation item 1; the
					// cast requires the host activity to be ActivityMain, or it throws
					// ClassCastException.
					getActivity().onBackPressed();
					((ActivityMain) getActivity()).getSupportActionBar().setSelectedNavigationItem(1);
					
				}
			});
		}

		@Override
		public void onFail(final String msg) {
			workQueue.submit(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();

					// The failure message from the connection attempt is shown unchanged, and the
					// error dialog is closed automatically 15 seconds later.
					final ErrorFragment errorDialog = new ErrorFragment();
					errorDialog.setMessage(msg);
					errorDialog.show(getFragmentManager(), ERROR_TAG);
					
					autoDismissDialog(errorDialog);
				}
			});
		}
	}
}
