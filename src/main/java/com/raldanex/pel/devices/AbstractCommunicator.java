/*
 * Implements every Communicator operation except connectTo and disconnect by forwarding it to a
 * PELFunctions native helper, which leaves only connecting to the subclass for each media. Each
 * native call runs inside synchronized (PELFunctions.class). That lock is on the class, not the
 * helper instance, so these calls are serialized with every other block here that locks the class,
 * whichever PELFunctions object it uses. configure hands out a NativeConfigurator bound to the
 * same helper. watch polls realtime values on a schedule and turns native phasors and frame values
 * into the listener's types.
 */
package com.raldanex.pel.devices;

import android.content.Context;

import com.raldanex.pel.peljni.PELFunctions;
import com.raldanex.pel.peljni.PELPhasor;
import com.raldanex.pel.peljni.PELRealtimeValues;
import com.raldanex.pel.util.Schedulers;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * A generic common codebase for the different types of communicators, as it handles the entire workflow except
 * connections, which is specific to each type of communication media.
 * </p>
 * 
 * @param <T>
 *            the type of Address supported
 */
public abstract class AbstractCommunicator<T extends Address> implements Communicator<T> {

    /**
     * Shared with the NativeConfigurator returned by configure, so both talk to the device through
     * one helper.
     */
    protected final PELFunctions nativeHelper;
    protected final Context context;

    /**
     * Protected, so only subclasses construct it; the caller decides which helper instance is
     * shared.
     */
    protected AbstractCommunicator(final PELFunctions nativeHelper, Context context) {
        this.nativeHelper = nativeHelper;
        this.context = context;
    }

    @Override
    public Configurator configure() throws TimeoutException, IOException {
        // Creating the configurator does no device I/O; each of its methods takes the same class
        // lock again for its own native call.
        synchronized (PELFunctions.class) {
            return NativeConfigurator.tryConfigure(nativeHelper);
        }
    }

    @Override
    public IsPELLockedReturn isPELConfigLocked() throws IOException {
        synchronized (PELFunctions.class) {
            return NativeConfigurator.isPELConfigLocked(nativeHelper);
        }
    }

    @Override
    public boolean setPELConfigLock() throws IOException {
        synchronized (PELFunctions.class) {
            return NativeConfigurator.setPELConfigLock(nativeHelper);
        }
    }

    @Override
    public boolean hasPassword() throws IOException {
        synchronized (PELFunctions.class) {
            return this.nativeHelper.checkPELNetworkPassword();
        }
    }

    @Override
    public boolean checkPassword(String password) throws IOException {
        synchronized (PELFunctions.class) {
            // Fetches the device password on every call and compares it exactly with
            // String.equals, so case and whitespace must match.
            return this.nativeHelper.getPELNetworkPassword().equals(password);
        }
    }

    @Override
    public boolean isPelRecording() throws IOException {
        synchronized (PELFunctions.class) {
            int recordingStatus = nativeHelper.getPELRecordingStatus();
            // Statuses 0 and 2 read as not recording, and any other value, including unexpected
            // ones, counts as recording: 1 gives true, 2 gives false.
            return !(recordingStatus == 0 || recordingStatus == 2);
        }
    }

    @Override
    public Future<?> watch(final RealtimeListener listener) {
        // Runs immediately, then one second after each run finishes. Each call starts its own
        // single-thread executor, which ends with the polling. The listener is called on that
        // thread, not the caller's.
        return Schedulers.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    final PELRealtimeValues realtimeValues;
                    final List<PELPhasor> phasorsToDraw;
                    final int distributionSystem;

                    // Read all native values together under the shared native lock.
                    synchronized (PELFunctions.class) {
                        realtimeValues = nativeHelper.getRealtimeValues();
                        phasorsToDraw = nativeHelper.getPhasorsToDraw();
                        distributionSystem = nativeHelper.getPELDistributionSystem();
                    }

                    // A HashSet keeps no order, and phasors equal under Phasor.equals collapse
                    // into one entry.
                    Set<Phasor> phasors = new HashSet<Phasor>();
                    for (PELPhasor phasor : phasorsToDraw) {

                        Phasor newPhasor = new Phasor(phasor.getStrLabelName(), phasor.getStrLabelAngle(),
                                phasor.getnAngle(), phasor.getfMagPercentage(), phasor.getfTheta(),
                                Phasor.PenType.from(phasor.getnPenType()), Phasor.PenWidth.from(phasor.getnPenWidth()));

                        phasors.add(newPhasor);
                    }

                    // DistributionSystem.from throws IllegalArgumentException for an unknown code,
                    // and this block catches only IOException. On each tick the frame is delivered
                    // before the phasors.
                    FrameValues frame = FrameValues.from(DistributionSystem.from(distributionSystem), realtimeValues);
                    listener.onFrameUpdate(frame);
                    listener.onPhasorUpdate(phasors);

                } catch (IOException e) {
                    // Runnable.run cannot throw the checked IOException, so it is wrapped. Per the
                    // watch contract, an exception ends polling and completes the returned Future.
                    throw new RuntimeException("Error communicating with device", e);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public void setPELTime(Date currentDate, Date currentTime, Boolean isDaylightSavingTime) throws IOException {
        synchronized (PELFunctions.class) {
            nativeHelper.setPELTime(currentDate, currentTime, isDaylightSavingTime);
        }
    }

    @Override
    public String getInstrumentModel() {
        synchronized (PELFunctions.class) {
            // Unlike the methods above, these queries declare no IOException, though they still
            // wait on the shared lock.
            return this.nativeHelper.getPELModelName();
        }
    }

    @Override
    public boolean isInstrumentModel105OrLater() {
        synchronized (PELFunctions.class) {
            return this.nativeHelper.getPELModelIs105OrLater();
        }
    }

    @Override
    public boolean isInstrumentConnectedToWifi() {
        synchronized (PELFunctions.class) {
            return this.nativeHelper.getPELIsConnectedToWifi();
        }
    }

    @Override
    public int getEstimatedRecordingDurationInHours(int demandPeriod, boolean recordOneSecondTrends,
            boolean includeOneSecondHarmonics, boolean includeTwoHundredMillisecondTrends, boolean recordAggregatedHarmonics) {
        synchronized (PELFunctions.class) {
            // The five recording options pass straight through; the estimate is computed natively.
            return this.nativeHelper.getEstimatedRecordingDurationInHours(demandPeriod, recordOneSecondTrends,
                    includeOneSecondHarmonics, includeTwoHundredMillisecondTrends, recordAggregatedHarmonics);
        }
    }
}
