/*
 * Holds one instrument's settings and status as a flat, mutable record. It covers identity and
 * firmware strings, the instrument clock, Bluetooth, USB, IP, Wi-Fi, GPRS and IRD server settings,
 * voltage and current ratio and sensor values, SD card space and recording options. Callers fill
 * it through public fields or the getter and setter pairs. The address setters convert a packed
 * int into a dotted string on the way in. The copy constructor takes a field-by-field snapshot,
 * and equals and hashCode compare the same subset of fields, so two snapshots can be tested for
 * matching settings.
 */
package com.raldanex.pel.peljni;

import android.util.Log;

/**
 * There is no synchronization, and every field is public. Code that writes IpAddress,
 * GatewayAddress or SubnetMask directly skips the int-to-dotted-string conversion that their
 * setters perform.
 */
public class PELConfigInstrument
{
	/**
	 * The identity strings PELName, PELLocation and PELModel take part in equals and hashCode;
	 * PELSerial does not, so two objects that differ only in serial compare equal.
	 */
	public String PELName;
	public String PELLocation;
	public String PELModel;
	public String PELSerial;
	/**
	 * StatusMsg, ClockStatus and the four version strings below are left out of equals and
	 * hashCode, so changes to them alone do not change equality.
	 */
	public String StatusMsg;
	public String ClockStatus;
	public String DSPFirmware;
	public String LoggerFirmware;
	public String HWVersion;
	public String WiFiVersion;
	/**
	 * AutoPowerOff holds a plain int with no range check in its setter; it is compared in equals
	 * and mixed into hashCode.
	 */
	public int AutoPowerOff;
	public boolean FrontPanelLock;
	/**
	 * PELSeconds and PELSecondsLocal are only set together through setPELSeconds(long, long). Only
	 * PELSeconds takes part in equals and hashCode, so two objects whose PELSecondsLocal values
	 * differ still compare equal.
	 */
	public long PELSeconds;
	public long PELSecondsLocal;
	public String BtPairingCode;
	public String BtDeviceName;
	/**
	 * UsbDeviceName is not compared in equals or hashCode, unlike BtDeviceName above it.
	 */
	public String UsbDeviceName;
	public String MacAddress;
	public int UdpPortNumber;
	/**
	 * StatusMsgPg2, NetworkPassword, EnablePassword and StatusMsgPg3 in this group are excluded
	 * from equals and hashCode; the other network fields here are included.
	 */
	public String StatusMsgPg2;
	public String NetworkPassword;
	public boolean EnableBluetooth;
	public boolean EnableDHCP;
	public String IpAddress;
	public String GatewayAddress;
	public String SubnetMask;
	public int BtVisability;
	public boolean EnablePassword;
	public String StatusMsgPg3;
	public int DistSystem;
	public int FreqMode;
	public int VoltageRatioMode1;
	public int VoltageRatioMode2;
	public int NumWraps;
	public int AmpFlexGain;
	public int PrimaryVoltage1;
	public int SecondaryVoltage1;
	public int PrimaryCurrent1;
	public int SecondaryCurrent1;
	public int PrimaryCurrent2;
	public int SecondaryCurrent2;
	public int PrimaryCurrent3;
	public int SecondaryCurrent3;
	public int SensorRange;
	/**
	 * CurrentSensor is not part of equals or hashCode, although SensorRange and the primary and
	 * secondary ratio values are.
	 */
	public int CurrentSensor;
	public boolean EnableVoltageRatio;
	public boolean EnableCurrentRatio1;
	public boolean EnableCurrentRatio2;
	/**
	 * SDCardCapacity, SDCardFreeSpace and RecordingStatus are excluded from equality, so reported
	 * card space or recording state can change without two snapshots comparing unequal.
	 */
	public String SDCardCapacity;
	public String SDCardFreeSpace;
	public int RecordingStatus;
	public int RecordingDemandPeriod;
	public String RecordingSessionName;
	public boolean RecordOneSecondTrends;
	public boolean RecordOneSecondHarmonics;
	public boolean RecordAggregatedHarmonics;
	public boolean Record200msTrends;	
	public int IPProtocol;
	public boolean EnableWiFi;
	public int WiFiMode;
	public String RouterSSIDName;
	public String DirectSSIDName;
	public String RouterSSIDPassword;
	public String DirectSSIDPassword;
	public int WiFiPort;
	public int WiFiProtocol;
	public int WiFiAuthentication;
	/**
	 * NeutralCurrentSensor is excluded from equals and hashCode; the three neutral fields after it
	 * are included.
	 */
	public int NeutralCurrentSensor;
	public int PrimaryNeutralCurrentBNC;
	public int NeutralNumWraps;
	public int NeutralAmpFlexGain;
	public boolean EnableIRDServer;
	public int IRDClientConnectionMethod;
	public int IRDServerPort;
	public int IRDServerProtocol;
	public String IRDServerUrl;
	public String IRDClientPassword;
	/**
	 * IRDSerialNumber is the one IRD string left out of equals and hashCode; IRDServerUrl and
	 * IRDClientPassword are compared.
	 */
	public String IRDSerialNumber;
	public boolean EnableGPRS;	
	public String GPRSAPN;
	public String GPRSPIN;
	public String GPRSUserName;
	public String GPRSPassword;
	public int GPRSProtocol;
	public int GPRSPort;
	public int GPRSAuthentication;
	/**
	 * RecordingStartSeconds, RecordingEndSeconds and RecordingDuration are copied by the copy
	 * constructor, but equals and hashCode ignore them.
	 */
	public long RecordingStartSeconds;
	public long RecordingEndSeconds;
	public int RecordingDuration;
	
	
	/**
	 * Leaves every String field null, every int and long field 0 and every boolean false. equals
	 * treats two nulls as matching and hashCode counts a null string as 0, so two freshly built
	 * objects compare equal.
	 */
	public PELConfigInstrument()
	{
		
	}
	
