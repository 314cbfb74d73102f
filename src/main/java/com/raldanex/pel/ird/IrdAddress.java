/*
 * Holds the IP address, serial and password needed to reach a PEL through an IRD, compared by all
 * three fields.
 */
package com.raldanex.pel.ird;

import com.raldanex.pel.devices.Address;

import java.net.InetAddress;

/**
 * Identifies a PEL device at the given IP address
 */
public class IrdAddress implements Address {

    private final InetAddress ipAddress;

    private final String serial;

    private final String password;

    public IrdAddress(InetAddress ipAddress, String serial, String password) {
        this.ipAddress = ipAddress;
        this.serial = serial;
        this.password = password;
    }

    public InetAddress getIP() {
        return ipAddress;
    }

    public String getSerial() {
        return serial;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Hashes only the IP, which stays consistent with equals because equal addresses always share
     * the same IP.
     */
    @Override
    public int hashCode() {
        return ipAddress.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IrdAddress
                && ((IrdAddress) obj).ipAddress.equals(ipAddress)
                && ((IrdAddress) obj).serial.equals(serial)
                && ((IrdAddress) obj).password.equals(password);

    }

    /**
     * Shows only the textual host address, so the serial and password never appear in this string.
     */
    @Override
    public String toString() {
        return ipAddress.getHostAddress();
    }
}
