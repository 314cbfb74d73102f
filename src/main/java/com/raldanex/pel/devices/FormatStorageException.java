/*
 * Checked exception carrying the storage status that prevented a format, so callers can report why
 * it was refused.
 */
package com.raldanex.pel.devices;

public class FormatStorageException extends Exception {

    private static final long serialVersionUID = 1679820673360807596L;
    /**
     * The status read just before formatting was refused.
     */
    private final StorageStatus status;

    public FormatStorageException(StorageStatus status) {
        this.status = status;
    }

    public StorageStatus getStorageStatus() {
        return this.status;
    }
}