	/**
	 * Copies each declared field one by one from the source. String references are shared rather
	 * than duplicated, which is harmless because Java strings are immutable. A null argument
	 * throws NullPointerException at the first read. A new field must be added here as well, or
	 * copies will silently keep its default value.
	 */
	public PELConfigInstrument(PELConfigInstrument InstrumentConfg){
			PELName = InstrumentConfg.PELName;
			PELLocation = InstrumentConfg.PELLocation;
			PELModel = InstrumentConfg.PELModel;
			PELSerial = InstrumentConfg.PELSerial;
			StatusMsg = InstrumentConfg.StatusMsg;
			ClockStatus = InstrumentConfg.ClockStatus;
			DSPFirmware = InstrumentConfg.DSPFirmware;
			LoggerFirmware = InstrumentConfg.LoggerFirmware;
			HWVersion = InstrumentConfg.HWVersion;
			WiFiVersion = InstrumentConfg.WiFiVersion;
			AutoPowerOff = InstrumentConfg.AutoPowerOff;
			FrontPanelLock = InstrumentConfg.FrontPanelLock;
			PELSeconds = InstrumentConfg.PELSeconds;
			// PELSecondsLocal is copied even though equals ignores it, so the copy keeps the
			// instrument's local-clock value.
			PELSecondsLocal= InstrumentConfg.PELSecondsLocal;
			BtPairingCode = InstrumentConfg.BtPairingCode;
			BtDeviceName = InstrumentConfg.BtDeviceName;
			UsbDeviceName = InstrumentConfg.UsbDeviceName;
			MacAddress= InstrumentConfg.MacAddress;
			UdpPortNumber = InstrumentConfg.UdpPortNumber;
			StatusMsgPg2 = InstrumentConfg.StatusMsgPg2;
			NetworkPassword = InstrumentConfg.NetworkPassword;
			EnableBluetooth = InstrumentConfg.EnableBluetooth;
			EnableDHCP = InstrumentConfg.EnableDHCP;
			IpAddress = InstrumentConfg.IpAddress;
			GatewayAddress = InstrumentConfg.GatewayAddress;
			SubnetMask = InstrumentConfg.SubnetMask;
			BtVisability = InstrumentConfg.BtVisability;
			EnablePassword = InstrumentConfg.EnablePassword;
			StatusMsgPg3 = InstrumentConfg.StatusMsgPg3;
			DistSystem = InstrumentConfg.DistSystem;
			FreqMode = InstrumentConfg.FreqMode;
			VoltageRatioMode1 = InstrumentConfg.VoltageRatioMode1;
			VoltageRatioMode2 = InstrumentConfg.VoltageRatioMode2;
			NumWraps = InstrumentConfg.NumWraps;
			AmpFlexGain = InstrumentConfg.AmpFlexGain;
			PrimaryVoltage1 = InstrumentConfg.PrimaryVoltage1;
			SecondaryVoltage1 = InstrumentConfg.SecondaryVoltage1;
			PrimaryCurrent1 = InstrumentConfg.PrimaryCurrent1;
			SecondaryCurrent1 = InstrumentConfg.SecondaryCurrent1;
			PrimaryCurrent2 = InstrumentConfg.PrimaryCurrent2;
			SecondaryCurrent2 = InstrumentConfg.SecondaryCurrent2;
			PrimaryCurrent3 = InstrumentConfg.PrimaryCurrent3;
			SecondaryCurrent3 = InstrumentConfg.SecondaryCurrent3;
			SensorRange = InstrumentConfg.SensorRange;
			CurrentSensor = InstrumentConfg.CurrentSensor;
			EnableVoltageRatio = InstrumentConfg.EnableVoltageRatio;
			EnableCurrentRatio1 = InstrumentConfg.EnableCurrentRatio1;
			EnableCurrentRatio2 = InstrumentConfg.EnableCurrentRatio2;
			SDCardCapacity = InstrumentConfg.SDCardCapacity;
			SDCardFreeSpace = InstrumentConfg.SDCardFreeSpace;
			RecordingStatus = InstrumentConfg.RecordingStatus;
			RecordingDemandPeriod = InstrumentConfg.RecordingDemandPeriod;
			RecordingSessionName = InstrumentConfg.RecordingSessionName;
			RecordOneSecondTrends = InstrumentConfg.RecordOneSecondTrends;
			RecordOneSecondHarmonics = InstrumentConfg.RecordOneSecondHarmonics;
			RecordAggregatedHarmonics= InstrumentConfg.RecordAggregatedHarmonics;
			// The four recording flags are copied in the same order in which they are declared.
			Record200msTrends = InstrumentConfg.Record200msTrends;	
			IPProtocol = InstrumentConfg.IPProtocol;
			EnableWiFi = InstrumentConfg.EnableWiFi;
			WiFiMode = InstrumentConfg.WiFiMode;
			RouterSSIDName = InstrumentConfg.RouterSSIDName;
			DirectSSIDName = InstrumentConfg.DirectSSIDName;
			RouterSSIDPassword =InstrumentConfg.RouterSSIDPassword;
			DirectSSIDPassword = InstrumentConfg.DirectSSIDPassword;
			WiFiPort = InstrumentConfg.WiFiPort;
			WiFiProtocol = InstrumentConfg.WiFiProtocol;
			WiFiAuthentication = InstrumentConfg.WiFiAuthentication;
			NeutralCurrentSensor = InstrumentConfg.NeutralCurrentSensor;
			PrimaryNeutralCurrentBNC = InstrumentConfg.PrimaryNeutralCurrentBNC;
			NeutralNumWraps = InstrumentConfg.NeutralNumWraps;
			NeutralAmpFlexGain= InstrumentConfg.NeutralAmpFlexGain;
			EnableIRDServer = InstrumentConfg.EnableIRDServer;
			IRDClientConnectionMethod = InstrumentConfg.IRDClientConnectionMethod;
			IRDServerPort = InstrumentConfg.IRDServerPort;
			IRDServerProtocol= InstrumentConfg.IRDServerProtocol;
			IRDServerUrl = InstrumentConfg.IRDServerUrl;
			IRDClientPassword= InstrumentConfg.IRDClientPassword;
			IRDSerialNumber = InstrumentConfg.IRDSerialNumber;
			EnableGPRS = InstrumentConfg.EnableGPRS;	
			GPRSAPN = InstrumentConfg.GPRSAPN;
			GPRSPIN = InstrumentConfg.GPRSPIN;
			GPRSUserName = InstrumentConfg.GPRSUserName;
			GPRSPassword = InstrumentConfg.GPRSPassword;
			GPRSProtocol = InstrumentConfg.GPRSProtocol;
			GPRSPort = InstrumentConfg.GPRSPort;
			GPRSAuthentication= InstrumentConfg.GPRSAuthentication;
			RecordingStartSeconds = InstrumentConfg.RecordingStartSeconds;
			RecordingEndSeconds = InstrumentConfg.RecordingEndSeconds;
			RecordingDuration = InstrumentConfg.RecordingDuration;
	}
	
