/*
 * Holds one snapshot of a connected instrument's settings and status as public, mutable fields,
 * each with a plain getter and setter. Most setters store the value as given. The IP, gateway and
 * subnet setters take a packed int and store it as dotted-decimal text through intAddresstoString,
 * so the matching getters return strings. The copy constructor copies every declared field, and
 * the copy shares no mutable state because every field is a primitive or an immutable String.
 * equals and hashCode use the same subset of fields. They leave out the status and version
 * strings, SD card figures, recording status and times, the sensor type fields and a few others,
 * so snapshots that differ only in those compare equal.
 */
package com.raldanex.peljni;

/**
 * This class contains the runtime instrument information for the connected device.
 */
@SuppressWarnings("all")
public class PELConfigInstrument
{
    /**
     * Leaves every String null, every int and long 0 and every boolean false until setters or
     * direct field writes fill them in. Two objects built this way and never changed compare equal
     * and hash alike.
     */
    public PELConfigInstrument()
    {
    }

    /**
     * Copies each declared field from clone, one by one, so a field added to the class must also
     * be added here, or copies will keep its default value. clone must not be null, because the
     * first read of clone.PELName would throw NullPointerException. Every field is a primitive or
     * a String, and String is immutable, so later changes to either object do not show in the
     * other.
     */
    public PELConfigInstrument(PELConfigInstrument clone)
    {
        PELName = clone.PELName;
        PELLocation = clone.PELLocation;
        PELModel = clone.PELModel;
        PELSerial = clone.PELSerial;
        StatusMsg = clone.StatusMsg;
        ClockStatus = clone.ClockStatus;
        DSPFirmware = clone.DSPFirmware;
        LoggerFirmware = clone.LoggerFirmware;
        HWVersion = clone.HWVersion;
        WiFiVersion = clone.WiFiVersion;
        AutoPowerOff = clone.AutoPowerOff;
        FrontPanelLock = clone.FrontPanelLock;
        PELSeconds = clone.PELSeconds;
        BtPairingCode = clone.BtPairingCode;
        BtDeviceName = clone.BtDeviceName;
        UsbDeviceName = clone.UsbDeviceName;
        MacAddress = clone.MacAddress;
        UdpPortNumber = clone.UdpPortNumber;
        StatusMsgPg2 = clone.StatusMsgPg2;
        NetworkPassword = clone.NetworkPassword;
        EnableBluetooth = clone.EnableBluetooth;
        EnableDHCP = clone.EnableDHCP;
        IpAddress = clone.IpAddress;
        GatewayAddress = clone.GatewayAddress;
        SubnetMask = clone.SubnetMask;
        BtVisability = clone.BtVisability;
        EnablePassword = clone.EnablePassword;
        StatusMsgPg3 = clone.StatusMsgPg3;
        DistSystem = clone.DistSystem;
        FreqMode = clone.FreqMode;
        VoltageRatioMode1 = clone.VoltageRatioMode1;
        VoltageRatioMode2 = clone.VoltageRatioMode2;
        NumWraps = clone.NumWraps;
        AmpFlexGain = clone.AmpFlexGain;
        PrimaryVoltage1 = clone.PrimaryVoltage1;
        SecondaryVoltage1 = clone.SecondaryVoltage1;
        PrimaryCurrent1 = clone.PrimaryCurrent1;
        SecondaryCurrent1 = clone.SecondaryCurrent1;
        PrimaryCurrent2 = clone.PrimaryCurrent2;
        SecondaryCurrent2 = clone.SecondaryCurrent2;
        PrimaryCurrent3 = clone.PrimaryCurrent3;
        SecondaryCurrent3 = clone.SecondaryCurrent3;
        SensorRange = clone.SensorRange;
        CurrentSensor = clone.CurrentSensor;
        EnableVoltageRatio = clone.EnableVoltageRatio;
        EnableCurrentRatio1 = clone.EnableCurrentRatio1;
        EnableCurrentRatio2 = clone.EnableCurrentRatio2;
        SDCardCapacity = clone.SDCardCapacity;
        SDCardFreeSpace = clone.SDCardFreeSpace;
        RecordingStatus = clone.RecordingStatus;
        RecordingDemandPeriod = clone.RecordingDemandPeriod;
        RecordingSessionName = clone.RecordingSessionName;
        RecordOneSecondTrends = clone.RecordOneSecondTrends;
        RecordOneSecondHarmonics = clone.RecordOneSecondHarmonics;
        RecordAggregatedHarmonics = clone.RecordAggregatedHarmonics;
        Record200msTrends = clone.Record200msTrends;
        IPProtocol = clone.IPProtocol;
        EnableWiFi = clone.EnableWiFi;
        WiFiMode = clone.WiFiMode;
        RouterSSIDName = clone.RouterSSIDName;
        DirectSSIDName = clone.DirectSSIDName;
        RouterSSIDPassword = clone.RouterSSIDPassword;
        DirectSSIDPassword = clone.DirectSSIDPassword;
        WiFiPort = clone.WiFiPort;
        WiFiProtocol = clone.WiFiProtocol;
        WiFiAuthentication = clone.WiFiAuthentication;
        NeutralCurrentSensor = clone.NeutralCurrentSensor;
        PrimaryNeutralCurrentBNC = clone.PrimaryNeutralCurrentBNC;
        NeutralNumWraps = clone.NeutralNumWraps;
        NeutralAmpFlexGain = clone.NeutralAmpFlexGain;

        EnableIRDServer = clone.EnableIRDServer;
        IRDClientConnectionMethod = clone.IRDClientConnectionMethod;
        IRDServerPort = clone.IRDServerPort;
        IRDServerProtocol = clone.IRDServerProtocol;
        IRDServerUrl = clone.IRDServerUrl;
        IRDClientPassword = clone.IRDClientPassword;

        EnableGPRS = clone.EnableGPRS;
        GPRSAPN = clone.GPRSAPN;
        GPRSPIN = clone.GPRSPIN;
        GPRSUserName = clone.GPRSUserName;
        GPRSPassword = clone.GPRSPassword;
        GPRSProtocol = clone.GPRSProtocol;
        GPRSPort = clone.GPRSPort;
        GPRSAuthentication = clone.GPRSAuthentication;
        // IRDSerialNumber and the recording start, end and duration fields are copied here even
        // though equals and hashCode ignore them. A copy therefore carries them over, but a
        // comparison will not notice if they change.
        IRDSerialNumber = clone.IRDSerialNumber;
        RecordingStartSeconds = clone.RecordingStartSeconds;
        RecordingEndSeconds = clone.RecordingEndSeconds;
        RecordingDuration = clone.RecordingDuration;
    }

