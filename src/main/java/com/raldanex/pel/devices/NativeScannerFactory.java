/*
 * Builds the scanner that matches an address class under the DEV and PROD profiles. Wifi scanning
 * uses this factory's own static PELFunctions and a previously known Wifi address. Bluetooth
 * scanning needs only the Android context. Any other address type, IRD included, has no scanner
 * and throws.
 */
package com.raldanex.pel.devices;

import android.content.Context;

import com.raldanex.pel.bt.BluetoothAddress;
import com.raldanex.pel.bt.BluetoothScanner;
import com.raldanex.pel.peljni.PELFunctions;
import com.raldanex.pel.wifi.NativeWifiScanner;
import com.raldanex.pel.wifi.WifiAddress;

import java.util.EnumSet;
import java.util.Set;

/**
 * Factory class for creating Native Scanners
 */
public class NativeScannerFactory extends ScannerFactory {
    private static final Set<Profile> SUPPORTED_PROFILES = EnumSet.of(Profile.DEV, Profile.PROD);

    /**
     * A separate instance from NativeCommunicatorFactory's helper; locking on PELFunctions.class
     * is what serializes calls across the two.
     */
    private static final PELFunctions nativeHelper = new PELFunctions();

    @Override
    public <T extends Address> Scanner<T> createFor(Class<T> address, T existingAddress, Context context) {

        if (WifiAddress.class.equals(address)) {
            // The cast of existingAddress is safe only on this branch, where T is WifiAddress; the
            // Bluetooth branch ignores it.
            @SuppressWarnings("unchecked")
            Scanner<T> scanner = (Scanner<T>) new NativeWifiScanner(nativeHelper, (WifiAddress) existingAddress);
            return scanner;

        } else if (BluetoothAddress.class.equals(address)) {
            @SuppressWarnings("unchecked")
            Scanner<T> scanner = (Scanner<T>) new BluetoothScanner(context);
            return scanner;
        }

        // IrdAddress and null both end here.
        throw new IllegalArgumentException("No known Scanner for address of type " + address);
    }

    @Override
    public boolean supports(Profile profile) {
        return SUPPORTED_PROFILES.contains(profile);
    }
}
