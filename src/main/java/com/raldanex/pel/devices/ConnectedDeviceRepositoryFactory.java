/*
 * Abstract factory for ConnectedDeviceRepository, tied to the in-memory implementation through
 * Factory registration.
 */
package com.raldanex.pel.devices;

import com.raldanex.pel.spi.Factory;

public abstract class ConnectedDeviceRepositoryFactory extends Factory {
    static {
        Factory.register(InMemoryConnectedDeviceRepositoryFactory.class, ConnectedDeviceRepositoryFactory.class);
    }

    public abstract ConnectedDeviceRepository create();
}
