/*
 * Keeps a process-wide registry that maps an abstract factory type to the implementation classes
 * registered for it. Implementations call register with their base type, and callers then ask
 * getFactory for that base type. getFactory returns a new instance, made through the no-argument
 * constructor, of a registered implementation that supports the current profile. The registry and
 * the profile are shared static state, and register and getFactory lock on the same Factory.class
 * monitor.
 */
package com.raldanex.pel.spi;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class Factory {
    /**
     * Maps each base type to its registered implementations; it is a set, so registering the same
     * class twice keeps one entry.
     */
    private static Map<Class<? extends Factory>, Set<Class<? extends Factory>>> factories = new HashMap<>();

    private static Profile profile = Profile.DEV;

    public static void setProfile(Profile profile) {
        Factory.profile = profile;
    }

    public static Profile getProfile() {
        return profile;
    }

    public static synchronized <T extends Factory> void register(Class<? extends T> implementation, Class<T> baseType) {
        Log.d("SPI", "Registered implementation " + implementation.getCanonicalName() + " of " + baseType.getCanonicalName());

        Set<Class<? extends Factory>> implementations = factories.get(baseType);
        if (implementations == null) {
            implementations = new HashSet<>();
            factories.put(baseType, implementations);
        }
        implementations.add(implementation);
    }

    public static synchronized <T extends Factory> T getFactory(Class<T> factoryType) {
        try {
            // Loads and initializes the factory type before its implementations are looked up
            Class.forName(factoryType.getName());
        } catch (ClassNotFoundException e) {
            Log.wtf("SPI", "A class literal produced a nonexistent class name", e);
        }

        Set<Class<? extends Factory>> implementations = factories.get(factoryType);

        if (implementations == null) implementations = new HashSet<>();

        // HashSet order is unspecified, so when several implementations accept the profile, which
        // one is returned is not fixed.
        for (Class<? extends Factory> implementationType : implementations) {
            Class<? extends T> cast = implementationType.asSubclass(factoryType);

            try {
                T instance = cast.newInstance();

                if (instance.supports(profile))
                    return instance;
            } catch (InstantiationException e) {
                Log.wtf("SPI", "Could not instantiate a factory type", e);
            } catch (IllegalAccessException e) {
                Log.wtf("SPI", "Could not instantiate a factory type", e);
            }
        }

        throw new IllegalStateException("No appropriate factory was found for type " + factoryType.getCanonicalName());
    }

    public abstract boolean supports(Profile profile);

    public enum Profile {
        PROD,
        DEV,
        TEST
    }
}
