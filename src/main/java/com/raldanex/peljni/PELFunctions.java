package com.raldanex.peljni;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Java wrapper around the native PEL functions */

public class PELFunctions extends PELWrapper {
	
	/**
	 * Native handles; zero until the matching init call, and every connect call replaces cInstPtr.
	 */
	private long cInstPtr = 0L;
	private long cConfigInstSheetPtr = 0L;
	private long cRealtimeViewPtr = 0L;
	
	/**
	 * Static, so constructing another PELFunctions replaces the objects all instances return; the
	 * native calls fill them in place.
	 */
	private static PELConfigInstrument options;
	private static PELRealtimeValues values;
	
	/**
	 * Stays true until firstRead has created the config sheet handle and read the configuration
	 * into it.
	 */
	private boolean firstRead = true;
	
	public PELFunctions(){
		options = new PELConfigInstrument();
		values = new PELRealtimeValues();
	}
	
	/*****************************************************************************************************************
	 * public PEL METHODS *
	 * ***************************************************************************************************************
	 */
	public int connectToIP(String IPAddress, int port, int protocol)
	{
		/* Connect and configure PEL via IP socket. */
		
		//initialize connected instrument pointer from class PELWrapper
		cInstPtr = initConnectedInstrument();
		//convert the instrument IP address to a 4-byte one
		byte[] ipBytes = getBytesFromStringIP(IPAddress);
		// Stays 0 when the port cannot be opened, so callers get 0 instead of a configure result.
		int status = 0;
		//try to execute the native function and configure the connected instrument
		boolean success = openConInstPort(cInstPtr, ipBytes, port, protocol);
		if(success)
			status = configureConnectedInstrument(cInstPtr, false); //get connected instrument's current status
		
		Log.d("PELJNI_Java", "connectToIP | Status: " + status);
		//return status found
		return status;
	}
	
	public int connectViaIRD(String IRDIPAddress, String PELSerial, String PELPassword)
	{
		/* Connect and configure PEL via IP socket, using IRD routing.
		 * The PEL's serial number is required to be passed
		 */
		
		int status = 0;
		//initialize connected instrument pointer from class PELWrapper
		cInstPtr = initConnectedInstrument();
		//convert the instrument IP address to a 4-byte one
		byte[] ipBytes = getBytesFromStringIP(IRDIPAddress);
		//try to execute the native function
		boolean success = startIRDConn(cInstPtr, ipBytes, PELSerial, PELPassword);
		if(success)
			status = configureConnectedInstrument(cInstPtr, true); //get connected instrument's current status
		
		Log.d("PELJNI_Java", "connectViaIRD | Status: " + status);
		//return status found
		return status;
	}
	
	public boolean disconnectWiFiPEL()
	{
		/* Disconnect PEL from WiFi connection.  This closes the
		 * socket between the phone and PEL device.
		 */
		
		boolean status = false;
		//close connected instrument's port
		closeConInstPort(cInstPtr);
		//close socket between the device and PEL
		status = closeSocket();
		return status;
	}
	
	public List<PELDevice> scanSubnet(String IPAddress, int port)
	{
		/* Scan the subnet of the given IP address for PEL devices. */
	
		//convert the instrument IP address to a 4-byte one
		byte[] ipBytes = getBytesFromStringIP(IPAddress);
		//try to execute the native function
		return ScanIPSubnet(ipBytes, port);
	}
	
	public void setBluetoothListener(PELBluetoothListener btListener)
	{
		/* This sets the BT Listener to be used for BT Communication handing
		 * off communication to the implementing application.  If anyone 
		 * intends to use BT, they must set our listener with their own
		 * based on PELBluetoothListener implementation.  This handles
		 * writing out bytes.
		 */
		
		setBTListener(btListener);
	}
	
	/**
	 * setBluetoothListener must be called before this, or the native side has no way to send
	 * bytes.
	 */
	public int configureViaBluetooth()
	{
		/* Configure PEL via bluetooth.  A PELBluetoothListener must be set
		 * before this is called.
		 */
		int status = 0;
		//initialize connected instrument pointer from class PELWrapper
		cInstPtr = initConnectedInstrument();
		//try to execute the native function
		boolean success = openConInstBT(cInstPtr);
		// As with IP, a failed open returns 0 without configuring.
		if(success)
			status = configureConnectedInstrument(cInstPtr, false); //get connected instrument's current status
		return status;
	}
	
