package com.raldanex.pel.devices;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * A method of communicating with an instrument. A communicator can {@link #connectTo} a particular device, at which
 * point {@link #configure} will be made available.
 * 
 * @param <T>
 *            the type of Address supported
 */
public interface Communicator<T extends Address> {

    /**
     * Mutable result holder for the lock query. Both flags default to false until the native call
     * fills them.
     */
    class IsPELLockedReturn {
        public boolean bLocked = false;
        public boolean bIsLockedDueToUSBCommunicationOnly = false;
    }

    /**
     * Connect to a particular network address.
     * 
     * @param address a representation of a network address. This address cannot be null.
     * @return a Device which can be used for future communicator connections
     */
    Device<T> connectTo(T address) throws IOException;

    /**
     * Reconnect to a particular device.
     * 
     * @param address a Device already known about
     * @return a Device which can be used for future communicator connections
     */
    Device<T> connectTo(Device<T> address) throws IOException;

    /**
     * Disconnect from the host and release all inner state. After calling this method only {@link #connectTo} may be
     * called; the behaviour of all other operations is undefined.
     * 
     * @throws IOException
     */
    void disconnect() throws IOException;

    /**
     * @return a Configurator that communicates with the instrument connected to via this communicator
     * @throws TimeoutException if the acquisition takes too long
     */
    Configurator configure() throws TimeoutException, IOException;

    /**
     * Monitor realtime values from the instrument connected to via this communicator. This method will notify the given
     * listener as they are received.
     * 
     * @param listener a RealtimeListener that will receive updates until the task is cancelled, or an exception is
     *            thrown
     * @return a Future that will complete after the activity cancels or throws an exception
     */
    Future<?> watch(RealtimeListener listener);

    /**
     * Sets the time on the instrument.
     * 
     * @param currentDate date to set on the instrument
     * @param currentTime time to set on the instrument
     * @param isDaylightSavingTime if the instrument has daylight saving time activated
     * @throws IOException any error in the communication with the instrument
     */
    void setPELTime(Date currentDate, Date currentTime, Boolean isDaylightSavingTime) throws IOException;

    /**
     * @return true if the instrument is in recording
     * @throws IOException any error in the communication with the instrument
     */
    boolean isPelRecording() throws IOException;

    /**
     * @return Whether the PEL Config is Locked or not
     * @throws IOException any error in the communication with the instrument
     */
    IsPELLockedReturn isPELConfigLocked() throws IOException;

    /**
     * Sets the current PEL Config to locked mode
     * 
     * @return true if it gets the lock, false otherwise
     * @throws IOException any error in the communication with the instrument
     */
    boolean setPELConfigLock() throws IOException;

    /**
     * @return Whether the instrument has a network password
     */
    boolean hasPassword() throws IOException;

    /**
     * True only when the instrument's network password equals the given string exactly. Unlike
     * hasPassword, this compares the password rather than testing whether one exists.
     */
    boolean checkPassword(String password) throws IOException;

    /**
     * Model name as reported by the instrument. Unlike the calls above, this one declares no
     * IOException, and neither do the next two.
     */
    String getInstrumentModel();

    /**
     * True when the instrument reports a model at or beyond 105, as decided on the native side.
     */
    boolean isInstrumentModel105OrLater();

    /**
     * Reports whether the instrument itself says it is on Wi-Fi, which is independent of how this
     * communicator is connected.
     */
    boolean isInstrumentConnectedToWifi();

    /**
     * An estimate of the capacity in hours of storing recorded data on SDCards.
     * 
     * @return hours of recording available
     */
    public int getEstimatedRecordingDurationInHours(int demandPeriod, boolean recordOneSecondTrends,
            boolean includeOneSecondHarmonics, boolean includeTwoHundredMillisecondTrends, boolean recordAggregatedHarmonics);
}
