package com.raldanex.pel.devices;

import java.util.Set;

/**
 * Interface for handling real-time data from the PEL
 */
public interface RealtimeListener {
    public void onFrameUpdate(FrameValues frameValues);
    /**
     * Phasors arrive in a Set, so duplicates by Phasor.equals are delivered once.
     */
    public void onPhasorUpdate(Set<Phasor> phasors);
}
