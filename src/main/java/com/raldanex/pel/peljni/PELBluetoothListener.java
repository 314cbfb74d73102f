/*
 * Byte transport over a Bluetooth socket that PELFunctions.setBluetoothListener hands to the
 * instrument layer.
 */
package com.raldanex.pel.peljni;

public interface PELBluetoothListener {
    byte[] readBytes();
    void writeBytes(final byte[] data);
    boolean closeBTSocket();
    boolean isBTSocketOpen();
}
