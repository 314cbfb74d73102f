/*
 * A device's name paired with its address, plus an optional last-connection time. The address
 * alone decides identity: equality and hashing ignore the name and the time. The connection type
 * comes from the address's exact runtime class.
 */
package com.raldanex.pel.devices;

import com.raldanex.pel.bt.BluetoothAddress;
import com.raldanex.pel.ird.IrdAddress;
import com.raldanex.pel.util.Optional;
import com.raldanex.pel.wifi.WifiAddress;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 * A named device reachable at an Address.
 * 
 * @param <T>
 *            the type of Address supported
 */
public class Device<T extends Address> {

    private final String name;
    private final T address;
    /**
     * Stays absent unless the three-argument constructor receives a non-null time.
     */
    private Optional<DateTime> lastConnectedOn = Optional.absent();

    public Device(String name, T address) {
        // A null name or address fails at once with NullPointerException, so getName and
        // getAddress never return null.
        Objects.requireNonNull(name, "Cannot construct a device without a name");
        Objects.requireNonNull(address, "Cannot construct a device without an address");

        this.name = name;
        this.address = address;
    }

    public Device(String name, T address, DateTime lastConnectedOn) {
        this(name, address);
        // fromNullable turns a null time into absent rather than failing.
        this.lastConnectedOn = Optional.fromNullable(lastConnectedOn);
    }

    public String getName() {
        return name;
    }

    public T getAddress() {
        return address;
    }

    /**
     * @return The type of connection of the current address.
     * @throws IllegalArgumentException If the Address is of an unknown type.
     */
    public ConnectionType getConnectionType() {
        // Matches exact classes with equals, so a subclass of WifiAddress, for example, is not
        // recognised and reaches the exception.
        Class<? extends Address> actualType = getAddress().getClass();

        if (WifiAddress.class.equals(actualType)) {
            return ConnectionType.IP;

        } else if (BluetoothAddress.class.equals(actualType)) {
            return ConnectionType.BLUETOOTH;

        } else if (IrdAddress.class.equals(actualType)) {
            return ConnectionType.IRD;

        } else {
            throw new IllegalArgumentException("Unknown connection type.");
        }
    }

    public Optional<DateTime> getLastConnectionDateTime() {
        return lastConnectedOn;
    }

    @Override
    public int hashCode() {
        return this.address.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Devices "A"@x and "B"@x are equal and hash alike. A null argument fails instanceof and
        // yields false.
        return other instanceof Device<?> && ((Device<?>) other).address.equals(this.address);
    }

    @Override
    public String toString() {
        return this.name + "@" + this.address;
    }
}