    // Section group 1: These fields are the main form that is visible after connect.
    public String PELName; ///Name of the PEL as set by the user.
    public String PELLocation;   // description of the location of the PEL as set by the user
    public String PELModel;  // Model of the Test instrument
    /**
     * PELSerial and the six status and version strings after it are copied by the copy constructor
     * but take no part in equals or hashCode. Two snapshots that differ only in these strings
     * compare equal.
     */
    public String PELSerial; // Serial number of the Test Instrument
    public String StatusMsg; // Status of the test instrument on power up
    public String ClockStatus;   // Status of the embedded clock inside the instrument
    public String DSPFirmware; // Code version of the processor firmware.
    public String LoggerFirmware; //Code version of the logger device firmware.
    public String HWVersion;  // Version of the PCB on the test instrument
    public String WiFiVersion; // version of the firmware attached to the WiFi devices
    /**
     * Stored as a raw int with no unit or range check anywhere in this class; it is compared by
     * equals and mixed into hashCode.
     */
    public int AutoPowerOff;
    public boolean FrontPanelLock; // is the front panel accessible ?
    /**
     * Compared exactly by equals and folded into hashCode. Two snapshots whose PELSeconds differ
     * by one compare unequal, even when every setting is the same.
     */
    public long PELSeconds;  //The number of seconds with zero set at 1970.

    public String BtPairingCode; //Code that must to set on connection.
    public String BtDeviceName;  // Bluetooth device name
    /**
     * UsbDeviceName is copied but is not part of equals or hashCode, unlike BtDeviceName and
     * MacAddress around it, which are.
     */
    public String UsbDeviceName; // USB device name
    public String MacAddress;    // Mac address of the hard wired interface
    /**
     * Held as a plain int, so values outside the usual 0 to 65535 port range are accepted without
     * complaint.
     */
    public int UdpPortNumber;

    //This section page 2
    public String StatusMsgPg2;
    /**
     * NetworkPassword, together with StatusMsgPg2 above and EnablePassword below, is left out of
     * equals and hashCode. The Wi-Fi, IRD and GPRS passwords further down are compared.
     */
    public String NetworkPassword;
    public boolean EnableBluetooth;
    public boolean EnableDHCP;
    /**
     * These three hold dotted-decimal text, but their setters accept only a packed int. A String
     * value can therefore reach them only through a direct write to the public field or through
     * the copy constructor.
     */
    public String IpAddress;
    public String GatewayAddress;
    public String SubnetMask;
    public int BtVisability;
    public boolean EnablePassword;

    //This section page 3
    public String StatusMsgPg3;
    /**
     * DistSystem and the mode fields below are raw int codes. No setter here checks them against a
     * set of allowed values.
     */
    public int DistSystem;
    public int FreqMode;
    public int VoltageRatioMode1;
    public int VoltageRatioMode2;
    public int NumWraps;    ///< number of wraps
    public int AmpFlexGain;

    public int PrimaryVoltage1;  ///< Primary voltage ratio numerator 1
    public int SecondaryVoltage1;   ///< secondary voltage ratio denominator 1
    /**
     * Each primary and secondary pair is stored as two separate ints and is never divided here, so
     * a zero secondary value causes no error inside this class. All eight ratio ints take part in
     * equals and hashCode.
     */
    public int PrimaryCurrent1;
    public int SecondaryCurrent1;

    public int PrimaryCurrent2;
    public int SecondaryCurrent2;

    public int PrimaryCurrent3;
    public int SecondaryCurrent3;
    /**
     * SensorRange is compared by equals and hashCode, while CurrentSensor on the next line is only
     * copied and never compared.
     */
    public int SensorRange;
    public int CurrentSensor;

    public boolean EnableVoltageRatio;
    public boolean EnableCurrentRatio1;
    public boolean EnableCurrentRatio2;
    /**
     * SD card capacity and free space are kept as text and are ignored by equals and hashCode. A
     * change in free space alone leaves two snapshots equal.
     */
    public String SDCardCapacity;
    public String SDCardFreeSpace;

    //section Section group 2
    public int RecordingStatus;
    /**
     * RecordingStatus above is not compared. RecordingDemandPeriod, the session name and the four
     * record flags below are all compared by equals and mixed into hashCode.
     */
    public int RecordingDemandPeriod;
    /**
     * Not compared by equals.
     */
    public int RecordingDuration;
    public String RecordingSessionName;
    public boolean RecordOneSecondTrends;
    public boolean RecordOneSecondHarmonics;
    public boolean RecordAggregatedHarmonics;
    public boolean Record200msTrends;
    /**
     * Start and end seconds are stored exactly as given, with no check that the end is not before
     * the start. Both are copied but never compared.
     */
    public long RecordingStartSeconds;
    public long RecordingEndSeconds;

