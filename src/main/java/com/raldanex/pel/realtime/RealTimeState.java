/*
 * Holds the most recent phasor set and frame values in static fields, so all callers in the
 * process read and replace one shared snapshot, stored by reference.
 */
package com.raldanex.pel.realtime;

import com.raldanex.pel.devices.FrameValues;
import com.raldanex.pel.devices.Phasor;

import java.util.Set;

public class RealTimeState {
    private static Set<Phasor> mPhasors;
    private static FrameValues mFrameValues;

    public static Set<Phasor> getPhasors() {
        return mPhasors;
    }

    public static void setPhasors(Set<Phasor> phasors) {
        mPhasors = phasors;
    }


    public static FrameValues getFrameValues() {
        return mFrameValues;
    }

    public static void setFrameValues(FrameValues frameValues) {
        mFrameValues = frameValues;
    }

}