	public boolean isPELConfigLocked() throws IOException
	{
		/* Check whether the instrument configuration is locked. */
		
		if(firstRead){
			//the configuration has to be read from the instrument first
			firstRead();
		}
		// Relies on cConfigInstSheetPtr, which exists only after firstRead.
		return CheckConfigLock(cInstPtr, cConfigInstSheetPtr);
	}
	
	public boolean setPELConfigLock() throws IOException{
		/* Lock the instrument configuration. */
		
		if(firstRead){
			//the configuration has to be read from the instrument first
			firstRead();
		}
		return SetConfigLock(cInstPtr, cConfigInstSheetPtr);
	}
	
	/**
	 * firstRead is cleared only after readConfig returns, so if the read throws, the next call
	 * builds a fresh sheet handle and tries again.
	 */
	private void firstRead() throws IOException{
		//initialize the current local configuration that will be used internally
		cConfigInstSheetPtr = initConfigInstSheetPointer();
		//retrieve current configuration from PEL
		readConfig(cInstPtr, cConfigInstSheetPtr, options);
		firstRead = false;
	}
	
	/**
	 * Each call creates a new realtime view handle and returns the same shared values object, not
	 * a copy.
	 */
	public PELRealtimeValues getRealtimeValues() throws IOException {
		//initialize the real-time view pointer for storing 
		//real-time data to be shown in activities
		cRealtimeViewPtr = initPELRealtimeViewPointer();
		//call for native call to start getting real-time
		//data from JNI wrapper
		startRealTime(cInstPtr, cRealtimeViewPtr, values);
		return values;
	}
	
	/**
	 * getPhasors drains the shared phasor list, so a second call returns an empty list until new
	 * phasors are added.
	 */
	public ArrayList<PELPhasor> getPhasorsToDraw(){
		//retrieves the phasors collected by PELPhasor
		ArrayList<PELPhasor> res = PELPhasor.getPhasors();
		//protect this from returning null
		if(res == null){
			res = new ArrayList<PELPhasor>();
		}
		return res;
	}
	
	public boolean checkPELNetworkPassword() throws IOException {
		return CheckPassword(cInstPtr);
	}
	
	public String getPELNetworkPassword() throws IOException {
		String pass = "";
		pass = GetNetworkPassword(cInstPtr);
		return pass;
	}
	
	public int getPELRecordingStatus() throws IOException {
		int status = 0;
		status = getRecordingStatus(cInstPtr);
		return status;
	}
	
	public int getPELDistributionSystem() throws IOException {
		int distSystem = 0;
		distSystem = getDistributionSystem(cInstPtr);
		return distSystem;
	}
	
	/**
	 * Both branches return the shared options object, which later reads overwrite.
	 */
	public PELConfigInstrument readConfiguration() throws IOException{
		PELConfigInstrument res = null;
		if(firstRead){
			//initialize the configuration and read it from the instrument
			firstRead();
			res = options;
		}else{
			//configuration already initialized, read it again
			readConfig(cInstPtr, cConfigInstSheetPtr, options);
			res = options;
		}
		return res;
	}
	
	public PELConfigInstrument stopPELRecording()throws IOException{
		stopRecording(cInstPtr,cConfigInstSheetPtr);
		// Reread after stopping so the returned options reflect the instrument's state after the
		// stop.
		readConfig(cInstPtr, cConfigInstSheetPtr, options);
		return options;
	}
	
	/**
	 * startType 0 only writes the configuration; recordNow passes 1 and schedulePELRecording
	 * passes 2.
	 */
	public int writeConfiguration(PELConfigInstrument optionsToWrite) throws IOException{
		//write new configuration to PEL
		return writeConfig(cInstPtr, cConfigInstSheetPtr, optionsToWrite, 0);
	}

	/**
	 * A positive validation code is returned without writing anything. Zero or negative continues
	 * to the write, and the write's result is returned. The 1000L keeps the multiply in long, so
	 * 3,000,000 seconds becomes 3,000,000,000 ms without int overflow.
	 */
	public int schedulePELRecording(PELConfigInstrument optionsToWrite) throws IOException{
		//checking for validating time before allowing the events to actually take place
		int recErrorCode = isRecordingDurationValid(new Date(optionsToWrite.RecordingStartSeconds*1000L),
				new Date(optionsToWrite.RecordingEndSeconds*1000L), 
				optionsToWrite.RecordingDemandPeriod,
				optionsToWrite.RecordOneSecondTrends, 
				optionsToWrite.RecordOneSecondHarmonics);
		if(recErrorCode > 0){
			Log.d("PELJNI_Java", "PEL isRecordingDurationValid Error Code: " + 
			recErrorCode);
		}
		else{
			//write new configuration to PEL and schedule the recording
			recErrorCode = writeConfig(cInstPtr, cConfigInstSheetPtr, optionsToWrite, 2);
		}
		return recErrorCode;
	}
	
