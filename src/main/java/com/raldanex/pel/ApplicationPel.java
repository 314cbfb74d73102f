/*
 * Holds application-wide state: a static Context set in onCreate, a first-run flag that launched()
 * clears, and a static logging flag switched on at startup. getUniqueID builds a device identifier
 * from the MediaDrm device-unique-id property, Base64-encoded with slashes removed. It returns
 * null below JELLY_BEAN_MR2 or on any failure.
 */
package com.raldanex.pel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.util.Base64;

import java.util.UUID;

public class ApplicationPel extends Application {



    /**
     * Static so getContext works without an instance; it stays null until onCreate has run.
     */
    private static Context mContext;


    /**
     * Kept only in memory, so each new process starts with it true until launched() is called.
     */
    private boolean firstRun = true;
    public static boolean IsMotorAlgorithmLoggable=false;

     public void onCreate() {
        super.onCreate();

        mContext=this;

    // Set on every startup, so the false initial value only holds before onCreate.
    IsMotorAlgorithmLoggable=true;
     BluetoothAdapter.getDefaultAdapter();


    }


    public boolean isFirstRun() {
        return firstRun;
    }
    public void launched() {
        firstRun = false;
    }

    public static Context getContext(){
        return mContext;
    }


    /**
     * Return pseudo unique ID
     * @return ID
     */
    @SuppressLint("HardwareIds")
    public static String getUniqueID() {
        final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

        String widevineId;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Widevine is not supported
            return null;
        }

        MediaDrm wvDrm = null;

        try {

            wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] widevineIdBytes = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            // NO_WRAP keeps the Base64 text on one line; with '/' removed afterwards, the result
            // can only contain letters, digits, '+' and '='.
            widevineId = Base64.encodeToString(widevineIdBytes, Base64.NO_WRAP);

            // remove slash
            return widevineId.replaceAll("/","");
        } catch (Exception e) {
            // Any failure, such as an unsupported scheme or an unreadable property, falls through
            // to the final return null.
            e.printStackTrace();
        } finally {
            if (wvDrm != null) {
                // The finally block runs even after the return inside try, so the MediaDrm is
                // freed on success too; close() is used from API 28 (P), release() before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wvDrm.close();
                } else {

                    wvDrm.release();
                }
            }
        }

        return null;
    }

}
