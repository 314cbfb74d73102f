/*
 * Finds nearby unbonded Bluetooth devices whose names start with PEL and returns them as a set.
 * scan() registers a broadcast receiver, starts discovery, then blocks on a SynchronousQueue until
 * the receiver hands over its accumulated set when discovery finishes. The receiver is
 * unregistered on every path after registration. Because scan() blocks while the broadcasts
 * arrive, it has to run off the thread that delivers them.
 */
package com.raldanex.pel.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.raldanex.pel.devices.Device;
import com.raldanex.pel.devices.Scanner;
import com.raldanex.pel.util.Optional;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scans for Bluetooth devices that are PEL compatible.
 */
public class BluetoothScanner implements Scanner<BluetoothAddress>
{
    private static final String LOG_TAG = "PEL BluetoothScanner";

    private final Context context;

    public BluetoothScanner(Context context)
    {        
        this.context = context;
    }
    
    @Override
    public Set<Device<BluetoothAddress>> scan()
    {
        // With no default adapter there is no Bluetooth hardware, so an empty set is returned
        // before anything is registered.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null) {
            return Collections.emptySet();
        }
        
        // A SynchronousQueue has no capacity, so the receiver's offer succeeds only while scan()
        // is waiting in take(). This hands the finished set from the broadcast thread to the
        // scanning thread.
        final SynchronousQueue<Set<Device<BluetoothAddress>>> deviceQueue =
                new SynchronousQueue<Set<Device<BluetoothAddress>>>();
        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            // Only ACTION_FOUND broadcasts fill this set, and it is handed over as-is when
            // discovery finishes.
            private Set<Device<BluetoothAddress>> devices = new HashSet<Device<BluetoothAddress>>();
            
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice bluetoothDevice =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        // Skip devices that are already bonded
                        return;
                    }
                    String name = Optional.fromNullable(bluetoothDevice.getName()).or("");
                    // A name must be longer than three characters and start with PEL. A bare "PEL"
                    // is rejected, "PEL-7" is kept, and a device reporting no name fails the
                    // length check.
                    if(name.length() <= 3 || !name.startsWith("PEL")) {
                        // Definitely not a PEL device
                        return;
                    }
                    devices.add(new Device<BluetoothAddress>(name,
                            new BluetoothAddress(bluetoothDevice.getAddress())));
                } else if(intent.getAction().equals(
                        BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    // Discovery ends either on completion or on cancellation;
                    // both publish whatever was found so far.
                    try {
                        // Waits up to five seconds for scan() to take the set. If nobody takes it
                        // in that time, the results are dropped with a warning.
                        if(!deviceQueue.offer(devices, 5, TimeUnit.SECONDS)) {
                            Log.w(LOG_TAG, "Tried to publish scan results, " +
                                    "but timed out waiting for receiver");
                        }
                    } catch(InterruptedException e) {
                        Log.e(LOG_TAG, "Could not publish scan results; " +
                                "unexpectedly interrupted", e);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(receiver, filter);
        
        Set<Device<BluetoothAddress>> result;
        try {
            // A discovery that does not start sends no finished broadcast, so none is awaited.
            result = adapter.startDiscovery() ? deviceQueue.take() : Collections.<Device<BluetoothAddress>>emptySet();
        } catch(InterruptedException e) {
            Log.d(LOG_TAG, "Cancelled scan; returning no results", e);
            result = Collections.emptySet();
        } finally {
            // Unregistering in finally removes the receiver whether results arrived, discovery
            // failed to start or the wait was interrupted.
            context.unregisterReceiver(receiver);
        }
        return result;
    }
}
