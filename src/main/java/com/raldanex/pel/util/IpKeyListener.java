package com.raldanex.pel.util;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Lets an IP address field take only digits and dots.
 */
public class IpKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED = "0123456789.".toCharArray();

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