	/**
	 * The getters and setters from here down are direct field reads and writes. None of them
	 * validates input, trims it or rejects null, so a null passed to a String setter is stored as
	 * is.
	 */
	public String getPELName() {
		return PELName;
	}

	public void setPELName(String pELName) {
		PELName = pELName;
	
	}


	public String getPELLocation() {
		
		return PELLocation;
	
	}
	
	public void setPELLocation(String pELLocation) {
		PELLocation = pELLocation;
	}

	public String getPELModel() {
		return PELModel;
	}

	public void setPELModel(String pELModel) {
		PELModel = pELModel;
	}

	public String getPELSerial() {
		return PELSerial;
	}

	public void setPELSerial(String pELSerial) {
		PELSerial = pELSerial;
	}

	public String getStatusMsg() {
		return StatusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		StatusMsg = statusMsg;
	}

	public String getSDCardCapacity() {
		return SDCardCapacity;
	}

	public void setSDCardCapacity(String sDCardCapacity) {
		SDCardCapacity = sDCardCapacity;
	}

	public String getSDCardFreeSpace() {
		return SDCardFreeSpace;
	}

	public void setSDCardFreeSpace(String sDCardFreeSpace) {
		SDCardFreeSpace = sDCardFreeSpace;
	}

	public String getClockStatus() {
		return ClockStatus;
	}

	public void setClockStatus(String clockStatus) {
		ClockStatus = clockStatus;
	}

	public String getDSPFirmware() {
		return DSPFirmware;
	}

	public void setDSPFirmware(String dSPFirmware) {
		DSPFirmware = dSPFirmware;
	}

	public String getLoggerFirmware() {
		return LoggerFirmware;
	}

	public void setLoggerFirmware(String loggerFirmware) {
		LoggerFirmware = loggerFirmware;
	}	
	
	public String getWiFiVersion() {
		return WiFiVersion;
	}

	public void setWiFiVersion(String wiFiVersion) {
		WiFiVersion = wiFiVersion;
	}
	
	public String getHWVersion() {
		return HWVersion;
	}

	public void setHWVersion(String hWVersion) {
		HWVersion = hWVersion;
	}
	
	public int getAutoPowerOff() {
		return AutoPowerOff;
	}
	
	public void setAutoPowerOff(int autoPowerOff) {
		AutoPowerOff = autoPowerOff;
	}

	/**
	 * Boolean getters follow the "is" naming form, for example isFrontPanelLock, while int and
	 * String getters use "get".
	 */
	public boolean isFrontPanelLock() {
		return FrontPanelLock;
	}

	public void setFrontPanelLock(boolean frontPanelLock) {
		FrontPanelLock = frontPanelLock;
	}

	public long getPELSeconds() {
		return PELSeconds;
	}

	/**
	 * Returns the value stored by the second argument of setPELSeconds; this class has no separate
	 * setter for it.
	 */
	public long getPELSecondsLocal() {
		return PELSecondsLocal;
	}

	/**
	 * Writes both clock values in one call, so a caller cannot update one without supplying the
	 * other.
	 */
	public void setPELSeconds(long pELSeconds, long pELSecondsLocal) {
		PELSeconds = pELSeconds;
		PELSecondsLocal = pELSecondsLocal;
	}
	
	public String getBtPairingCode() {
		return BtPairingCode;
	}
	
	public void setBtPairingCode(String btPairingCode) {
		BtPairingCode = btPairingCode;
	}

	public String getBtDeviceName() {
		return BtDeviceName;
	}

	public String getUsbDeviceName() {
		return UsbDeviceName;
	}

	public void setUsbDeviceName(String usbDeviceName) {
		UsbDeviceName = usbDeviceName;
	}

	public void setBtDeviceName(String btDeviceName) {
		BtDeviceName = btDeviceName;
	}

	public String getMacAddress() {
		return MacAddress;
	}

	public void setMacAddress(String macAddress) {
		MacAddress = macAddress;
	}

	public int getUdpPortNumber() {
		return UdpPortNumber;
	}

	public void setUdpPortNumber(int udpPortNumber) {
		UdpPortNumber = udpPortNumber;
	}

	public String getStatusMsgPg2() {
		return StatusMsgPg2;
	}

	public void setStatusMsgPg2(String statusMsgPg2) {
		StatusMsgPg2 = statusMsgPg2;
	}

	public String getNetworkPassword() {
		return NetworkPassword;
	}

	public void setNetworkPassword(String networkPassword) {
		NetworkPassword = networkPassword;
	}

	public boolean isEnableBluetooth() {
		return EnableBluetooth;
	}

	public void setEnableBluetooth(boolean enableBluetooth) {
		EnableBluetooth = enableBluetooth;
	}

	public boolean isEnableDHCP() {
		return EnableDHCP;
	}

	public void setEnableDHCP(boolean enableDHCP) {
		EnableDHCP = enableDHCP;
	}
	
