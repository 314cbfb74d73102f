/*
 * Static checks on the platform services: Bluetooth counts when the default adapter exists and is
 * on, while Wi-Fi and mobile count only when the ConnectivityManager reports that network type as
 * connected.
 */
package com.raldanex.pel.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells which of the phone's radios can reach an instrument.
 */
public final class ConnectivityHelper {

    private ConnectivityHelper() {
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, which reads as off.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Connected to a Wi-Fi network, not merely with the radio on.
     */
    public static boolean isWirelessEnabled(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileEnabled(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(type);
        // A network type the device does not support yields null info and therefore false.
        return info != null && info.isConnected();
    }
}
