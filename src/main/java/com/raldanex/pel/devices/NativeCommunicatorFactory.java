/*
 * Builds the communicator that matches an address class, available only under the DEV and PROD
 * profiles. Wifi, Bluetooth and IRD addresses each get their own communicator type, but all of
 * them share one static PELFunctions helper. Their native calls therefore go through one helper,
 * and the class-level lock in AbstractCommunicator serializes them.
 */
package com.raldanex.pel.devices;

import android.content.Context;

import com.raldanex.pel.bt.BluetoothAddress;
import com.raldanex.pel.bt.BtCommunicator;
import com.raldanex.pel.ird.IrdAddress;
import com.raldanex.pel.ird.IrdCommunicator;
import com.raldanex.pel.peljni.PELFunctions;
import com.raldanex.pel.wifi.NativeWifiCommunicator;
import com.raldanex.pel.wifi.WifiAddress;

import java.util.EnumSet;
import java.util.Set;

/**
 * Factory class for creating Native Communicators
 */
public class NativeCommunicatorFactory extends CommunicatorFactory {
    /**
     * Other profiles are left to another registered factory through supports.
     */
    private static final Set<Profile> SUPPORTED_PROFILES = EnumSet.of(Profile.DEV, Profile.PROD);

    /**
     * One helper per factory class, created when the class initialises and passed to every
     * communicator made here.
     */
    private static final PELFunctions nativeHelper = new PELFunctions();

    @Override
    public <T extends Address> Communicator<T> createFor(Class<T> address, Context context) {

        // Compares exact Class objects, so a subclass of an address type falls through to the
        // exception.
        if (WifiAddress.class.equals(address)) {
            @SuppressWarnings("unchecked")
            Communicator<T> communicator = (Communicator<T>) new NativeWifiCommunicator(nativeHelper, context);
            return communicator;

        } else if (BluetoothAddress.class.equals(address)) {
            @SuppressWarnings("unchecked")
            Communicator<T> communicator = (Communicator<T>) new BtCommunicator(nativeHelper, context);
            return communicator;

        } else if (IrdAddress.class.equals(address)) {
            @SuppressWarnings("unchecked")
            Communicator<T> communicator = (Communicator<T>) new IrdCommunicator(nativeHelper, context);
            return communicator;
        }

        // Reached for any other address type, including null.
        throw new IllegalArgumentException("No known Communicator for address of type " + address);
    }

    @Override
    public boolean supports(Profile profile) {
        return SUPPORTED_PROFILES.contains(profile);
    }
}
