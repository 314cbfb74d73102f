/*
 * Abstract factory for Communicators, bound to NativeCommunicatorFactory through Factory's
 * registration when this class initialises.
 */
package com.raldanex.pel.devices;

import android.content.Context;

import com.raldanex.pel.spi.Factory;

/**
 * Factory class for creating Communicators.
 */
public abstract class CommunicatorFactory extends Factory {
    static {
        // Runs once, on the first initialisation of CommunicatorFactory.
        Factory.register(NativeCommunicatorFactory.class, CommunicatorFactory.class);
    }

    /**
     * Implementations choose the communicator from the address class passed in.
     */
    public abstract <T extends Address> Communicator<T> createFor(Class<T> addressType, Context context);
}