    //Section group 3
    public int IPProtocol;  // This is the current protocol in operation, could be any - wifi, gprs, lan etc.

    // Section Group 3 for WiFI data
    public boolean EnableWiFi;
    /**
     * The Wi-Fi mode, port, protocol and authentication are raw int codes, and all of them take
     * part in equals and hashCode.
     */
    public int     WiFiMode;
    /**
     * Router and direct SSID names and passwords are separate fields, each compared null-safely. A
     * null value and an empty string therefore count as different.
     */
    public String  RouterSSIDName;
    public String  DirectSSIDName;
    public String  RouterSSIDPassword;
    public String  DirectSSIDPassword;

    public int     WiFiPort;
    public int     WiFiProtocol;
    public int     WiFiAuthentication;


    //Section Group 4 for Neutral sensor
    public int     NeutralCurrentSensor;
    /**
     * NeutralCurrentSensor above is outside equals and hashCode, while this BNC value and the two
     * neutral fields after it are inside both.
     */
    public int     PrimaryNeutralCurrentBNC;
    public int     NeutralNumWraps;
    public int     NeutralAmpFlexGain;

    // IRD fields
    public boolean EnableIRDServer;
    public int     IRDClientConnectionMethod;
    public int     IRDServerPort;
    public int     IRDServerProtocol;
    /**
     * The URL is stored as given, with no parsing or format check. It and the client password are
     * compared null-safely by equals.
     */
    public String  IRDServerUrl;
    public String  IRDClientPassword;
    /**
     * Not compared by equals or hashCode.
     */
    public String  IRDSerialNumber;

    // GPRS fields
    public boolean EnableGPRS;
    public String GPRSAPN;               // Access Point Name
    public String GPRSPIN;               // Specific Sim card PIN
    public String GPRSUserName;          // UserName
    public String GPRSPassword;          // Password
    /**
     * Protocol, port and authentication are raw ints with no range check in their setters.
     */
    public int GPRSProtocol;            // Protocol.
    public int GPRSPort;           // Port
    public int GPRSAuthentication;       // Authentication protocol

    /**
     * The accessors from here on read or write one field with no validation, null check or copy.
     * The only exceptions are the IP, gateway and subnet setters, which convert an int to text
     * first.
     */
    public String getPELName()
    {
        return PELName;
    }

    public void setPELName(String PELName)
    {
        this.PELName = PELName;
    }

    public String getPELLocation()
    {
        return PELLocation;
    }

    public void setPELLocation(String PELLocation)
    {
        this.PELLocation = PELLocation;
    }

    public String getPELModel()
    {
        return PELModel;
    }

    public void setPELModel(String PELModel)
    {
        this.PELModel = PELModel;
    }

    public String getPELSerial()
    {
        return PELSerial;
    }

    public void setPELSerial(String PELSerial)
    {
        this.PELSerial = PELSerial;
    }

    public String getStatusMsg()
    {
        return StatusMsg;
    }

    public void setStatusMsg(String statusMsg)
    {
        StatusMsg = statusMsg;
    }

    public String getSDCardCapacity()
    {
        return SDCardCapacity;
    }

    /**
     * Takes the capacity as already formatted text; nothing here parses it or compares it with the
     * free space value.
     */
    public void setSDCardCapacity(String SDCardCapacity)
    {
        this.SDCardCapacity = SDCardCapacity;
    }

    public String getSDCardFreeSpace()
    {
        return SDCardFreeSpace;
    }

    public void setSDCardFreeSpace(String SDCardFreeSpace)
    {
        this.SDCardFreeSpace = SDCardFreeSpace;
    }

    public String getClockStatus()
    {
        return ClockStatus;
    }

    public void setClockStatus(String clockStatus)
    {
        ClockStatus = clockStatus;
    }

    public String getDSPFirmware()
    {
        return DSPFirmware;
    }

    public void setDSPFirmware(String DSPFirmware)
    {
        this.DSPFirmware = DSPFirmware;
    }

    public String getLoggerFirmware()
    {
        return LoggerFirmware;
    }

    public void setLoggerFirmware(String loggerFirmware)
    {
        LoggerFirmware = loggerFirmware;
    }

    public String getWiFiVersion() { return WiFiVersion; }

    public void setWiFiVersion(String wiFiVersion) { WiFiVersion = wiFiVersion; }

    public String getHWVersion()
    {
        return HWVersion;
    }

    public void setHWVersion(String HWVersion)
    {
        this.HWVersion = HWVersion;
    }

    /**
     * Returns the stored int unchanged; the meaning of its values is not defined in this class.
     */
    public int getAutoPowerOff()
    {
        return AutoPowerOff;
    }

    public void setAutoPowerOff(int autoPowerOff)
    {
        AutoPowerOff = autoPowerOff;
    }

    public boolean isFrontPanelLock()
    {
        return FrontPanelLock;
    }

    public void setFrontPanelLock(boolean frontPanelLock)
    {
        FrontPanelLock = frontPanelLock;
    }

    public long getPELSeconds()
    {
        return PELSeconds;
    }

    /**
     * Overwrites the stored seconds directly. Since equals compares this field, setting it alone
     * can make two otherwise equal snapshots unequal.
     */
    public void setPELSeconds(long PELSeconds)
    {
        this.PELSeconds = PELSeconds;
    }

