/*
 * Drives one connected instrument through the handle-based operations inherited from PELWrapper. A
 * connect method (IP, IRD or Bluetooth) must run first, because it creates the instrument handle
 * cInstPtr that every other call passes on. Configuration calls also need a configuration-sheet
 * handle, which is created lazily on the first lock or read call and then reused. The static
 * options and values objects are filled in place by the native layer and returned to callers, so
 * callers share those objects rather than receiving copies.
 */
package com.raldanex.pel.peljni;

import android.util.Log;

import com.raldanex.pel.devices.Communicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PELFunctions extends PELWrapper {

    /**
     * Static, yet each constructor call replaces them, so creating another PELFunctions swaps the
     * objects that earlier returns still point at.
     */
    private static PELConfigInstrument options;
    private static PELRealtimeValues values;
    /**
     * Stays 0 until a connect method runs.
     */
    private long cInstPtr = 0;
    private long cConfigInstSheetPtr = 0;
    private long cRealtimeViewPtr = 0;
    /**
     * True until a configuration-sheet handle exists; cleared by firstRead and by
     * firstReadNoReadConfig.
     */
    private boolean firstRead = true;

    public PELFunctions () {
        options = new PELConfigInstrument();
        values = new PELRealtimeValues();
    }
    // region connection
    public int connectToIP(final String IP, int port, int protocol){
        // Status stays 0 when the port cannot be opened; otherwise it is whatever
        // configureConnectedInstrument returns.
        int status = 0;

        // Each connect attempt creates a fresh instrument handle, replacing any earlier one held
        // here.
        cInstPtr = initConnectedInstrument();

        boolean connSuccess =  openConInstPort(cInstPtr, getBytesFromStringIP(IP), port, protocol);
        if (connSuccess){
            status = configureConnectedInstrument(cInstPtr, false);
       }
        Log.d("PELJNI_Java", "connectToIP | Status: "+status );
        return status;
    }

    public int connectViaIRD(final String IP, final String serial, final String password) {
        int ret = 0;

        cInstPtr = initConnectedInstrument();

        boolean irdSuccess = startIRDConn(cInstPtr, getBytesFromStringIP(IP), serial, password);
        if (irdSuccess){
            // true marks the configuration as an IRD connection, unlike the direct IP and
            // Bluetooth paths.
            ret = configureConnectedInstrument(cInstPtr, true);
        }

        Log.d("PELJNI_Java", "connectViaIRD | Status: "+ret);
        return ret;
    }

    public boolean disconnectWiFiPEL() {

        // close connection to PEL instance
        closeConInstPort(cInstPtr);

        return closeSocket();
    }

    public void setBluetoothListener(final PELBluetoothListener listener) {
        // Must be set before configureViaBluetooth so the instrument layer has a transport to
        // open.
        setBTListener(listener);
    }

    public int configureViaBluetooth() {
        int ret = 0;

        cInstPtr = initConnectedInstrument();
        if (openConInstBT(cInstPtr)) {
            ret = configureConnectedInstrument(cInstPtr, false);
        }

        return ret;
    }
    // endregion

    // region configuration
    public void cancelPELRealtime(){
        cancelRealtime(cInstPtr);
    }

    public Communicator.IsPELLockedReturn isPELConfigLocked() throws IOException {
        if (firstRead) {
            // Only the sheet handle is created here; the lock check does not need the
            // configuration contents.
            firstReadNoReadConfig();
        }
        Communicator.IsPELLockedReturn lockedReturn = new Communicator.IsPELLockedReturn();

        int lockReturn = CheckConfigLock(cInstPtr, cConfigInstSheetPtr);

        // Code 0 means unlocked, 1 locked, and 2 locked because only USB communication is allowed;
        // any other code is treated as locked.
        switch (lockReturn){
            case 0:
                lockedReturn.bLocked=false;
                lockedReturn.bIsLockedDueToUSBCommunicationOnly=false;
                break;
            case 1:
                lockedReturn.bLocked=true;
                lockedReturn.bIsLockedDueToUSBCommunicationOnly=false;
                break;
            case 2:
                lockedReturn.bLocked=true;
                lockedReturn.bIsLockedDueToUSBCommunicationOnly=true;  // locked due to USB communication only
                break;
            default:
                lockedReturn.bLocked=true;
                lockedReturn.bIsLockedDueToUSBCommunicationOnly=false;
                break;
        }
        return lockedReturn;
    }

    public boolean setPELConfigLock() throws IOException {
        if (firstRead) {
            // Full first read, so options is populated before the lock is applied.
            firstRead();
        }
        return SetConfigLock(cInstPtr, cConfigInstSheetPtr);
    }

    private void firstRead() throws IOException {
        cConfigInstSheetPtr = initConfigInstSheetPointer();
        readConfig(cInstPtr, cConfigInstSheetPtr, options);
        firstRead = false;
    }

    private void firstReadNoReadConfig() throws IOException {
        cConfigInstSheetPtr = initConfigInstSheetPointer();
        firstRead = false;
    }

    public PELRealtimeValues getRealtimeValues() throws IOException {
        // A new realtime-view handle is created on every call, and values is refilled in place.
        cRealtimeViewPtr = initPELRealtimeViewPointer();
        startRealTime(cInstPtr, cRealtimeViewPtr, values);
        return values;
    }

    public ArrayList<PELPhasor> getPhasorsToDraw(){
        // Drains the shared phasor list, so a second call returns nothing until the native layer
        // adds a new batch.
        ArrayList<PELPhasor> pList = PELPhasor.getPhasors();
        if ( pList == null ) {
            return new ArrayList<PELPhasor>();
        } else {
            return pList;
        }
    }
    // endregion

    // region security/password
    public boolean checkPELNetworkPassword() throws IOException {
        return CheckPassword(cInstPtr);
    }

    public String getPELNetworkPassword() throws IOException {
        return GetNetworkPassword(cInstPtr);
    }
    // endregion

    // region status
    public int getPELRecordingStatus() throws IOException {
        return getRecordingStatus(cInstPtr);
    }

    public int getPELDistributionSystem() throws IOException {
        return getDistributionSystem(cInstPtr);
    }
    // endregion

    // region config
    public PELConfigInstrument readConfiguration() throws IOException {
        if (firstRead) {
            firstRead();
        }
        else {
            // Later calls reuse the existing sheet handle and only refresh options.
            readConfig(cInstPtr, cConfigInstSheetPtr, options);
        }
        return options;
    }

    public PELConfigInstrument stopPELRecording() throws IOException {
        // Uses the sheet handle created by the first read. options is re-read afterwards so the
        // caller sees the instrument's state after the stop.
        stopRecording(cInstPtr, cConfigInstSheetPtr);
        readConfig(cInstPtr, cConfigInstSheetPtr, options);
        return options;
    }

    public int writeConfiguration(PELConfigInstrument newOptions) throws IOException {

        // Mode 0 is a plain write, with no recording started.
        return writeConfig(cInstPtr, cConfigInstSheetPtr, newOptions, 0);
    }

    public int schedulePELRecording(PELConfigInstrument newOptions) throws IOException {
        // RecordingStartSeconds is scaled to milliseconds for Date; for example 3600 becomes
        // 3,600,000 ms, and isRecordingDurationValid divides it back to 3600.
        long startTimeSeconds = (newOptions.RecordingStartSeconds*1000L);
        long endTimeSeconds = (newOptions.RecordingEndSeconds*1000L);
        int valid = isRecordingDurationValid(new Date(startTimeSeconds), new Date(endTimeSeconds), newOptions.RecordingDemandPeriod,
                                            newOptions.RecordOneSecondTrends, newOptions.RecordOneSecondHarmonics);
        // A positive result is a validation error code and is returned without writing; 0 or a
        // negative value goes on to write in mode 2 (schedule).
        if (valid>0) {
            Log.d("PELJNI_Java", "PEL isRecordingDurationValid Error Code: "+valid);
            return valid;
        }
        return writeConfig(cInstPtr, cConfigInstSheetPtr, newOptions, 2);
    }

    public int recordNow(PELConfigInstrument newOptions) throws IOException {
        // Mode 1 writes the configuration and starts recording immediately, with no duration
        // check.
        return writeConfig(cInstPtr, cConfigInstSheetPtr, newOptions, 1);
    }

    public void setPELTime(Date currentDate, Date currentTime, Boolean isDaylightSavingTime) throws IOException {
        // Both Dates are truncated to whole seconds since the epoch; sub-second parts are dropped.
        long dateSeconds = (currentDate.getTime()/1000);
        long timeSeconds = (currentTime.getTime()/1000);
        setTime(cInstPtr, dateSeconds, timeSeconds, isDaylightSavingTime);
    }

    public PELConfigInstrument formatPELSDCard() throws IOException {
        Log.d("PELJNI_Java", "formatPELSDCard calling formatMemory");
        formatMemory(cInstPtr);
        Log.d("PELJNI_Java", "formatPELSDCard calling readConfig");
        // Refreshes options after formatting so the returned configuration reflects the formatted
        // memory.
        readConfig(cInstPtr, cConfigInstSheetPtr, options);
        Log.d("PELJNI_Java", "formatPELSDCard called readConfig");
        return options;
    }

    public int getPELSDCardStatus() throws IOException {
        return getMemoryStatus(cInstPtr);
    }
    // endregion

    // region util
    public int isRecordingDurationValid(Date startDate, Date endDate, int demandPeriod, boolean trendRecording, boolean harmonicRecording) {
         long firstPart = (startDate.getTime()/1000);
         long secondPart = (endDate.getTime()/1000);
        Log.d("PELJNI_Java", "Start Seconds: "+firstPart);
        Log.d("PELJNI_Java", "End Seconds: "+secondPart);
        // The flags are passed on inverted: true becomes 0 and false becomes 1.
        int trendRec = trendRecording?0:1;
        int harmonicRec = harmonicRecording?0:1;
        return validateRecordingTimes(cInstPtr, firstPart, secondPart,
                                        demandPeriod, trendRec, harmonicRec);
    }

    public int getEstimatedRecordingDurationInHours(int demandPeriod, boolean recordOneSecondTrends, boolean includeOneSecondHarmonics, boolean includeTwoHundredMillisecondTrends, boolean recordAggregatedHarmonics) {
        return getEstimatedRecordingHours(cInstPtr, demandPeriod, recordOneSecondTrends, includeOneSecondHarmonics, includeTwoHundredMillisecondTrends, recordAggregatedHarmonics);
    }
    // endregion

    // region status and info
    public String getPELConnStatus() {
        // Translates the native numeric connection status into display text.
        int status = getInstrumentConnectionStatus(cInstPtr);
        return getPELStringStatus(status);
    }

    public int getPELBaudRate() {
        return getInstrumentBaudRate(cInstPtr);
    }

    public String getPELInstrumentName() {
        return getInstrumentName(cInstPtr);
    }

    public String getPELSerial(){
        return getSerialNumber(cInstPtr);
    }

    public String getPELModelName() {
        return getModelName(cInstPtr);
    }

    public boolean getPELModelIs105OrLater(){
        return getModelIs105OrLater(cInstPtr);
    }

    public boolean getPELIsConnectedToWifi() {
        return getIsConnectedToWifi(cInstPtr);
    }

    private String getPELStringStatus(int status) {
        String statusText = "";
        switch (status) {
            case 0:
                statusText = "Closed";
                break;
            case 1:
                statusText = "Closed";
                break;
            case 2:
                statusText = "Closed";
                break;
            case 3:
                statusText = "Closed";
                break;
            case 4:
                statusText = "Closed";
                break;
            case 5:
                statusText = "Closed";
                break;
            case 6:
                statusText = "Closed";
                break;
        }
        return statusText;
    }
    // endregion
}