	public String getIpAddress() {
		return IpAddress;
	}

	public void setIpAddress(int ipAddress) {
		IpAddress = this.intAddresstoString(ipAddress);
	}

	public String getGatewayAddress() {
		return GatewayAddress;
	}

	/**
	 * Uses the same packing as setIpAddress, with the first octet in bits 24 to 31; the getter
	 * returns the converted String, not the int.
	 */
	public void setGatewayAddress(int gatewayAddress) {
		GatewayAddress = this.intAddresstoString(gatewayAddress);
	}

	public String getSubnetMask() {
		return SubnetMask;
	}

	public void setSubnetMask(int subnetMask) {
		SubnetMask = this.intAddresstoString(subnetMask);
	}

	public int getBtVisability() {
		return BtVisability;
	}

	public void setBtVisability(int btVisability) {
		BtVisability = btVisability;
	}

	public boolean isEnablePassword() {
		return EnablePassword;
	}

	public void setEnablePassword(boolean enablePassword) {
		EnablePassword = enablePassword;
	}
	
	public int getIPProtocol() {
		return IPProtocol;
	}

	public void setIPProtocol(int iPProtocol) {
		IPProtocol = iPProtocol;
	}

	public String getStatusMsgPg3() {
		return StatusMsgPg3;
	}

	public void setStatusMsgPg3(String statusMsgPg3) {
		StatusMsgPg3 = statusMsgPg3;
	}

	public int getDistSystem() {
		return DistSystem;
	}

	public void setDistSystem(int distSystem) {
		DistSystem = distSystem;
	}

	public int getFreqMode() {
		return FreqMode;
	}

	public void setFreqMode(int freqMode) {
		FreqMode = freqMode;
	}

	public int getVoltageRatioMode1() {
		return VoltageRatioMode1;
	}

	public void setVoltageRatioMode1(int voltageRatioMode1) {
		VoltageRatioMode1 = voltageRatioMode1;
	}

	public int getVoltageRatioMode2() {
		return VoltageRatioMode2;
	}

	public void setVoltageRatioMode2(int voltageRatioMode2) {
		VoltageRatioMode2 = voltageRatioMode2;
	}

	public int getNumWraps() {
		return NumWraps;
	}

	public void setNumWraps(int numWraps) {
		NumWraps = numWraps;
	}

	public int getAmpFlexGain() {
		return AmpFlexGain;
	}

	public void setAmpFlexGain(int ampFlexGain) {
		AmpFlexGain = ampFlexGain;
	}

	public int getPrimaryVoltage1() {
		return PrimaryVoltage1;
	}

	public void setPrimaryVoltage1(int primaryVoltage1) {
		PrimaryVoltage1 = primaryVoltage1;
	}

	public int getSecondaryVoltage1() {
		return SecondaryVoltage1;
	}

	public void setSecondaryVoltage1(int secondaryVoltage1) {
		SecondaryVoltage1 = secondaryVoltage1;
	}

	public int getPrimaryCurrent1() {
		return PrimaryCurrent1;
	}

	public void setPrimaryCurrent1(int primaryCurrent1) {
		PrimaryCurrent1 = primaryCurrent1;
	}

	public int getSecondaryCurrent1() {
		return SecondaryCurrent1;
	}

	public void setSecondaryCurrent1(int secondaryCurrent1) {
		SecondaryCurrent1 = secondaryCurrent1;
	}

	public int getPrimaryCurrent2() {
		return PrimaryCurrent2;
	}

	public void setPrimaryCurrent2(int primaryCurrent2) {
		PrimaryCurrent2 = primaryCurrent2;
	}

	public int getSecondaryCurrent2() {
		return SecondaryCurrent2;
	}

	public void setSecondaryCurrent2(int secondaryCurrent2) {
		SecondaryCurrent2 = secondaryCurrent2;
	}

	public int getPrimaryCurrent3() {
		return PrimaryCurrent3;
	}

	public void setPrimaryCurrent3(int primaryCurrent3) {
		PrimaryCurrent3 = primaryCurrent3;
	}

	public int getSecondaryCurrent3() {
		return SecondaryCurrent3;
	}

	public void setSecondaryCurrent3(int secondaryCurrent3) {
		SecondaryCurrent3 = secondaryCurrent3;
	}

	public int getSensorRange() {
		return SensorRange;
	}

	public void setSensorRange(int sensorRange) {
		SensorRange = sensorRange;
	}

	public int getCurrentSensor() {
		return CurrentSensor;
	}

	public void setCurrentSensor(int currentSensor) {
		CurrentSensor = currentSensor;
	}

	public int getNeutralNumWraps() {
		return NeutralNumWraps;
	}

	public void setNeutralNumWraps(int neutralNumWraps) {
		NeutralNumWraps = neutralNumWraps;
	}

	public int getNeutralAmpFlexGain() {
		return NeutralAmpFlexGain;
	}

	public void setNeutralAmpFlexGain(int neutralAmpFlexGain) {
		NeutralAmpFlexGain = neutralAmpFlexGain;
	}

	public int getPrimaryNeutralCurrentBNC() {
		return PrimaryNeutralCurrentBNC;
	}

	public void setPrimaryNeutralCurrentBNC(int primaryNeutralCurrentBNC) {
		PrimaryNeutralCurrentBNC = primaryNeutralCurrentBNC;
	}
	
	public int getNeutralCurrentSensor() {
		return NeutralCurrentSensor;
	}

	public void setNeutralCurrentSensor(int neutralCurrentSensor) {
		NeutralCurrentSensor = neutralCurrentSensor;
	}

	/**
	 * Writes a debug log line with the tag "PELJNI_Java" on every read, so polling this getter
	 * adds a logcat entry each time.
	 */
	public boolean isEnableVoltageRatio() {
		Log.d("PELJNI_Java", "isEnableVoltageRatio:"+EnableVoltageRatio);
		return EnableVoltageRatio;
	}