    public String getBtPairingCode()
    {
        return BtPairingCode;
    }

    public void setBtPairingCode(String btPairingCode)
    {
        BtPairingCode = btPairingCode;
    }

    public String getBtDeviceName()
    {
        return BtDeviceName;
    }

    public void setBtDeviceName(String btDeviceName)
    {
        BtDeviceName = btDeviceName;
    }

    public String getUsbDeviceName()
    {
        return UsbDeviceName;
    }

    public void setUsbDeviceName(String usbDeviceName)
    {
        UsbDeviceName = usbDeviceName;
    }

    public String getMacAddress()
    {
        return MacAddress;
    }

    public void setMacAddress(String macAddress)
    {
        MacAddress = macAddress;
    }

    public int getUdpPortNumber()
    {
        return UdpPortNumber;
    }

    public void setUdpPortNumber(int udpPortNumber)
    {
        UdpPortNumber = udpPortNumber;
    }

    public String getStatusMsgPg2()
    {
        return StatusMsgPg2;
    }

    public void setStatusMsgPg2(String statusMsgPg2)
    {
        StatusMsgPg2 = statusMsgPg2;
    }

    public String getNetworkPassword()
    {
        return NetworkPassword;
    }

    public void setNetworkPassword(String networkPassword)
    {
        NetworkPassword = networkPassword;
    }

    public boolean isEnableBluetooth()
    {
        return EnableBluetooth;
    }

    public void setEnableBluetooth(boolean enableBluetooth)
    {
        EnableBluetooth = enableBluetooth;
    }

    public boolean isEnableDHCP()
    {
        return EnableDHCP;
    }

    public void setEnableDHCP(boolean enableDHCP)
    {
        EnableDHCP = enableDHCP;
    }

    public String getIpAddress()
    {
        return IpAddress;
    }

    public void setIpAddress(int Address)
    {
        String IP = intAddresstoString(Address);
        IpAddress = IP;
    }

    public String getGatewayAddress()
    {
        return GatewayAddress;
    }

    public void setGatewayAddress(int Address)
    {
        String gatewayIP = intAddresstoString(Address);
        GatewayAddress = gatewayIP;
    }

    public String getSubnetMask()
    {
        return SubnetMask;
    }

    public void setSubnetMask(int Address)
    {
        String netmask = intAddresstoString(Address);
        SubnetMask = netmask;
    }

    public int getBtVisability()
    {
        return BtVisability;
    }

    public void setBtVisability(int btVisability)
    {
        BtVisability = btVisability;
    }

    public boolean isEnablePassword()
    {
        return EnablePassword;
    }

    public void setEnablePassword(boolean enablePassword)
    {
        EnablePassword = enablePassword;
    }

    /**
     * IPProtocol is part of both equals and hashCode, so switching it alone makes two snapshots
     * unequal.
     */
    public int getIPProtocol() { return IPProtocol;};

    public void setIPProtocol(int ipProtocol) { IPProtocol = ipProtocol;};

    public String getStatusMsgPg3()
    {
        return StatusMsgPg3;
    }

    public void setStatusMsgPg3(String statusMsgPg3)
    {
        StatusMsgPg3 = statusMsgPg3;
    }

    public int getDistSystem()
    {
        return DistSystem;
    }

    public void setDistSystem(int distSystem)
    {
        DistSystem = distSystem;
    }

    public int getFreqMode()
    {
        return FreqMode;
    }

    public void setFreqMode(int freqMode)
    {
        FreqMode = freqMode;
    }

    public int getVoltageRatioMode1()
    {
        return VoltageRatioMode1;
    }

    public void setVoltageRatioMode1(int voltageRatioMode1)
    {
        VoltageRatioMode1 = voltageRatioMode1;
    }

    public int getVoltageRatioMode2()
    {
        return VoltageRatioMode2;
    }

    public void setVoltageRatioMode2(int voltageRatioMode2)
    {
        VoltageRatioMode2 = voltageRatioMode2;
    }

    public int getNumWraps()
    {
        return NumWraps;
    }

    public void setNumWraps(int numWraps)
    {
        NumWraps = numWraps;
    }

    public int getAmpFlexGain()
    {
        return AmpFlexGain;
    }

    public void setAmpFlexGain(int ampFlexGain)
    {
        AmpFlexGain = ampFlexGain;
    }

    public int getPrimaryVoltage1()
    {
        return PrimaryVoltage1;
    }

    public void setPrimaryVoltage1(int primaryVoltage1)
    {
        PrimaryVoltage1 = primaryVoltage1;
    }

    public int getSecondaryVoltage1()
    {
        return SecondaryVoltage1;
    }

    public void setSecondaryVoltage1(int secondaryVoltage1)
    {
        SecondaryVoltage1 = secondaryVoltage1;
    }

    public int getPrimaryCurrent1()
    {
        return PrimaryCurrent1;
    }

    public void setPrimaryCurrent1(int primaryCurrent1)
    {
        PrimaryCurrent1 = primaryCurrent1;
    }

    public int getSecondaryCurrent1()
    {
        return SecondaryCurrent1;
    }

    public void setSecondaryCurrent1(int secondaryCurrent1)
    {
        SecondaryCurrent1 = secondaryCurrent1;
    }

    public int getPrimaryCurrent2()
    {
        return PrimaryCurrent2;
    }

    public void setPrimaryCurrent2(int primaryCurrent2)
    {
        PrimaryCurrent2 = primaryCurrent2;
    }

    public int getSecondaryCurrent2()
    {
        return SecondaryCurrent2;
    }

