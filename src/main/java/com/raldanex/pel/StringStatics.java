package com.raldanex.pel;

/**
 * Holds shared string constants. The private constructor prevents instances.
 */
public class StringStatics {

    public static final String BLANK = "";

    //Class should contain only static constants
    private StringStatics() {

    }
}