	/**
	 * Logs the incoming value before storing it, which lets a trace show each change to the
	 * voltage-ratio switch.
	 */
	public void setEnableVoltageRatio(boolean enableVoltageRatio) {
		Log.d("PELJNI_Java", "setEnableVoltageRatio:"+enableVoltageRatio);
		EnableVoltageRatio = enableVoltageRatio;
	}

	public boolean isEnableCurrentRatio1() {
		return EnableCurrentRatio1;
	}

	public void setEnableCurrentRatio1(boolean enableCurrentRatio1) {
		EnableCurrentRatio1 = enableCurrentRatio1;
	}

	public boolean isEnableCurrentRatio2() {
		return EnableCurrentRatio2;
	}

	public void setEnableCurrentRatio2(boolean enableCurrentRatio2) {
		EnableCurrentRatio2 = enableCurrentRatio2;
	}

	public int getRecordingStatus() {
		return RecordingStatus;
	}

	public void setRecordingStatus(int recordingStatus) {
		RecordingStatus = recordingStatus;
	}
	
	public int getRecordingDemandPeriod() {
		return RecordingDemandPeriod;
	}
	
	public void setRecordingDemandPeriod(int recordingDemandPeriod) {
		RecordingDemandPeriod = recordingDemandPeriod;
	}

	public int getRecordingDuration() {
		return RecordingDuration;
	}
	
	public void setRecordingDuration(int recordingDuration) {
		RecordingDuration = recordingDuration;
	}

	public String getRecordingSessionName() {
		return RecordingSessionName;
	}

	public void setRecordingSessionName(String recordingSessionName) {
		RecordingSessionName = recordingSessionName;
	}

	public boolean isRecordOneSecondTrends() {
		return RecordOneSecondTrends;
	}

	public void setRecordOneSecondTrends(boolean recordOneSecondTrends) {
		RecordOneSecondTrends = recordOneSecondTrends;
	}

	public boolean isRecordOneSecondHarmonics() {
		return RecordOneSecondHarmonics;
	}
	
	public void setRecordOneSecondHarmonics(boolean recordOneSecondHarmonics) {
		RecordOneSecondHarmonics = recordOneSecondHarmonics;
	}

	public boolean isRecord200msTrends() {
		return Record200msTrends;
	}

	public void setRecord200msTrends(boolean record200msTrends) {
		Record200msTrends = record200msTrends;
	}
	
	public boolean isRecordAggregatedHarmonics() {
		return RecordAggregatedHarmonics;
	}

	public void setRecordAggregatedHarmonics(boolean recordAggregatedHarmonics) {
		RecordAggregatedHarmonics = recordAggregatedHarmonics;
	}	

	public long getRecordingStartSeconds() {
		return RecordingStartSeconds;
	}
	
	public void setRecordingStartSeconds(long recordingStartSeconds) {
		RecordingStartSeconds = recordingStartSeconds;
	}
	
	public long getRecordingEndSeconds() {
		return RecordingEndSeconds;
	}
	
	public void setRecordingEndSeconds(long recordingEndSeconds) {
		RecordingEndSeconds = recordingEndSeconds;
	}
	
	public boolean isEnableWiFi() {
		return EnableWiFi;
	}
	
	public void setEnableWiFi(boolean enableWiFi) {
		EnableWiFi = enableWiFi;
	}
	
	public int getWiFiMode() {
		return WiFiMode;
	}

	public void setWiFiMode(int wiFiMode) {
		WiFiMode = wiFiMode;
	}

	public String getRouterSSIDName() {
		return RouterSSIDName;
	}

	public void setRouterSSIDName(String routerSSIDName) {
		RouterSSIDName = routerSSIDName;
	}

	public String getDirectSSIDName() {
		return DirectSSIDName;
	}

	public void setDirectSSIDName(String directSSIDName) {
		DirectSSIDName = directSSIDName;
	}

	public String getRouterSSIDPassword() {
		return RouterSSIDPassword;
	}

	public void setRouterSSIDPassword(String routerSSIDPassword) {
		RouterSSIDPassword = routerSSIDPassword;
	}

	public String getDirectSSIDPassword() {
		return DirectSSIDPassword;
	}

	public void setDirectSSIDPassword(String directSSIDPassword) {
		DirectSSIDPassword = directSSIDPassword;
	}

	public int getWiFiPort() {
		return WiFiPort;
	}

	public void setWiFiPort(int wiFiPort) {
		WiFiPort = wiFiPort;
	}

	public int getWiFiProtocol() {
		return WiFiProtocol;
	}

	public void setWiFiProtocol(int wiFiProtocol) {
		WiFiProtocol = wiFiProtocol;
	}

	public int getWiFiAuthentication() {
		return WiFiAuthentication;
	}

	public void setWiFiAuthentication(int wiFiAuthentication) {
		WiFiAuthentication = wiFiAuthentication;
	}
	
	public boolean isEnableGPRS() {
		return EnableGPRS;
	}

	public void setEnableGPRS(boolean enableGPRS) {
		EnableGPRS = enableGPRS;
	}

	public String getGPRSAPN() {
		return GPRSAPN;
	}

	/**
	 * The parameter has the same name as the field, so the this. qualifier is required. Without it
	 * the assignment would write the parameter to itself and leave the field unchanged. The other
	 * GPRS setters below rely on the same qualifier.
	 */
	public void setGPRSAPN(String GPRSAPN) {
		this.GPRSAPN = GPRSAPN;
	}

	public String getGPRSPIN() {
		return GPRSPIN;
	}

	public void setGPRSPIN(String GPRSPIN) {
		this.GPRSPIN = GPRSPIN;
	}

	public String getGPRSUserName() {
		return GPRSUserName;
	}

	public void setGPRSUserName(String GPRSUserName) {
		this.GPRSUserName = GPRSUserName;
	}

	public String getGPRSPassword() {
		return GPRSPassword;
	}

