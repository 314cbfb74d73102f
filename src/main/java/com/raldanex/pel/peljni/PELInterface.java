/*
 * Declares the instrument operations that PELFunctions builds on. Nearly every method takes a long
 * handle: init methods return it, and later calls pass it back in. Result objects such as
 * PELConfigInstrument and PELRealtimeValues are passed in to be filled rather than returned.
 */
package com.raldanex.pel.peljni;

public interface PELInterface {

    /**
     * The IP address is given as raw bytes.
     */
    abstract PELDevice[] ScanAddress(byte[] ipIn, int port);
    abstract void CancelScanAddress();

    abstract long initConfigInstSheetPointer();
    abstract long initRealtimeView();
    abstract long initConfigInstSheet();
    abstract long initPELRealtimeViewPointer();

    /**
     * The returned handle is what the connection, status and configuration methods take as
     * instInstPtr.
     */
    abstract long initConnectedInstrument();
    /**
     * PELFunctions passes true only for IRD connections; the int result becomes the connect status
     * it returns.
     */
    abstract int configureConnectedInstrument(final long instInstPtr, boolean irdConnection);
    abstract long initInstConnectedPointer();
    abstract int getInstConnStatus(long instInstPtr);
    abstract int getInstrumentConnectionStatus(long instInstPtr);
    abstract int getInstIP(long instInstPtr);
    abstract boolean getInstModelIs105OrLater(long instInstPtr);

    abstract int getInstrumentBaudRate(long instInstPtr);
    abstract String GetInstNameString(long instInstPtr);
    abstract String getInstrumentName(long instInstPtr);
    abstract String GetInstSerialString(long instInstPtr);
    abstract String getSerialNumber(long instInstPtr);
    abstract String GetInstModelString(long instInstPtr);
    abstract String getModelName(long instInstPtr);
    abstract boolean getModelIs105OrLater(long instInstPtr);

    abstract void cinstClosePort(long instInstPtr);

    abstract boolean cinstConnectIRD(long instInstPtr, byte[] ipIN, String serial, String password);
    abstract boolean getInstIsConnectedToWifi(long instInstPtr);
    abstract boolean getIsConnectedToWifi(long instInstPtr);

    abstract boolean cinstOpenPort(long instInstPtr, byte[] ipIN, int port, int protocol);

    abstract boolean cinstOpenBT(long instInstPtr);

    abstract int getBaud(long instInstPtr);

    // IP functions
    abstract boolean connectSocket(int ip, int networkPort, int ipProtocol);
    abstract void writeBytes(byte[] dataIN, int nbytes, int connectionType, long instInstPtr);
    abstract void writeBytesScanning(byte[] dataIN, int nbytes, int connectionType, long instInstPtr, int currentPort);
    abstract boolean getNewDatagram();
    abstract void reReadBytes(int connectionType, long instInstPtr);
    abstract void reReadBytesScanning(int currentPort, int connectionType, long instInstPtr);
    abstract boolean closeSocket();

    /**
     * Fills the passed options object using the configuration-sheet handle.
     */
    abstract void readConfig(long instInstPtr, long cInstSheetPtr, PELConfigInstrument options);

    /**
     * Writes live readings into the passed values object.
     */
    abstract void startRealTime(long instInstPtr, long cRealtimeViewPtr, PELRealtimeValues values);

    abstract void cancelRealtime(long instInstPtr);

    /**
     * PELFunctions reads 0 as unlocked, 1 as locked, 2 as locked for USB-only communication, and
     * any other code as locked.
     */
    abstract int CheckConfigLock(long instInstPtr, long cInstSheetPtr);

    abstract boolean SetConfigLock(long instInstPtr,long cInstSheetPtr);

    /**
     * mode is 0 for a plain write, 1 to record immediately and 2 to schedule a recording.
     */
    abstract int writeConfig(long instInstPtr, long cInstSheetPtr, PELConfigInstrument options, int mode);

    abstract boolean CheckPassword(long instInstPtr);

    abstract String GetNetworkPassword(long instInstPtr);

    abstract void stopRecording(long instInstPtr, long cInstSheetPtr);

    abstract int getRecordingStatus(long instInstPtr);

    abstract int getDistributionSystem(long instInstPtr);

    /**
     * Both times are whole seconds since the epoch.
     */
    abstract void setTime(long instInstPtr, long dateSeconds, long timeSeconds, boolean isDaylightSavingTime);

    abstract void formatMemory(long instInstPtr);

    abstract int getMemoryStatus(long instInstPtr);

    /**
     * The trend and harmonic flags are ints; PELFunctions passes 0 for enabled and 1 for disabled,
     * and treats a positive result as an error code.
     */
    abstract int validateRecordingTimes(long instInstPtr, long startSeconds, long endSeconds, int demandPeriod, int trendRecording, int harmonicRecording);

    abstract int getEstimatedRecordingHours(long instInstPtr, int demandPeriod, boolean recordOneSecondTrends, boolean includeOneSecondHarmonics, boolean includeTwoHundredMillisecondTrends, boolean recordAggregatedHarmonics);

    /**
     * Registers the Bluetooth transport that openConInstBT and the other Bluetooth calls use.
     */
    abstract void setBTListener(final PELBluetoothListener listener);
    abstract boolean isBTSocketConnected();
    abstract boolean openConInstPort(long instInstPtr, byte[] ipIN, int port, int protocol);
    abstract void closeConInstPort(long instInstPtr);
    abstract boolean startIRDConn(long instInstPtr, final byte[] ipIN, final String serial, final String password);
    abstract boolean openConInstBT(long instInstPtr);
    abstract int configInst(long instInstPtr,boolean displayErrorMessage);
    abstract boolean closeBTSocket();
}