    public void setSecondaryCurrent2(int secondaryCurrent2)
    {
        SecondaryCurrent2 = secondaryCurrent2;
    }

    public int getPrimaryCurrent3()
    {
        return PrimaryCurrent3;
    }

    public void setPrimaryCurrent3(int primaryCurrent3)
    {
        PrimaryCurrent3 = primaryCurrent3;
    }

    public int getSecondaryCurrent3()
    {
        return SecondaryCurrent3;
    }

    public void setSecondaryCurrent3(int secondaryCurrent3)
    {
        SecondaryCurrent3 = secondaryCurrent3;
    }

    public int getSensorRange()
    {
        return SensorRange;
    }

    public void setSensorRange(int sensorRange)
    {
        SensorRange = sensorRange;
    }

    public int getCurrentSensor()
    {
        return CurrentSensor;
    }

    public void setCurrentSensor(int currentSensor)
    {
        CurrentSensor = currentSensor;
    }

    public int getNeutralNumWraps()
    {
        return NeutralNumWraps;
    }

    public void setNeutralNumWraps(int neutralNumWraps)
    {
        NeutralNumWraps = neutralNumWraps;
    }

    public int getNeutralAmpFlexGain()
    {
        return NeutralAmpFlexGain;
    }

    public void setNeutralAmpFlexGain(int neutralAmpFlexGain)
    {
        NeutralAmpFlexGain = neutralAmpFlexGain;
    }

    public int getPrimaryNeutralCurrentBNC()
    {
        return PrimaryNeutralCurrentBNC;
    }

    public void setPrimaryNeutralCurrentBNC(int primaryNeutralCurrentBNC)
    {
        PrimaryNeutralCurrentBNC = primaryNeutralCurrentBNC;
    }

    public int getNeutralCurrentSensor()
    {
        return NeutralCurrentSensor;
    }

    public void setNeutralCurrentSensor(int neutralCurrentSensor)
    {
        NeutralCurrentSensor = neutralCurrentSensor;
    }

    public boolean isEnableVoltageRatio()
    {
        return EnableVoltageRatio;
    }

    public void setEnableVoltageRatio(boolean enableVoltageRatio)
    {
        EnableVoltageRatio = enableVoltageRatio;
    }

    public boolean isEnableCurrentRatio1()
    {
        return EnableCurrentRatio1;
    }

    public void setEnableCurrentRatio1(boolean enableCurrentRatio1)
    {
        EnableCurrentRatio1 = enableCurrentRatio1;
    }

    public boolean isEnableCurrentRatio2()
    {
        return EnableCurrentRatio2;
    }

    public void setEnableCurrentRatio2(boolean enableCurrentRatio2)
    {
        EnableCurrentRatio2 = enableCurrentRatio2;
    }

    public int getRecordingStatus()
    {
        return RecordingStatus;
    }

    public void setRecordingStatus(int recordingStatus)
    {
        RecordingStatus = recordingStatus;
    }

    public int getRecordingDemandPeriod()
    {
        return RecordingDemandPeriod;
    }

    public void setRecordingDemandPeriod(int recordingDemandPeriod)
    {
        RecordingDemandPeriod = recordingDemandPeriod;
    }

    /**
     * RecordingDuration is also absent from hashCode, even though the copy constructor carries it
     * over.
     */
    public int getRecordingDuration() { return RecordingDuration; }

    public void setRecordingDuration(int recordingDuration) { RecordingDuration = recordingDuration; }

    public String getRecordingSessionName()
    {
        return RecordingSessionName;
    }

    public void setRecordingSessionName(String recordingSessionName)
    {
        RecordingSessionName = recordingSessionName;
    }

    public boolean isRecordOneSecondTrends()
    {
        return RecordOneSecondTrends;
    }

    public void setRecordOneSecondTrends(boolean recordOneSecondTrends)
    {
        RecordOneSecondTrends = recordOneSecondTrends;
    }

    public boolean isRecordOneSecondHarmonics()
    {
        return RecordOneSecondHarmonics;
    }

    public void setRecordOneSecondHarmonics(boolean recordOneSecondHarmonics)
    {
        RecordOneSecondHarmonics = recordOneSecondHarmonics;
    }

    public boolean isRecord200msTrends()
    {
        return Record200msTrends;
    }

    public void setRecord200msTrends(boolean record200msTrends)
    {
        Record200msTrends = record200msTrends;
    }

    public boolean isRecordAggregatedHarmonics()
    {
        return RecordAggregatedHarmonics;
    }

    public void setRecordAggregatedHarmonics(boolean recordAggregatedHarmonics)
    {
        RecordAggregatedHarmonics = recordAggregatedHarmonics;
    }

    public long getRecordingStartSeconds()
    {
        return RecordingStartSeconds;
    }

    /**
     * Stores the value as given; no setter here keeps start and end seconds in order.
     */
    public void setRecordingStartSeconds(long recordingStartSeconds)
    {
        RecordingStartSeconds = recordingStartSeconds;
    }

    public long getRecordingEndSeconds()
    {
        return RecordingEndSeconds;
    }

    public void setRecordingEndSeconds(long recordingEndSeconds)
    {
        RecordingEndSeconds = recordingEndSeconds;
    }

    public boolean isEnableWiFi() { return EnableWiFi; }

    public void setEnableWiFi(boolean enableWiFi) { EnableWiFi = enableWiFi; }

    public int getWiFiMode() { return WiFiMode; }

    public void setWiFiMode(int wiFiMode) { WiFiMode = wiFiMode; }
    
    public String getRouterSSIDName() { return RouterSSIDName; }

