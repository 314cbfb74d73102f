package com.raldanex.peljni;

/**
 * Implemented by the app so the native side can talk to the instrument over the app's own
 * Bluetooth link.
 */
public interface PELBluetoothListener {

	//These methods are implemented by the developer to facilitate connecting to the
	//instrument via Bluetooth.
	
	abstract boolean isBTSocketOpen();
	
	abstract boolean closeBTSocket();
	
	/**
	 * Sends data over Bluetooth and returns the bytes the implementation hands back.
	 */
	public byte[] writeBytes(byte[] data);
}