	public int recordNow(PELConfigInstrument optionsToWrite) throws IOException{
		//write new configuration to PEL and start recording
		return writeConfig(cInstPtr, cConfigInstSheetPtr, optionsToWrite, 1);
	}

	public void setPELTime(Date dateTime, Date dateTimeGMT, Boolean bSynchClock) throws IOException{
		//both values must be converted to seconds, since this is what
		//native system uses
		long seconds = dateTime.getTime()/1000;
		long secondsGMT = dateTimeGMT.getTime()/1000;
		setTime(cInstPtr, seconds, secondsGMT, bSynchClock);
	}
	
	public PELConfigInstrument formatPELSDCard() throws IOException {
		//format the SD card of the connected instrument and then
		//return the current configuration options from the instrument
		formatMemory(cInstPtr);
		//return configuration
		readConfig(cInstPtr, cConfigInstSheetPtr, options);
		return options;
	}
	
	public int getPELSDCardStatus() throws IOException{
		//this will get the status of the PEL SD card
		return getMemoryStatus(cInstPtr);
	}

	/**
	 * Returns whatever validateRecordingTimes reports; schedulePELRecording treats any value above
	 * 0 as an error.
	 */
	public int isRecordingDurationValid(Date startTime, Date endTime, int demand, boolean onesectrends, boolean onesecharms){
		int res = 0;
		
		long startSeconds = startTime.getTime()/1000;
		long endSeconds = endTime.getTime()/1000;
		Log.d("PELJNI_Java", "Start Seconds: " + startSeconds);
		Log.d("PELJNI_Java", "End Seconds: " + endSeconds);
		// 1 marks an option as disabled for the native call; it flips to 0 below only when
		// enabled.
		int oneSecTrends = 1;
		int oneSecHarmonics = 1;
		
		//the native call expects 0 when the option is enabled
		if(onesectrends) oneSecTrends = 0;
		if(onesecharms) oneSecHarmonics = 0;
		
		res = validateRecordingTimes(cInstPtr, startSeconds, endSeconds, demand, oneSecTrends, oneSecHarmonics);
		
		return res;
	}
	
	public int getEstimatedRecordingDurationInDays(int demand, boolean recordsOneSecTrends, boolean recordsOneSecHarmonics){
		// Unlike validateRecordingTimes, this native call takes the flags as plain booleans,
		// without inversion.
		return getEstimatedRecordingDays(cInstPtr, demand, recordsOneSecTrends, recordsOneSecHarmonics);
	}
	
	/*****************************************************************************************************************
	 * public UTILITY METHODS *
	 * ***************************************************************************************************************
	 */
	public String getPELConnStatus(){
		String statusStr = "";
		// Statuses 0 to 6 map to "Closed" and anything else gives an empty string.
		int status = getInstrumentConnectionStatus(cInstPtr);
		
		statusStr = getPELStringStatus(status);
		
		return statusStr;
	}
	
	public int getPELBaudRate(){
		return getInstrumentBaudRate(cInstPtr);
	}
	
	public String getPELInstrumentName(){
		return getInstrumentName(cInstPtr);
	}
	
	public String getPELSerial(){
		return getSerialNumber(cInstPtr);
	}
	
	public String getPELModelName(){
		return getModelName(cInstPtr);
	}
	
	/*****************************************************************************************************************
	 * private METHODS *
	 * ***************************************************************************************************************
	 */
	
	private byte[] getBytesFromStringIP(String IPAddress){
		//convert the instrument IP address to a 4-byte one
		//prepare address
		InetAddress IP = null;
		try {
			IP = InetAddress.getByName(IPAddress);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		byte[] ipBytes = IP.getAddress();
		
		return ipBytes;
	}
	
	private String getPELStringStatus(int status){
		String status_str = "";
		
		switch(status){
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			status_str = "Closed";
			break;
		default:
			break;
		}
		
		return status_str;
	}

}
