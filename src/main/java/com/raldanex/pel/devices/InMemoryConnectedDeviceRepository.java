/*
 * Keeps the current device in a plain field, with no synchronization between readers and writers.
 */
package com.raldanex.pel.devices;

import com.raldanex.pel.util.Optional;

/**
 * A simple in-memory API for storing connected devices.
 * 
 */
public class InMemoryConnectedDeviceRepository implements ConnectedDeviceRepository {

    /**
     * Null means no device; getConnectedDevice reports it as absent.
     */
    private Device<?> device = null;

    @Override
    public Optional<Device<?>> getConnectedDevice() {
        return Optional.fromNullable(this.device);
    }

    @Override
    public void setConnectedDevice(Device<?> device) {
        this.device = device;
    }
}
