package com.raldanex.pel.devices;

import com.raldanex.pel.peljni.PELConfigInstrument;

import java.io.IOException;

/**
 * Reflective and prescriptive configuration of an instrument. A Configurator is acquired for use from a {@link Communicator} instance.
 */
public interface Configurator {
    /**
     * Finish using this configurator and release any underlying resources. After the configurator is closed this object may no longer be used.
     */
    void close();

    /**
     * Read the current configuration from the instrument.
     */
    PELConfigInstrument readConfiguration() throws IOException;

    /**
     * Write the given configuration to the instrument.
     */
    int writeConfiguration(PELConfigInstrument config) throws IOException;

    /**
     * Get the status of the devices storage (SD Card).
     */
    StorageStatus getStorageStatus() throws IOException;

    /**
     * If the instrument is in the correct state, format its currently attached storage.
     * 
     * @throws FormatStorageException if the storage is not in a legal state for formatting
     */
    PELConfigInstrument formatStorage() throws IOException, FormatStorageException;

    /**
     * Ask the instrument to begin a recording based on the given settings.
     * 
     * @throws RecordingFailedException if the instrument refuses to begin recording for some reason
     */
    void scheduleRecording(PELConfigInstrument config) throws RecordingFailedException;

    /**
     * Ask the instrument to end its current recording.
     * 
     * @return the configuration returned by the instrument
     */
    PELConfigInstrument cancelRecording() throws IOException;

}
