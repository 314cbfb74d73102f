/*
 * Supplies the in-memory device repository under every profile, and each create call returns one
 * static instance.
 */
package com.raldanex.pel.devices;

import java.util.EnumSet;
import java.util.Set;

/**
 * An in-memory factory for creating a repository for the application's connected device.
 * 
 */
public class InMemoryConnectedDeviceRepositoryFactory extends ConnectedDeviceRepositoryFactory {
    /**
     * EnumSet.allOf covers every Profile, including any added later.
     */
    private static final Set<Profile> SUPPORTED_PROFILES = EnumSet.allOf(Profile.class);
    /**
     * Static and shared, so every caller of create sees the same connected device.
     */
    private static final InMemoryConnectedDeviceRepository REPOSITORY = new InMemoryConnectedDeviceRepository();

    @Override
    public InMemoryConnectedDeviceRepository create() {
        return REPOSITORY;
    }

    @Override
    public boolean supports(Profile profile) {
        return SUPPORTED_PROFILES.contains(profile);
    }
}
