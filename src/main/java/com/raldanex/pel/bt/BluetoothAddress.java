/*
 * Wraps a MAC string as a device address whose equality, hash and text all come from that string,
 * compared case by case, so two instances holding the same MAC are equal and interchangeable as
 * map or set keys.
 */
package com.raldanex.pel.bt;

import com.raldanex.pel.devices.Address;

/**
 * Identifies a PEL device by its Bluetooth MAC address
 */
public class BluetoothAddress implements Address {

    private final String mac;

    public BluetoothAddress(String mac) {
        this.mac = mac;
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BluetoothAddress && ((BluetoothAddress) obj).mac.equals(mac);
    }

    @Override
    public String toString() {
        return mac;
    }
}
