/*
 * Holds process-wide app state in one lazily created instance: the recording flag, the instrument
 * configuration saved as the original, and two offsets between the system clock and externally
 * supplied timestamps. Callers reach it through getInstance, which reuses the same object after
 * its first call.
 */
package com.raldanex.pel.config;

import com.raldanex.pel.peljni.PELConfigInstrument;

public class State {

    private boolean mIsRecording = false;
    public static State mInstance;
    private long mDiffInTime = 0;
    private long mDiffInTimeLocal = 0;


    private PELConfigInstrument mOriginalPelConfiguration;
    public PELConfigInstrument getOriginalPelConfiguration() {
        return mOriginalPelConfiguration;
    }

    public void setOriginalPelConfiguration(PELConfigInstrument value) {
        mOriginalPelConfiguration = value;
    }

    public static State getInstance() {
        if (mInstance == null) {
            mInstance = new State();
        }

        return mInstance;
    }

    public void setRecording(boolean isRecording) {
        mIsRecording = isRecording;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * Stays 0 until setPelTimeDifference has been called.
     */
    public long getPelTimeDifference(){
        return mDiffInTime;
    }

    public long getPelTimeDifferenceLocal()
    {
        return mDiffInTimeLocal;
    }

    /**
     * Stores the difference between the current system time and the given times in milliseconds
     * @param timestamp
     * @param timestampLocal
     */
    public void setPelTimeDifference(long timestamp, long timestampLocal)
    {
        long now = System.currentTimeMillis();
        // For example, now 10000 and timestamp 9500 give 500; a positive offset means the given
        // time is behind the system clock.
        mDiffInTime = now - timestamp;
        mDiffInTimeLocal = now - timestampLocal;
    }


}
