package com.raldanex.pel;

/**
 * Static Result codes for the application.
 */
public final class ResultCodes {

    /**
     * This equals Activity.RESULT_FIRST_USER, the first value that is not RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int GO_TO_REALTIME = 1;

    private ResultCodes() {

    }
}