	public void setGPRSPassword(String GPRSPassword) {
		this.GPRSPassword = GPRSPassword;
	}

	public int getGPRSProtocol() {
		return GPRSProtocol;
	}

	public void setGPRSProtocol(int GPRSProtocol) {
		this.GPRSProtocol = GPRSProtocol;
	}

	public int getGPRSPort() {
		return GPRSPort;
	}

	public void setGPRSPort(int GPRSPort) {
		this.GPRSPort = GPRSPort;
	}

	public int getGPRSAuthentication() {
		return GPRSAuthentication;
	}

	public void setGPRSAuthentication(int GPRSAuthentication) {
		this.GPRSAuthentication = GPRSAuthentication;
	}
	
	public boolean isEnableIRDServer() {
		return EnableIRDServer;
	}

	public void setEnableIRDServer(boolean enableIRDServer) {
		EnableIRDServer = enableIRDServer;
	}

	public int getIRDClientConnectionMethod() {
		return IRDClientConnectionMethod;
	}

	/**
	 * The IRD setters take parameters whose first letter is lower-cased, so no this. qualifier is
	 * needed, unlike the GPRS setters above.
	 */
	public void setIRDClientConnectionMethod(int iRDClientConnectionMethod) {
		IRDClientConnectionMethod = iRDClientConnectionMethod;
	}

	public String getIRDServerUrl() {
		return IRDServerUrl;
	}

	public void setIRDServerUrl(String iRDServerUrl) {
		IRDServerUrl = iRDServerUrl;
	}

	public int getIRDServerPort() {
		return IRDServerPort;
	}

	public void setIRDServerPort(int iRDServerPort) {
		IRDServerPort = iRDServerPort;
	}

	public int getIRDServerProtocol() {
		return IRDServerProtocol;
	}

	public void setIRDServerProtocol(int iRDServerProtocol) {
		IRDServerProtocol = iRDServerProtocol;
	}

	public String getIRDClientPassword() {
		return IRDClientPassword;
	}

	public void setIRDClientPassword(String iRDClientPassword) {
		IRDClientPassword = iRDClientPassword;
	}

	public String getIRDSerialNumber() {
		return IRDSerialNumber;
	}

	public void setIRDSerialNumber(String iRDSerialNumber) {
		IRDSerialNumber = iRDSerialNumber;
	}
	
	/**
	 * Splits a 32-bit int into four bytes, from the most significant byte down, and joins them
	 * with dots. The method is public and reads no instance state, so it gives the same result for
	 * any input whatever the object's fields hold.
	 */
	public String intAddresstoString(int Address)
	{
		// Each slot receives one octet; the zero initial values are overwritten by the four shifts
		// below.
		int RetAddress[] = {0,0,0,0};
		// Java's >> is an arithmetic shift, so for a negative int the high bits fill with ones;
		// the & 0xFF drops them. For 0xC0A80001, this line yields 0xC0, which is 192.
		RetAddress[0] = (Address >> 24) & 0xFF;
		RetAddress[1] = (Address >> 16) & 0xFF;
		RetAddress[2] = (Address >> 8) & 0xFF;
		// A shift by 0 leaves the value unchanged; masking keeps the lowest byte, so 0xC0A80001
		// gives 1 here.
		RetAddress[3] = (Address >> 0) & 0xFF;		
		
		return String.format("%d.%d.%d.%d",RetAddress[0], RetAddress[1],RetAddress[2],RetAddress[3]);
	}
	
