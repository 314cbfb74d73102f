/*
 * Classifies a screen by the size bucket in Configuration.screenLayout.
 */
package com.raldanex.pel.realtime;

import android.content.res.Configuration;

public class ScreenConfig {

    public static boolean isLargeScreen(Configuration configuration){
        // Determine screen size
        if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        } else if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return true;
        }

        return false;
    }

    public static boolean isSmallScreen(Configuration configuration) {
        if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return true;
        }
        return false;
    }
}
