/*
 * Holds the single current device; an empty Optional means no device is set.
 */
package com.raldanex.pel.devices;

import com.raldanex.pel.util.Optional;

/**
 * Holds the currently connected device.
 */
public interface ConnectedDeviceRepository {

    Optional<Device<? extends Address>> getConnectedDevice();

    void setConnectedDevice(Device<? extends Address> device);

}
