package com.raldanex.peljni;

import java.util.List;

/**
 * Interface of the native functions used to communicate with the PEL
 * based devices.
 */
public interface PELInterface
{
	/**
	 * The init methods return native handles as long values; other methods take those handles back
	 * as their connectedInstrument, configInstSheetPnt or realtimeViewHandler arguments.
	 */
	long    initInstConnectedPointer();

	//Returns an instrument configuration pointer which is sufficient to access the instrument configuration object.
	long	initConfigInstSheetPointer();

	long	initPELRealtimeViewPointer();

	long	initConfigInstSheet();

	long	initConnectedInstrument();

	long	initRealtimeView();

	//Method to scan PEL devices on the subnet of the given address.
	List<PELDevice> ScanCurrentSubnet(byte[] bipAddress, int portNumber);

	PELDevice ScanAddress(byte[] bipAddress, int portNumber);

	void ScanSubnet(byte[] bipAddress, int portNumber);

	//Method to open a connection to an instrument over IP.
	boolean	cinstOpenPort(long connectedInstrument, byte[] bipAddress, int portNumber, int connectionType);

	boolean	openConInstPort(long connectedInstrument, byte[] bipAddress, int portNumber, int connectionType);

	//Method to open a connection to an instrument using Bluetooth.
	boolean	cinstOpenBT(long connectedInstrument);

	boolean	openConInstBT(long connectedInstrument);

	//Method to open a connection to an IRD using device serial and password.
	boolean	cinstConnectIRD(long connectedInstrument, byte[] bipAddress, String deviceSerial, String password);

	boolean	startIRDConn(long connectedInstrument, byte[] bipAddress, String deviceSerial, String password);

	//Method to close a connection to an instrument.
	void	cinstClosePort(long connectionHandle);

	void	closeConInstPort(long connectedInstrument);

	boolean	closeSocket();

	boolean	connectSocket(int ipAddress, int portNumber, int connectionType);

	boolean	getNewDatagram();

	void	cancelRealTime(long realtimeViewHandler);

	//Method to write bytes to the connected instrument.
	void	writeBytes(byte[] data, int port, int bipAddress, int bipVersion);

	int getInstIP(long connectedInstrument);

	int getInstConnStatus(long connectedInstrument);

	int getInstrumentConnectionStatus(long connectedInstrument);

	/**
	 * checkFWVersion is true only on the IRD connection path in PELFunctions.
	 */
	int configInst(long connectedInstrument, boolean checkFWVersion);

	int configureConnectedInstrument(long connectedInstrument, boolean checkFWVersion);

	//Methods used to set a PELConfigInstrument object
	void	readConfig(long connectedInstrument, long configInstSheetPnt, PELConfigInstrument options);

	/**
	 * startType 0 writes only, 1 starts recording now and 2 schedules recording, matching the
	 * PELFunctions callers.
	 */
	int	writeConfig(long connectedInstrument, long configInstSheetPnt, PELConfigInstrument options, int startType);

	/**
	 * Both times are whole seconds, local and GMT.
	 */
	void	setTime(long connectedInstrument, long secs, long secsGMT, boolean syncClock);

	/**
	 * recTrends and recHarmonics use 0 for enabled and 1 for disabled; recStart and recEnd are in
	 * seconds.
	 */
	int	validateRecordingTimes(long connectedInstrument, long recStart, long recEnd, int recDemand, int recTrends, int recHarmonics);

	/**
	 * Takes the trend and harmonic options as booleans, unlike validateRecordingTimes.
	 */
	int	getEstimatedRecordingDays(long connectedInstrument, int recDemand, boolean recTrends, boolean recHarmonics);

	int	getMemoryStatus(long connectedInstrument);

	void	formatMemory(long connectedInstrument);

	void	stopRecording(long connectedInstrument, long configInstSheetPnt);

	/**
	 * Writes readings into the passed values object.
	 */
	void	startRealTime(long connectedInstrument, long realtimeViewHandler, PELRealtimeValues values);

	/**
	 * Must be set before openConInstBT for Bluetooth communication to work.
	 */
	void	setBTListener(PELBluetoothListener newBTListener);

	boolean	isBTSocketConnected();

	boolean closeBTSocket();

	//Method to check whether a network password is enabled.
	boolean	CheckPassword(long connectedInstrument);

	String GetNetworkPassword(long connectedInstrument);

	String	GetInstNameString(long connectedInstrument);

	String	GetInstSerialString(long connectedInstrument);

	String	GetInstModelString(long connectedInstrument);

	String	getInstrumentName(long connectedInstrument);

	String	getSerialNumber(long connectedInstrument);

	String	getModelName(long connectedInstrument);

	//Method to retrieve PEL recording status
	int	getRecordingStatus(long connectedInstrument);

	//method to check if configuration is locked
	boolean	CheckConfigLock(long connectedInstrument, long configInstSheetPnt);

	boolean	SetConfigLock(long connectedInstrument, long configInstSheetPnt);

	//Method to retrieve distribution system type
	int	getDistributionSystem(long connectedInstrument);

	int getBaud(long connectedInstrument);

	int getInstrumentBaudRate(long connectedInstrument);
}