    public void setRouterSSIDName(String routerSSIDName) {RouterSSIDName = routerSSIDName; }

    public String getDirectSSIDName() { return DirectSSIDName; }

    public void setDirectSSIDName(String directSSIDName) { DirectSSIDName = directSSIDName; }

    /**
     * Returns the stored password text as is, or null if it was never set.
     */
    public String getRouterSSIDPassword() { return RouterSSIDPassword;  }

    public void setRouterSSIDPassword(String routerSSIDPassword) { RouterSSIDPassword = routerSSIDPassword; }

    public String getDirectSSIDPassword() { return DirectSSIDPassword; }

    public void setDirectSSIDPassword(String directSSIDPassword) { DirectSSIDPassword = directSSIDPassword; }

    public int getWiFiPort() { return WiFiPort; }

    public void setWiFiPort(int wiFiPort) { WiFiPort = wiFiPort; }

    public int getWiFiProtocol() { return WiFiProtocol; }

    public void setWiFiProtocol(int wiFiProtocol) { WiFiProtocol = wiFiProtocol; }

    public int getWiFiAuthentication() { return WiFiAuthentication; }

    public void setWiFiAuthentication(int wiFiAuthentication) { WiFiAuthentication = wiFiAuthentication; }


    //GPRS
    public boolean isEnableGPRS() { return EnableGPRS; }

    /**
     * Only flips the flag; the GPRS fields below are kept whether this is true or false, and they
     * are still compared.
     */
    public void setEnableGPRS(boolean enableGPRS) { EnableGPRS = enableGPRS; }

    public String getGPRSAPN() { return GPRSAPN; }

    public void setGPRSAPN(String gprsAPN) { GPRSAPN = gprsAPN; }

    public String getGPRSPIN() { return GPRSPIN; }

    public void setGPRSPIN(String gprsPIN) { GPRSPIN = gprsPIN; }

    public String getGPRSUserName() { return GPRSUserName; }

    public void setGPRSUserName(String gprsUserName) {GPRSUserName = gprsUserName; }

    public String getGPRSPassword() { return GPRSPassword; }

    public void setGPRSPassword(String gprsPassword) { GPRSPassword = gprsPassword; }

    public int getGPRSProtocol() { return GPRSProtocol; }

    public void setGPRSProtocol(int gprsProtocol) { GPRSProtocol = gprsProtocol; }

    public int getGPRSPort() { return GPRSPort; }

    public void setGPRSPort(int gprsPort) { GPRSPort = gprsPort; }

    public int getGPRSAuthentication() { return GPRSAuthentication; }

    public void setGPRSAuthentication(int gprsAuthentication) { GPRSAuthentication = gprsAuthentication; }


    public boolean isEnableIRDServer() { return EnableIRDServer; }

    public void setEnableIRDServer(boolean enableIRDServer) { EnableIRDServer = enableIRDServer; }

    public int getIRDClientConnectionMethod() { return IRDClientConnectionMethod; }

    /**
     * Stores the raw int code; the allowed values are not checked here.
     */
    public void setIRDClientConnectionMethod(int irdClientConnectionMethod) { IRDClientConnectionMethod = irdClientConnectionMethod; }

    public String getIRDServerUrl() { return IRDServerUrl; }

    public void setIRDServerUrl(String irdServerUrl) { IRDServerUrl = irdServerUrl; }

    public int getIRDServerPort() { return IRDServerPort; }

    public void setIRDServerPort(int irdServerPort) { IRDServerPort = irdServerPort; }

    public int getIRDServerProtocol() { return IRDServerProtocol; }

    public void setIRDServerProtocol(int irdServerProtocol) { IRDServerProtocol = irdServerProtocol; }

    public String getIRDClientPassword() { return IRDClientPassword; }

    public void setIRDClientPassword(String irdClientPassword) { IRDClientPassword = irdClientPassword; }

    public String getIRDSerialNumber() { return IRDSerialNumber; }

    /**
     * Changing this value never affects equals or hashCode, so a collection keyed on these objects
     * keeps finding the entry.
     */
    public void setIRDSerialNumber(String irdSerialNumber) { IRDSerialNumber = irdSerialNumber; }


    public String intAddresstoString(int Address)
    {
        int[] byIP = new int[4];

        byIP[0] = (Address >> 24) & 0xff;
        byIP[1] = (Address >> 16) & 0xff;
        byIP[2] = (Address >> 8) & 0xff;
        byIP[3] = (Address) & 0xff;

        return String.format("%d.%d.%d.%d", byIP[0], byIP[1], byIP[2], byIP[3]);
    }

