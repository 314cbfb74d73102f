/*
 * Declares storage of recently used devices: adding one, reading them back by address class, and
 * deleting old entries.
 */
package com.raldanex.pel.database;

import com.raldanex.pel.devices.Address;
import com.raldanex.pel.devices.Device;

import java.util.List;

public interface DataAccessInterface {

    void addDevice(Device<? extends Address> device);

    <T extends Address> List<Device<T>> getRecentDevices(Class<T> cl);

    void pruneOldDevices();

    }
