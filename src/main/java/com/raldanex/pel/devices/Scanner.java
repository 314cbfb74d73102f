package com.raldanex.pel.devices;

import java.util.Set;

/**
 * Scans for nearby PEL devices
 */
public interface Scanner<T extends Address> {

    /**
     * Search for devices.
     * @return A set of devices found in the scan. Returns an empty set if no devices are found in
     * the scan.
     */
    public Set<Device<T>> scan();

}
