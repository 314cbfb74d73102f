/*
 * Connects recording-failure causes to user-facing text: a failed recording is thrown as this
 * checked exception carrying one Reason value, and the static getReasonString turns that Reason
 * into a localized string resource via the caller's Context. The Reason is fixed at construction
 * and read back unchanged, so the message lookup depends only on the enum constant.
 */
package com.raldanex.pel.devices;

import android.content.Context;

import com.raldanex.pel.R;

/**
 * Encapsulates the details of a failed recording session.
 */
public class RecordingFailedException extends Exception {

    private static final long serialVersionUID = -7063021314482165208L;

    /**
     * Set once in the constructor and never checked for null; a null here makes the first equals
     * call in getReasonString throw NullPointerException.
     */
    private final Reason reason;

    public RecordingFailedException(Reason reason) {
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    /**
     * Tests the reason against each constant in turn and returns the string resource of the first
     * match, falling back to an empty string when nothing matches. Most REJECT_MSG_n constants map
     * to writing_error_n; REJECTED_DEFAULT_RATIOS and REJECT_MSG_12 both yield writing_error_12,
     * and the four early-recording constants use recording_error_100, _2, _3 and _4. For example,
     * Reason.NO_SPACE passes the first four tests as false and returns recording_error_4.
     */
    public static String getReasonString(Context context, RecordingFailedException e){
    	return (e.getReason().equals(RecordingFailedException.Reason.REJECTED_DEFAULT_RATIOS)) ? context.getString(R.string.writing_error_12)
    		: (e.getReason().equals(RecordingFailedException.Reason.TOO_SHORT)) ? context.getString(R.string.recording_error_100)
    		: (e.getReason().equals(RecordingFailedException.Reason.TIME_MISMATCH)) ? context.getString(R.string.recording_error_2)
            : (e.getReason().equals(RecordingFailedException.Reason.TOO_LONG)) ? context.getString(R.string.recording_error_3)
            : (e.getReason().equals(RecordingFailedException.Reason.NO_SPACE)) ? context.getString(R.string.recording_error_4)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECTED_DEFAULT_RATIOS)) ? context.getString(R.string.writing_error_12)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_8)) ? context.getString(R.string.writing_error_8)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_9)) ? context.getString(R.string.writing_error_9)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_10)) ? context.getString(R.string.writing_error_10)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_11)) ? context.getString(R.string.writing_error_11)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_12)) ? context.getString(R.string.writing_error_12)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_13)) ? context.getString(R.string.writing_error_13)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_15)) ? context.getString(R.string.writing_error_15)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_17)) ? context.getString(R.string.writing_error_17)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_22)) ? context.getString(R.string.writing_error_22)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_23)) ? context.getString(R.string.writing_error_23)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_24)) ? context.getString(R.string.writing_error_24)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_25)) ? context.getString(R.string.writing_error_25)
            : (e.getReason().equals(RecordingFailedException.Reason.REJECT_MSG_26)) ? context.getString(R.string.writing_error_26) : "";
    }
    /**
     * Enumerates the possible causes of a failed recording.
     */
    public static enum Reason {
        /**
         * The only constant with no branch in getReasonString, so it produces an empty message
         * there.
         */
        IO_EXCEPTION,
        TOO_SHORT, 
        TIME_MISMATCH, 
        TOO_LONG,
        NO_SPACE,
        REJECTED_DEFAULT_RATIOS,
        REJECT_MSG_8,
        REJECT_MSG_9,
        REJECT_MSG_10,
        REJECT_MSG_11,
        REJECT_MSG_12,
        REJECT_MSG_13,
        REJECT_MSG_15,
        REJECT_MSG_17,
        REJECT_MSG_22,
        REJECT_MSG_23,
        REJECT_MSG_24,
        REJECT_MSG_25,
        REJECT_MSG_26;
        
    }

    
}
