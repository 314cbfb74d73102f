/*
 * Carries out configuration, storage and recording commands through the native helper. The static
 * methods serve AbstractCommunicator without needing an instance, and tryConfigure only wraps the
 * helper. Each instance method locks PELFunctions.class for its native call, matching the
 * communicator's lock. scheduleRecording turns native result codes into RecordingFailedException
 * reasons. formatStorage checks the storage status first and formats only from an allowed state.
 */
package com.raldanex.pel.devices;

import android.util.Log;

import com.raldanex.pel.peljni.PELConfigInstrument;
import com.raldanex.pel.peljni.PELFunctions;

import java.io.IOException;

/**
 * A Native implementation of {@link Configurator}.
 */
public class NativeConfigurator implements Configurator {

    /**
     * The same helper the communicator that created this configurator uses.
     */
    final private PELFunctions nativeHelper;

    /**
     * Does no I/O and never fails; the name aside, nothing here tries the device.
     */
    public static NativeConfigurator tryConfigure(final PELFunctions nativeHelper) {
        return new NativeConfigurator(nativeHelper);
    }

    /**
     * Called by AbstractCommunicator, which already holds the class lock.
     */
    public static Communicator.IsPELLockedReturn isPELConfigLocked(final PELFunctions nativeHelper) throws IOException {
        return nativeHelper.isPELConfigLocked();
    }

    public static boolean setPELConfigLock(final PELFunctions nativeHelper) throws IOException {
        // A false result is logged and then returned; it is not turned into an exception.
        final boolean lockAcquired = nativeHelper.setPELConfigLock();

        if (!lockAcquired) {
            Log.e(NativeConfigurator.class.getName(), "Could not lock the PEL device");
        }

        return lockAcquired;
    }

    private NativeConfigurator(PELFunctions nativeHelper) {
        this.nativeHelper = nativeHelper;
    }

    /**
     * Holds no resources of its own, so closing leaves the shared helper untouched.
     */
    @Override
    public void close() {
        // Nothing need be done to close a native configurator.
    }

    @Override
    public PELConfigInstrument readConfiguration() throws IOException {
        synchronized (PELFunctions.class) {
            return nativeHelper.readConfiguration();
        }
    }

    @Override
    public int writeConfiguration(PELConfigInstrument config) throws IOException {
        synchronized (PELFunctions.class) {
            return nativeHelper.writeConfiguration(config);
        }
    }

    @Override
    public StorageStatus getStorageStatus() throws IOException {
        // An IOException from the native call is rethrown with the same message as the other
        // communication failures.
        try {
            synchronized (PELFunctions.class) {
                int sdcardStatus = this.nativeHelper.getPELSDCardStatus();
                return StorageStatus.fromCode(sdcardStatus);
            }
        } catch (IOException e) {
            throw new IOException("Error communicating with device", e);
        }
    }

    @Override
    public PELConfigInstrument formatStorage() throws IOException, FormatStorageException {
        synchronized (PELFunctions.class) {
            // Java monitors are reentrant, so the lock taken again inside getStorageStatus does
            // not block. Holding one lock across the check and the format keeps other locked calls
            // from running between them.
            StorageStatus status = getStorageStatus();

            // For example, a status outside LEGAL_FOR_FORMATTING throws before any format command
            // is sent, and the exception carries that status.
            if (!StorageStatus.LEGAL_FOR_FORMATTING.contains(status)) {
                throw new FormatStorageException(status);
            }

            return nativeHelper.formatPELSDCard();
        }
    }

    @Override
    public void scheduleRecording(PELConfigInstrument config) throws RecordingFailedException {
        synchronized (PELFunctions.class) {
            // Check the error codes; 200 means the recording was scheduled.
            int errorCode;

            try {
                errorCode = nativeHelper.schedulePELRecording(config);
            } catch (IOException e) {
                // The original IOException is not attached as the cause; only the IO_EXCEPTION
                // reason is kept.
                throw new RecordingFailedException(RecordingFailedException.Reason.IO_EXCEPTION);
            }

            // Code 200 passes every test and returns normally. Code 3 throws TOO_LONG, and code 7
            // falls to the switch and throws REJECTED_DEFAULT_RATIOS.
            if (errorCode == 2) {
                throw new RecordingFailedException(RecordingFailedException.Reason.TIME_MISMATCH);
            } else if (errorCode == 3) {
                throw new RecordingFailedException(RecordingFailedException.Reason.TOO_LONG);
            } else if (errorCode == 4) {
                throw new RecordingFailedException(RecordingFailedException.Reason.NO_SPACE);
            } else if (errorCode == 15) {
                throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_15);
            } else if (errorCode == 17) {
                throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_17);
            } else if (errorCode != 200) {
                switch (errorCode) {
                    case 7:
                        throw new RecordingFailedException(RecordingFailedException.Reason.REJECTED_DEFAULT_RATIOS);
                    case 8:
                        throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_8);
                    case 9:
                        throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_9);
                    case 10:
                        throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_10);
                    case 11:
                        throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_11);
                    case 12:
                        throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_12);
                    case 13:
                        throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_13);
                    default:
                        // Codes outside 7 to 13 reach this second switch, so 22 to 26 get their
                        // own reasons.
                        switch (errorCode) {
                            case 22:
                                throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_22);
                            case 23:
                                throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_23);
                            case 24:
                                throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_24);
                            case 25:
                                throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_25);
                            case 26:
                                throw new RecordingFailedException(RecordingFailedException.Reason.REJECT_MSG_26);
                            default:
                                // Any unlisted code, such as 5 or 14, throws the unchecked
                                // IllegalStateException rather than RecordingFailedException, so a
                                // caller catching only the declared type will not catch it.
                                throw new IllegalStateException("Unknown error code " + errorCode);
                        }
                }
            }
        }
    }

    @Override
    public PELConfigInstrument cancelRecording() throws IOException {
        synchronized (PELFunctions.class) {
            // Returns the configuration the helper reports after stopping.
            return nativeHelper.stopPELRecording();
        }
    }
}
