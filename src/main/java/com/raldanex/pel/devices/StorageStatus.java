/*
 * Maps the integer storage status codes reported for a device to named statuses, and marks which
 * statuses permit formatting.
 */
package com.raldanex.pel.devices;

import java.util.EnumSet;
import java.util.Set;

/**
 * Enumerates the possible storage statuses, keyed by status code, and the statuses for which
 * formatting is allowed.
 */
public enum StorageStatus {

    UNDEFINED(0), IDENTIFYING(1), NOT_PRESENT(2), WRITE_PROTECTED(3), ERROR_READING(4), FULL(5),
    ONE_WEEK(6), TWO_WEEKS(7), THREE_WEEKS(8), FOUR_WEEKS(9), MANY_WEEKS(10), CRC_ERROR(11),
    TOO_MANY_SECTORS(12);

    /**
     * Only the full and weeks-remaining statuses are included; any error, missing or
     * write-protected state is excluded.
     */
    public static final Set<StorageStatus> LEGAL_FOR_FORMATTING = EnumSet.of(
    		FULL, ONE_WEEK, TWO_WEEKS, THREE_WEEKS, FOUR_WEEKS, MANY_WEEKS);

    private final int code;

    private StorageStatus(int code) {
        this.code = code;
    }

    /**
     * Linear search over the constants; codes 0 to 12 each match exactly one, e.g. 7 gives
     * TWO_WEEKS, while 13 or -1 throws IllegalArgumentException.
     */
    public static StorageStatus fromCode(int code) {
        for (StorageStatus status : values()) {
            if (status.code == code)
                return status;
        }
        throw new IllegalArgumentException("Unknown status code " + code);
    }
}
