package com.raldanex.pel.devices;

/**
 * A way in which the communicator connects to the PEL device.
 * 
 */
public enum ConnectionType {
    /**
     * Internet Protocol
     */
    IP,
    /**
     * Bluetooth
     */
    BLUETOOTH,
    /**
     * Infrared Diode
     */
    IRD;
}
