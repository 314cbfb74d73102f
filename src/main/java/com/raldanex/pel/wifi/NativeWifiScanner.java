/*
 * Scans the subnet around a base address through the native helper. It turns each reported PEL
 * device into a Device whose address uses the reported IP, the base port and UDP. The scan holds
 * the PELFunctions class monitor, which NativeWifiCommunicator shares, so it cannot run during a
 * connect or disconnect.
 */
package com.raldanex.pel.wifi;

import android.util.Log;

import com.raldanex.pel.devices.Device;
import com.raldanex.pel.devices.Scanner;
import com.raldanex.pel.peljni.PELDevice;
import com.raldanex.pel.peljni.PELFunctions;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NativeWifiScanner implements Scanner<WifiAddress> {
    private static final String TAG = "PEL JNIScanner";

    private final WifiAddress baseAddress;
    private final PELFunctions nativeHelper;

    public NativeWifiScanner(PELFunctions nativeHelper, WifiAddress baseAddress) {
        this.nativeHelper = nativeHelper;
        this.baseAddress = baseAddress;
    }

    @Override
    public Set<Device<WifiAddress>> scan() {
        synchronized (PELFunctions.class) {
            List<PELDevice> devices = nativeHelper.scanSubnet(baseAddress.getIP().getHostAddress(), baseAddress.getPort());

            Set<Device<WifiAddress>> result = new HashSet<>();
            for (PELDevice device : devices) {
                try {
                    result.add(new Device<>(device.getPELname(), new WifiAddress(InetAddress.getByName(device.getIPAddress()), baseAddress.getPort(), WifiAddress.Protocol.UDP)));
                } catch (UnknownHostException e) {
                    // An unparseable IP skips only that device; the rest of the scan result is
                    // kept.
                    Log.wtf(TAG, "PEL Address provided by JNI layer was invalid", e);
                }
            }

            return result;
        }
    }
}