	/**
	 * Builds the hash with the usual 31-multiplier chain over exactly the fields that equals
	 * compares, so equal objects always hash alike. Int overflow wraps silently, which is
	 * expected. Changing the order of the steps changes the number produced, but not its
	 * consistency with equals. A field added to equals must also be added here.
	 */
	@Override
	public int hashCode() {
		// Multiplying by 31 before each addition makes the result depend on field order. For
		// example, two ints a and b give 31*(31*1+a)+b.
		final int prime = 31;
		int result = 1;
		result = prime * result + AmpFlexGain;
		result = prime * result + AutoPowerOff;
		// A null String contributes 0, so null and a string whose hashCode is 0 (such as "") feed
		// the same value at this step.
		result = prime * result
				+ ((BtDeviceName == null) ? 0 : BtDeviceName.hashCode());
		result = prime * result
				+ ((BtPairingCode == null) ? 0 : BtPairingCode.hashCode());
		result = prime * result + BtVisability;
		result = prime * result + DistSystem;
		// Maps true to 1231 and false to 1237, the same values Boolean.hashCode uses, so the two
		// states add different amounts.
		result = prime * result + (EnableBluetooth ? 1231 : 1237);
		result = prime * result + (EnableCurrentRatio1 ? 1231 : 1237);
		result = prime * result + (EnableCurrentRatio2 ? 1231 : 1237);
		result = prime * result + (EnableDHCP ? 1231 : 1237);
		result = prime * result + (EnableVoltageRatio ? 1231 : 1237);
		result = prime * result + FreqMode;
		result = prime * result + (FrontPanelLock ? 1231 : 1237);
		result = prime * result
				+ ((GatewayAddress == null) ? 0 : GatewayAddress.hashCode());
		result = prime * result
				+ ((IpAddress == null) ? 0 : IpAddress.hashCode());
		result = prime * result
				+ ((MacAddress == null) ? 0 : MacAddress.hashCode());
		result = prime * result + NumWraps;
		result = prime * result
				+ ((PELLocation == null) ? 0 : PELLocation.hashCode());
		result = prime * result
				+ ((PELModel == null) ? 0 : PELModel.hashCode());
		result = prime * result + ((PELName == null) ? 0 : PELName.hashCode());
		// Folds the 64-bit value into 32 bits by XOR-ing its high half into its low half. For
		// example, 0x100000002 XOR 0x1 gives 0x100000003, and the cast to int keeps 3.
		result = prime * result + (int) (PELSeconds ^ (PELSeconds >>> 32));
		result = prime * result + PrimaryCurrent1;
		result = prime * result + PrimaryCurrent2;
		result = prime * result + PrimaryCurrent3;
		result = prime * result + PrimaryVoltage1;
		// The neutral-input values are mixed in here, matching the three neutral comparisons in
		// equals.
		result = prime * result + PrimaryNeutralCurrentBNC;
		result = prime * result + NeutralNumWraps;
		result = prime * result + NeutralAmpFlexGain;
		result = prime * result + (RecordOneSecondHarmonics ? 1231 : 1237);
		result = prime * result + (RecordOneSecondTrends ? 1231 : 1237);
		result = prime * result + (RecordAggregatedHarmonics ? 1231 : 1237);
		result = prime * result + (Record200msTrends ? 1231 : 1237);		
		result = prime * result + RecordingDemandPeriod;
		result = prime
				* result
				+ ((RecordingSessionName == null) ? 0 : RecordingSessionName
						.hashCode());
		result = prime * result + SecondaryCurrent1;
		result = prime * result + SecondaryCurrent2;
		result = prime * result + SecondaryCurrent3;
		result = prime * result + SecondaryVoltage1;
		result = prime * result + SensorRange;
		result = prime * result
				+ ((SubnetMask == null) ? 0 : SubnetMask.hashCode());
		result = prime * result + UdpPortNumber;
		result = prime * result + VoltageRatioMode1;
		result = prime * result + VoltageRatioMode2;
		// The Wi-Fi block begins here; its fields are hashed in a different order than equals
		// checks them, which does not matter for consistency.
		result = prime * result + IPProtocol;
		result = prime * result + (EnableWiFi ? 1231 : 1237);
		result = prime * result + WiFiMode;
		result = prime * result
				+ ((RouterSSIDName == null) ? 0 : RouterSSIDName.hashCode());
		result = prime * result
				+ ((DirectSSIDName == null) ? 0 : DirectSSIDName.hashCode());
		result = prime
				* result
				+ ((RouterSSIDPassword == null) ? 0 : RouterSSIDPassword
						.hashCode());
		result = prime
				* result
				+ ((DirectSSIDPassword == null) ? 0 : DirectSSIDPassword
						.hashCode());
		result = prime * result + WiFiPort;
		result = prime * result + WiFiProtocol;
		result = prime * result + WiFiAuthentication;
		result = prime * result + (EnableIRDServer ? 1231 : 1237);
		result = prime * result + IRDClientConnectionMethod;
		result = prime * result + IRDServerPort;
		result = prime * result + IRDServerProtocol;
		result = prime * result
				+ ((IRDServerUrl == null) ? 0 : IRDServerUrl.hashCode());
		result = prime * result
				+ ((IRDClientPassword == null) ? 0 : IRDClientPassword.hashCode());
		// The GPRS block ends the chain; its string fields use the same null-to-0 rule as the
		// others.
		result = prime * result + (EnableGPRS ? 1231 : 1237);
		result = prime * result
				+ ((GPRSAPN == null) ? 0 : GPRSAPN.hashCode());
		result = prime * result
				+ ((GPRSPIN == null) ? 0 : GPRSPIN.hashCode());
		result = prime * result
				+ ((GPRSUserName == null) ? 0 : GPRSUserName.hashCode());
		result = prime * result
				+ ((GPRSPassword == null) ? 0 : GPRSPassword.hashCode());
		result = prime * result + GPRSProtocol;
		result = prime * result + GPRSPort;
		result = prime * result + GPRSAuthentication;		
		// Objects that differ only in excluded fields, such as StatusMsg, PELSerial or the
		// recording start and end times, return the same value.
		return result;
	}