    /**
     * Mixes exactly the fields that equals compares, so objects that are equal always get the same
     * hash, and a field added to one method must be added to the other. Each step multiplies the
     * running result by 31 and adds that field's part, and int overflow wraps silently. A null
     * String adds 0, and a boolean adds 1231 for true or 1237 for false, the same values
     * Boolean.hashCode uses. For example, starting from 1 with AmpFlexGain 2, the first step gives
     * 31 * 1 + 2 = 33.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + AmpFlexGain;
        result = prime * result + AutoPowerOff;
        result = prime * result + ((BtDeviceName == null) ? 0 : BtDeviceName.hashCode());
        result = prime * result + ((BtPairingCode == null) ? 0 : BtPairingCode.hashCode());
        result = prime * result + BtVisability;
        result = prime * result + DistSystem;
        result = prime * result + (EnableBluetooth ? 1231 : 1237);
        result = prime * result + (EnableCurrentRatio1 ? 1231 : 1237);
        result = prime * result + (EnableCurrentRatio2 ? 1231 : 1237);
        result = prime * result + (EnableDHCP ? 1231 : 1237);
        result = prime * result + (EnableVoltageRatio ? 1231 : 1237);
        result = prime * result + FreqMode;
        result = prime * result + (FrontPanelLock ? 1231 : 1237);
        result = prime * result + ((GatewayAddress == null) ? 0 : GatewayAddress.hashCode());
        result = prime * result + ((IpAddress == null) ? 0 : IpAddress.hashCode());
        result = prime * result + ((MacAddress == null) ? 0 : MacAddress.hashCode());
        result = prime * result + NumWraps;
        result = prime * result + ((PELLocation == null) ? 0 : PELLocation.hashCode());
        result = prime * result + ((PELModel == null) ? 0 : PELModel.hashCode());
        result = prime * result + ((PELName == null) ? 0 : PELName.hashCode());
        // Folds the 64-bit value into 32 bits by xoring the high half onto the low half, which is
        // the same result Long.hashCode gives. For example, 0x100000005 gives 5 ^ 1 = 4. >>> is
        // used so the high half shifts in without sign extension.
        result = prime * result + (int)(PELSeconds ^ (PELSeconds >>> 32));
        result = prime * result + PrimaryCurrent1;
        result = prime * result + PrimaryCurrent2;
        result = prime * result + PrimaryCurrent3;
        result = prime * result + PrimaryVoltage1;
        result = prime * result + PrimaryNeutralCurrentBNC;
        result = prime * result + NeutralNumWraps;
        result = prime * result + NeutralAmpFlexGain;
        result = prime * result + (RecordOneSecondHarmonics ? 1231 : 1237);
        result = prime * result + (RecordOneSecondTrends ? 1231 : 1237);
        result = prime * result + (RecordAggregatedHarmonics ? 1231 : 1237);
        result = prime * result + (Record200msTrends ? 1231 : 1237);
        result = prime * result + RecordingDemandPeriod;
        result = prime * result + ((RecordingSessionName == null) ? 0 : RecordingSessionName.hashCode());
        result = prime * result + SecondaryCurrent1;
        result = prime * result + SecondaryCurrent2;
        result = prime * result + SecondaryCurrent3;
        result = prime * result + SecondaryVoltage1;
        result = prime * result + SensorRange;
        result = prime * result + ((SubnetMask == null) ? 0 : SubnetMask.hashCode());
        result = prime * result + UdpPortNumber;
        result = prime * result + VoltageRatioMode1;
        result = prime * result + VoltageRatioMode2;
        result = prime * result + IPProtocol;
        result = prime * result + (EnableWiFi ? 1231 : 1237);
        result = prime * result + WiFiMode;
        result = prime * result + ((RouterSSIDName == null) ? 0 : RouterSSIDName.hashCode());
        result = prime * result + ((DirectSSIDName == null) ? 0 : DirectSSIDName.hashCode());
        result = prime * result + ((RouterSSIDPassword == null) ? 0 : RouterSSIDPassword.hashCode());
        result = prime * result + ((DirectSSIDPassword == null) ? 0 : DirectSSIDPassword.hashCode());
        result = prime * result + WiFiPort;
        result = prime * result + WiFiProtocol;
        result = prime * result + WiFiAuthentication;
        result = prime * result + (EnableIRDServer ? 1231 : 1237);
        result = prime * result + IRDClientConnectionMethod;
        result = prime * result + IRDServerPort;
        result = prime * result + IRDServerProtocol;
        result = prime * result + ((IRDServerUrl == null) ? 0 : IRDServerUrl.hashCode());
        result = prime * result + ((IRDClientPassword == null) ? 0 : IRDClientPassword.hashCode());
        result = prime * result + (EnableGPRS ? 1231 : 1237);
        result = prime * result + ((GPRSAPN == null) ? 0 : GPRSAPN.hashCode());
        result = prime * result + ((GPRSPIN == null) ? 0 : GPRSPIN.hashCode());
        result = prime * result + ((GPRSUserName == null) ? 0 : GPRSUserName.hashCode());
        // Uses the same null rule as the other strings, written with the test reversed; null still
        // adds 0.
        result = prime * result + ((GPRSPassword != null) ? GPRSPassword.hashCode() : 0);
        result = prime * result + GPRSProtocol;
        result = prime * result + GPRSPort;
        result = prime * result + GPRSAuthentication;

        return result;
    }

    /**
     * Returns true only for another object of exactly this class whose compared fields all match.
     * The checks run in turn and return false at the first mismatch. Their order does not change
     * the result, but the set of fields must stay identical to the set used in hashCode.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Identity shortcut: an object equals itself before any field is read.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requiring the exact class keeps the test symmetric: an object of a subclass and an
        // object of this class never compare equal, in either direction.
        if (getClass() != obj.getClass())
            return false;
        // The cast cannot fail here, because the class check above has already passed.
        PELConfigInstrument other = (PELConfigInstrument) obj;
        if (AmpFlexGain != other.AmpFlexGain)
            return false;
        if (AutoPowerOff != other.AutoPowerOff)
            return false;
        // Every String field below follows this null-safe pattern: two nulls match, exactly one
        // null fails, and otherwise String.equals decides, which is case-sensitive.
        if (BtDeviceName == null)
        {
            if (other.BtDeviceName != null)
                return false;
        }
        else if (!BtDeviceName.equals(other.BtDeviceName))
            return false;
        if (BtPairingCode == null)
        {
            if (other.BtPairingCode != null)
                return false;
        }
        else if (!BtPairingCode.equals(other.BtPairingCode))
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
        if (GatewayAddress == null)
        {
            if (other.GatewayAddress != null)
                return false;
        }
        else if (!GatewayAddress.equals(other.GatewayAddress))
            return false;
        if (IpAddress == null)
        {
            if (other.IpAddress != null)
                return false;
        }
        else if (!IpAddress.equals(other.IpAddress))
            return false;
        if (MacAddress == null)
        {
            if (other.MacAddress != null)
                return false;
        }
        else if (!MacAddress.equals(other.MacAddress))
            return false;
        if (NeutralAmpFlexGain != other.NeutralAmpFlexGain)
            return false;
        if (NeutralNumWraps != other.NeutralNumWraps)
            return false;
        if (NumWraps != other.NumWraps)
            return false;
        if (PELLocation == null)
        {
            if (other.PELLocation != null)
                return false;
        }
        else if (!PELLocation.equals(other.PELLocation))
            return false;
        if (PELModel == null)
        {
            if (other.PELModel != null)
                return false;
        }
        else if (!PELModel.equals(other.PELModel))
            return false;
        if (PELName == null)
        {
            if (other.PELName != null)
                return false;
        }
        else if (!PELName.equals(other.PELName))
            return false;
        // Requires the device seconds to match exactly, so snapshots whose PELSeconds differ by
        // one compare unequal even when every setting is the same.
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
            // All four record flags are compared, while RecordingStatus, RecordingDuration and the
            // start and end seconds are not.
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
        if (RecordingSessionName == null)
        {
            if (other.RecordingSessionName != null)
                return false;
        }
        else if (!RecordingSessionName.equals(other.RecordingSessionName))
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
        if (SubnetMask == null)
        {
            if (other.SubnetMask != null)
                return false;
        }
        else if (!SubnetMask.equals(other.SubnetMask))
            return false;
        if (UdpPortNumber != other.UdpPortNumber)
            return false;
        if (VoltageRatioMode1 != other.VoltageRatioMode1)
            return false;
        if (VoltageRatioMode2 != other.VoltageRatioMode2)
            return false;
        // IPProtocol is compared before the Wi-Fi block, and a mismatch here ends the test before
        // any SSID string is read.
        if (IPProtocol != other.IPProtocol)
            return false;
        if (EnableWiFi != other.EnableWiFi)
            return false;
        if (RouterSSIDName == null)
        {
            if (other.RouterSSIDName != null)
                return false;
        }
        else if (!RouterSSIDName.equals(other.RouterSSIDName))
            return false;

        if (DirectSSIDName == null)
        {
            if (other.DirectSSIDName != null)
                return false;
        }
        else if (!DirectSSIDName.equals(other.DirectSSIDName))
            return false;

        if (RouterSSIDPassword == null)
        {
            if (other.RouterSSIDPassword != null)
                return false;
        }
        else if (!RouterSSIDPassword.equals(other.RouterSSIDPassword))
            return false;

        if (DirectSSIDPassword == null)
        {
            if (other.DirectSSIDPassword != null)
                return false;
        }
        else if (!DirectSSIDPassword.equals(other.DirectSSIDPassword))
            return false;

        if (WiFiPort != other.WiFiPort)
            return false;
        // The Wi-Fi ints are checked in a different order from the one hashCode mixes them in;
        // only the set of fields has to match between the two methods, not the order.
        if (WiFiAuthentication != other.WiFiAuthentication)
            return false;
        if (WiFiProtocol != other.WiFiProtocol)
            return false;
        if (WiFiMode != other.WiFiMode)
            return false;

        // The IRD block compares the enable flag, connection method, port, protocol, URL and
        // password, but not IRDSerialNumber.
        if (EnableIRDServer != other.EnableIRDServer)
            return false;
        if (IRDClientConnectionMethod != other.IRDClientConnectionMethod)
            return false;
        if (IRDServerPort != other.IRDServerPort)
            return false;
        if (IRDServerProtocol != other.IRDServerProtocol)
            return false;
        if (IRDServerUrl == null)
        {
            if (other.IRDServerUrl != null)
                return false;
        }
        else if (!IRDServerUrl.equals(other.IRDServerUrl))
            return false;
        if (IRDClientPassword == null)
        {
            if (other.IRDClientPassword != null)
                return false;
        }
        else if (!IRDClientPassword.equals(other.IRDClientPassword))
            return false;

        // The GPRS block is compared whether or not GPRS is enabled, so a stale APN or PIN still
        // makes two snapshots unequal.
        if (EnableGPRS != other.EnableGPRS)
            return false;

        if (GPRSAPN == null) {
            if (other.GPRSAPN != null)
                return false;
        }
        else if (!GPRSAPN.equals(other.GPRSAPN))
            return false;

        if (GPRSPIN == null) {
            if (other.GPRSPIN != null)
                return false;
        }
        else if (!GPRSPIN.equals(other.GPRSPIN))
            return false;

        if (GPRSUserName == null) {
            if (other.GPRSUserName != null)
                return false;
        }
        else if (!GPRSUserName.equals(other.GPRSUserName))
            return false;

        if (GPRSPassword == null) {
            if (other.GPRSPassword != null)
                return false;
        }
        else if (!GPRSPassword.equals(other.GPRSPassword))
            return false;

        if (GPRSProtocol != other.GPRSProtocol)
            return false;
        if (GPRSPort != other.GPRSPort)
            return false;
        if (GPRSAuthentication != other.GPRSAuthentication)
            return false;

        // Reached only when every compared field matched. Fields outside equals, such as status
        // messages, version strings and recording times, never influence this result.
        return true;
    }
}
