package com.raldanex.pel.devices;

import android.content.Context;

import com.raldanex.pel.spi.Factory;

/**
 * Creates Scanners for specific Address types
 */
public abstract class ScannerFactory extends Factory {

    static {
        // Runs once when this class loads, registering NativeScannerFactory with Factory under
        // ScannerFactory.
        Factory.register(NativeScannerFactory.class, ScannerFactory.class);
    }

    /**
     * Return a Scanner instance that scans for devices at the given Address
     */
    public abstract <T extends Address> Scanner<T> createFor(Class<T> addressType, T address, Context context);

}