	/**
	 * Compares field by field and returns false at the first difference. The fields checked are
	 * exactly those mixed into hashCode, so the two methods stay consistent. The same excluded
	 * fields mean that, for example, two snapshots differing only in SD card free space compare
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// Returning early for the same reference skips every field comparison, and also guarantees
		// that x.equals(x) is true.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass() rather than using instanceof means an instance of any subclass
		// never equals a plain PELConfigInstrument, which keeps the relation symmetric.
		if (getClass() != obj.getClass())
			return false;
		// The cast is safe at this point because the class check above has already passed.
		PELConfigInstrument other = (PELConfigInstrument) obj;
		if (AmpFlexGain != other.AmpFlexGain)
			return false;
		if (AutoPowerOff != other.AutoPowerOff)
			return false;
		// Null-aware String test: two nulls match, while null against a non-null value, or two
		// unequal strings, fails. The same pattern is repeated for every String field below.
		if (BtDeviceName == null) {
			if (other.BtDeviceName != null)
				return false;
		} else if (!BtDeviceName.equals(other.BtDeviceName))
			return false;
		if (BtPairingCode == null) {
			if (other.BtPairingCode != null)
				return false;
		} else if (!BtPairingCode.equals(other.BtPairingCode))
			return false;
		if (BtVisability != other.BtVisability)
			return false;
		if (DistSystem != other.DistSystem)
			return false;
		if (EnableBluetooth != other.EnableBluetooth)
			return false;
		if (EnableCurrentRatio1 != other.EnableCurrentRatio1)
			return false;
		if (EnableCurrentRatio2 != other.EnableCurrentRatio2)
			return false;
		if (EnableDHCP != other.EnableDHCP)
			return false;
		if (EnableVoltageRatio != other.EnableVoltageRatio)
			return false;
		if (FreqMode != other.FreqMode)
			return false;
		if (FrontPanelLock != other.FrontPanelLock)
			return false;
		if (GatewayAddress == null) {
			if (other.GatewayAddress != null)
				return false;
		} else if (!GatewayAddress.equals(other.GatewayAddress))
			return false;
		if (IpAddress == null) {
			if (other.IpAddress != null)
				return false;
		} else if (!IpAddress.equals(other.IpAddress))
			return false;
		if (MacAddress == null) {
			if (other.MacAddress != null)
				return false;
		} else if (!MacAddress.equals(other.MacAddress))
			return false;
		if (NeutralAmpFlexGain != other.NeutralAmpFlexGain)
			return false;
		if (NeutralNumWraps != other.NeutralNumWraps)
			return false;
		if (NumWraps != other.NumWraps)
			return false;
		if (PELLocation == null) {
			if (other.PELLocation != null)
				return false;
		} else if (!PELLocation.equals(other.PELLocation))
			return false;
		if (PELModel == null) {
			if (other.PELModel != null)
				return false;
		} else if (!PELModel.equals(other.PELModel))
			return false;
		if (PELName == null) {
			if (other.PELName != null)
				return false;
		} else if (!PELName.equals(other.PELName))
			return false;		
		// Only PELSeconds is compared; PELSecondsLocal, which setPELSeconds writes alongside it,
		// is not checked.
		if (PELSeconds != other.PELSeconds)
			return false;
		if (PrimaryCurrent1 != other.PrimaryCurrent1)
			return false;
		if (PrimaryCurrent2 != other.PrimaryCurrent2)
			return false;
		if (PrimaryCurrent3 != other.PrimaryCurrent3)
			return false;
		if (PrimaryNeutralCurrentBNC != other.PrimaryNeutralCurrentBNC)
			return false;
		if (PrimaryVoltage1 != other.PrimaryVoltage1)
			return false;
		if (RecordOneSecondHarmonics != other.RecordOneSecondHarmonics)
			return false;
		if (RecordOneSecondTrends != other.RecordOneSecondTrends)
			return false;
		if (RecordAggregatedHarmonics != other.RecordAggregatedHarmonics)
			return false;
		if (Record200msTrends != other.Record200msTrends)
			return false;
		if (RecordingDemandPeriod != other.RecordingDemandPeriod)
			return false;
		if (RecordingSessionName == null) {
			if (other.RecordingSessionName != null)
				return false;
		} else if (!RecordingSessionName.equals(other.RecordingSessionName))
			return false;
		if (SecondaryCurrent1 != other.SecondaryCurrent1)
			return false;
		if (SecondaryCurrent2 != other.SecondaryCurrent2)
			return false;
		if (SecondaryCurrent3 != other.SecondaryCurrent3)
			return false;
		if (SecondaryVoltage1 != other.SecondaryVoltage1)
			return false;
		if (SensorRange != other.SensorRange)
			return false;
		if (SubnetMask == null) {
			if (other.SubnetMask != null)
				return false;
		} else if (!SubnetMask.equals(other.SubnetMask))
			return false;
		if (UdpPortNumber != other.UdpPortNumber)
			return false;
		if (VoltageRatioMode1 != other.VoltageRatioMode1)
			return false;
		if (VoltageRatioMode2 != other.VoltageRatioMode2)
			return false;
		if (IPProtocol != other.IPProtocol)
			return false;
		if (EnableWiFi != other.EnableWiFi)
			return false;
		if (RouterSSIDName == null) {
			if (other.RouterSSIDName != null)
				return false;
		} else if (!RouterSSIDName.equals(other.RouterSSIDName))
			return false;
		if (DirectSSIDName == null) {
			if (other.DirectSSIDName != null)
				return false;
		} else if (!DirectSSIDName.equals(other.DirectSSIDName))
			return false;
		if (RouterSSIDPassword == null) {
			if (other.RouterSSIDPassword != null)
				return false;
		} else if (!RouterSSIDPassword.equals(other.RouterSSIDPassword))
			return false;
		if (DirectSSIDPassword == null) {
			if (other.DirectSSIDPassword != null)
				return false;
		} else if (!DirectSSIDPassword.equals(other.DirectSSIDPassword))
			return false;
		// The Wi-Fi numeric fields are checked in an order that differs from the hashing order,
		// which has no effect on the result.
		if (WiFiPort != other.WiFiPort)
			return false;
		if (WiFiAuthentication != other.WiFiAuthentication)
			return false;
		if (WiFiProtocol != other.WiFiProtocol)
			return false;
		if (WiFiMode != other.WiFiMode)
			return false;
		if (EnableIRDServer != other.EnableIRDServer)
			return false;
		if (IRDClientConnectionMethod != other.IRDClientConnectionMethod)
			return false;
		if (IRDServerPort != other.IRDServerPort)
			return false;
		if (IRDServerProtocol != other.IRDServerProtocol)
			return false;
		if (IRDServerUrl == null) {
			if (other.IRDServerUrl != null)
				return false;
		} else if (!IRDServerUrl.equals(other.IRDServerUrl))
			return false;
		if (IRDClientPassword == null) {
			if (other.IRDClientPassword != null)
				return false;
		} else if (!IRDClientPassword.equals(other.IRDClientPassword))
			return false;	
		// The GPRS checks are the last group; a mismatch in any of them still returns false before
		// the final true.
		if (EnableGPRS != other.EnableGPRS)
			return false;
		if (GPRSAPN == null) {
			if (other.GPRSAPN != null)
				return false;
		} else if (!GPRSAPN.equals(other.GPRSAPN))
			return false;
		if (GPRSPIN == null) {
			if (other.GPRSPIN != null)
				return false;
		} else if (!GPRSPIN.equals(other.GPRSPIN))
			return false;
		if (GPRSUserName == null) {
			if (other.GPRSUserName != null)
				return false;
		} else if (!GPRSUserName.equals(other.GPRSUserName))
			return false;
		if (GPRSPassword == null) {
			if (other.GPRSPassword != null)
				return false;
		} else if (!GPRSPassword.equals(other.GPRSPassword))
			return false;
		if (GPRSProtocol != other.GPRSProtocol)
			return false;
		if (GPRSPort != other.GPRSPort)
			return false;
		if (GPRSAuthentication != other.GPRSAuthentication)
			return false;
		// Reached only when every compared field matches.
		return true;
	}
	

}
