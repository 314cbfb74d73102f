/*
 * Bridges callers to the native peljni library and carries its instrument traffic. Most instrument
 * operations are native methods that take a handle returned by one of the init methods. The Java
 * side owns the transport: writeBytes and reReadBytes move bytes over Bluetooth (type 3) or IP
 * (type 4) and hand each response, tagged with its iocontext, to the native ProcessResponsePacket.
 * IP traffic goes over the socket from connectSocket while isConnected is true and no ScanIPSubnet
 * is running; otherwise it uses the calling thread's datagram, so getNewDatagram must run on that
 * thread first.
 */
package com.raldanex.peljni;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * PEL JNI Generic Class
 * <p>
 * Java Wrapper for the native code JNI methods in libpeljni.so
 * </p>
 */

public class PELWrapper implements PELInterface{
	//one datagram socket per thread
	protected ThreadLocal<DatagramSocket> ds = new ThreadLocal<DatagramSocket>();
	/**
	 * TCP connection made by connectSocket; used for IP traffic only while isConnected is true, no
	 * scan runs and ipProtocol is TCP.
	 */
	private Socket connectedSocket;
	/**
	 * The datagram of the thread that called connectSocket over UDP; after that call other threads
	 * use it too.
	 */
	private DatagramSocket connectedDatagram;
	private String IPAddress;
	/**
	 * Starts at 3041 and is replaced by the port passed to connectSocket.
	 */
	private int port = 3041;
	/**
	 * Chooses between connectedDatagram and connectedSocket in closeSocket, writeBytes and
	 * reReadBytes.
	 */
	private PELIPSender.PELIPProtocol ipProtocol;
	/**
	 * Together with isScanning, this decides whether IP traffic uses the shared connection or the
	 * calling thread's own datagram.
	 */
	private boolean isConnected = false;
	private boolean isScanning = false;
	private static ExecutorService threadPool = Executors.newCachedThreadPool();
	

    // Load the JNI library
    static 
    {
        // Runs once, when the class is initialised, so the library is loaded before any native
        // method here can be called.
        System.loadLibrary("peljni");
    }
    /**
     * Must be set through setBTListener before any Bluetooth call; while it is null,
     * isBTSocketConnected, closeBTSocket and a type 3 writeBytes throw NullPointerException.
     */
    private PELBluetoothListener bl;
    
    /**
     * Static, so every instance shares these handles and each init call overwrites the value
     * stored by the one before.
     */
    private static long commPortPtr;
    private static long configInstrPtr;
    private static long realtimePtr;
    
    @Override
	public long initConnectedInstrument() {
		commPortPtr = initInstConnectedPointer();
		return commPortPtr;
	}
    @Override
	public long initConfigInstSheet() {
		configInstrPtr = initConfigInstSheetPointer();
		return configInstrPtr;
	}
    @Override
	public long initRealtimeView() {
		realtimePtr = initPELRealtimeViewPointer();
		return realtimePtr;
	}
	
    
    @Override
	public int configureConnectedInstrument(long pcsap, boolean useIRD){
		return configInst(pcsap, useIRD);
	}
	
	@Override
	public boolean openConInstPort(long cip, byte[] _ip, int _pt, int _ipProt){
		return  cinstOpenPort(cip, _ip, _pt, _ipProt);
	}
    

	@Override
	public boolean startIRDConn(long cip, byte[] _ip, String serial, String pass )
	{
		return cinstConnectIRD(cip, _ip, serial, pass);
	}
	
	@Override
	public void closeConInstPort(long pcip)
	{
		cinstClosePort(pcip);
	}
	 
	@Override
	public boolean openConInstBT(long pcip) {
		return cinstOpenBT(pcip);
	}

    @Override
	public native int getInstIP(long cip);

	@Override
	public int getInstrumentConnectionStatus(long cip)
	{
		return getInstConnStatus(cip);
	}
	@Override
	public int getInstrumentBaudRate(long cip)
	{
		return getBaud(cip);
	}
	@Override
	public String getInstrumentName(long cip)
	{
		return GetInstNameString(cip);
	}
	@Override
	public String getSerialNumber(long cip)
	{
		return GetInstSerialString(cip);
	}
	@Override
	public String getModelName(long cip)
	{
		return GetInstModelString(cip);
	}
	@Override
	public native void startRealTime(long cip, long viewPointer, PELRealtimeValues realtimeValues);
	@Override
	public native boolean CheckPassword(long configPointer);
	@Override
	public native int getEstimatedRecordingDays(long csap,int recessTmIdx,boolean twoWires,boolean eventsOn);
	@Override
	public native int validateRecordingTimes(long configPointer,long startTime, long endTime, int ratio, int numOfChans, int measType);
	@Override
	public native void readConfig(long cip, long csap, PELConfigInstrument pci);
	@Override
	public native int writeConfig(long cip, long csap,PELConfigInstrument pci, int validationFlags);
	@Override
	public native void setTime(long cip, long timeToSet,long systemTime, boolean maintainGridData);
	
	@Override
	public native int getMemoryStatus(long cip);
	@Override
	public native int getRecordingStatus(long cip);
	@Override
	public native void stopRecording(long cip,long prtvp);  
	/**
	 * Also reached through getInstrumentConnectionStatus and getInstrumentBaudRate, which pass the
	 * handle through unchanged.
	 */
	@Override
	public native int getInstConnStatus(long cip);
	@Override
	public native int getBaud(long cip);
	@Override
	public boolean getNewDatagram()
	{
		// Replaces this thread's socket with a new one bound to any free local port; on
		// SocketException the thread keeps whatever socket it had before and false is returned.
		try{
			ds.set(new DatagramSocket());
			ds.get().setReuseAddress(true);
		}
		catch(SocketException e){
			Log.d("PELJNI_Java",e.getMessage());
			return false;
		}
		return true;
	}
	@Override
	public void setBTListener(PELBluetoothListener blTemp){
		bl = blTemp;
	}
	@Override
	public boolean isBTSocketConnected(){
		return bl.isBTSocketOpen();
	}
	@Override
	public boolean closeBTSocket(){
		return bl.closeBTSocket();
	}
	/**
	 * While connected and not scanning, closes the shared connection and clears isConnected.
	 * Otherwise it closes the calling thread's datagram, which throws NullPointerException if
	 * getNewDatagram never ran on that thread. For UDP the shared datagram is the connecting
	 * thread's own socket, so closing one closes both.
	 */
	@Override
	public boolean closeSocket(){
		if(isConnected && ! isScanning){
			if(ipProtocol==PELIPSender.PELIPProtocol.UDP){
				connectedDatagram.close();
				isConnected = false;
				return connectedDatagram.isClosed();
			} else {//TCP
				try{
					connectedSocket.close();
					isConnected = false;
					return connectedSocket.isClosed();
				} catch(IOException e){
					Log.d("PELJNI_Java",e.getMessage());
					return false;
				}
			}
		} else {//not connected or scanning: close this thread's datagram socket
			ds.get().close();
			return ds.get().isClosed();
		}
	}
	/**
	 * Blocks until the transport returns a response, then passes it to the native side with the
	 * same iocontext. Any type other than 3 or 4 is only logged: nothing is sent and no response
	 * is processed.
	 */
	@Override
	public void writeBytes(final byte[] data, final int length, final int type, final int iocontext){
		//sends the command and feeds the response back to the native code
		
		if(type==3){//bluetooth
			byte[] responsePacket = bl.writeBytes(data);
			processResponseBytes(responsePacket, iocontext);
		} else if(type==4){
			PELIPSender ipInterface;
			if(isConnected && ! isScanning){
				if(ipProtocol==PELIPSender.PELIPProtocol.UDP){
					Log.d("PELJNI_Java","Writing Bytes to " + connectedDatagram.getInetAddress() + ":" + connectedDatagram.getPort() + " via UDP");
					ipInterface = new PELUDPSender(connectedDatagram,data,iocontext);
				} else {//TCP
					Log.d("PELJNI_Java","Writing Bytes to " + connectedSocket.getInetAddress() + ":" + connectedSocket.getPort() + " via TCP");
					ipInterface = new PELTCPSender(connectedSocket,data,iocontext);
				}
			} else {//not connected or scanning
				ipInterface = new PELUDPSender(ds.get(),data,iocontext);
			}
			byte[] responseBytes = ipInterface.writeBytes();
			processResponseBytes(responseBytes,iocontext);
		} else {
			Log.d("PELJNI_Java","Invalid Connection Type");
		}
	}
	
	/**
	 * Reads one more response without sending anything. It picks a socket by the same rule as
	 * writeBytes. A Bluetooth type is ignored without a log message.
	 */
	public void reReadBytes(final int type, final int iocontext){
		if(type == 4){
			Log.v("PELJNI_Java","Re-Reading");
			PELIPSender ipInterface;
			if(isConnected && ! isScanning){
				if(ipProtocol==PELIPSender.PELIPProtocol.UDP){
					ipInterface = new PELUDPSender(connectedDatagram,iocontext);
				} else {//TCP
					ipInterface = new PELTCPSender(connectedSocket,iocontext);
				}			
			} else {//not connected or scanning
				ipInterface = new PELUDPSender(ds.get(),iocontext);
			}
			byte[] responseBytes = ipInterface.readBytes();
			processResponseBytes(responseBytes,iocontext);
		} else if(type !=3){//if it's bluetooth do nothing
			Log.d("PELJNI_Java","Invalid Connection Type");
		}
	}
	public native static void ProcessResponsePacket(byte[] response, long ioc);


	/**
	 * Static, so a response can be handed to the native code without an instance.
	 */
	public static void processResponseBytes(byte[] responseHeadless, long ioc){
		ProcessResponsePacket(responseHeadless, ioc);
	}
	@Override
	public native String GetInstNameString(long cip);
	@Override
	public native String GetInstSerialString(long cip);
	@Override
	public native String GetInstModelString(long cip);

	/**
	 * The native scan fills the device list that PELDevice holds. A null list becomes an empty
	 * one, so callers never receive null.
	 */
	@Override
	public List<PELDevice> ScanCurrentSubnet(byte[] _ip, int _pt){
		ScanSubnet(_ip,_pt);
		ArrayList<PELDevice> toReturn = PELDevice.getFoundDevices();
		int size = 0;
		if(toReturn!=null)
			size=toReturn.size();
		else
			toReturn = new ArrayList<PELDevice>();
		Log.d("PELJNI_Java","Scan Results: " + size);
		return toReturn;
	}
	
	
	public List<PELDevice> ScanIPSubnet(byte[] IPAddress, final int port){
		isScanning = true;
		final List<PELDevice> devices = new CopyOnWriteArrayList<PELDevice>();
		final ExecutorService threadPool = Executors.newCachedThreadPool();
		// The count matches the 253 tasks, and each task counts down exactly once, whether or not
		// it finds a device.
		final CountDownLatch latch = new CountDownLatch(253);
		for(int i=1;i<=253;i++){
			final int index = i;//only final variables can be accessed by an inner class
			threadPool.submit(new Runnable(){
				@Override
				public void run(){
					// Arrays.copyOf pads a shorter array with zeros, so the copy always has four
					// bytes.
					byte[] toSearch = Arrays.copyOf(IPAddress, 4);//cloned - prevents concurrent modification of the passed in IP address
					toSearch[3] = (byte) index;//set the last byte of the ip for this thread
					PELDevice device = ScanAddress(toSearch,port);
					if(device !=null){
						devices.add(device);//thread safe, since datatype is concurrent list:CopyOnWriteArrayList
					}
					latch.countDown();
				}
			});
		}
		try{
			// If five minutes pass first, completed is false and the list returned holds only the
			// devices found so far. Tasks still running may add to it afterwards.
			boolean completed = latch.await(5, TimeUnit.MINUTES);
			Log.d("PELWrapper","Done waiting for search; " + (completed?"Everyone reported in":"I gave up"));
		} catch(InterruptedException e){
			// Interruption stops the remaining probes; the devices found so far are still
			// returned.
			threadPool.shutdownNow();
		}
		isScanning = false;
		return devices;
	}
	
	
	@Override
	public boolean connectSocket(int _ip, int _pt, int connectionType) {
		//connectionType 0 is UDP, anything else is TCP
		int[] IPByteArray = new int[4];
		// _ip packs the address with the first octet in the top byte. For example, 0xC0A8010A
		// gives 192, 168, 1, 10, and so 192.168.1.10.
		IPByteArray[0] = (_ip>>24)&(0x000000FF);
		IPByteArray[1] = (_ip>>16)&(0x000000FF);
		IPByteArray[2] = (_ip>>8)&(0x000000FF);
		IPByteArray[3] = (_ip)&(0x000000FF);
		IPAddress = String.format("%d.%d.%d.%d", IPByteArray[0],IPByteArray[1],IPByteArray[2],IPByteArray[3]);//IP Address of the instr you want to talk to
		port = _pt;
		if(connectionType==0){
			Log.d("PELJNI_Java","Connecting to " + IPAddress + ":" + port + " via UDP");
			ipProtocol = PELIPSender.PELIPProtocol.UDP;
			try {
				InetAddress IPAddressFormatted;
				IPAddressFormatted = InetAddress.getByName(IPAddress);
				InetSocketAddress ISA = new InetSocketAddress(IPAddressFormatted,_pt);
				// A receive on this socket waits at most 60 seconds.
				ds.get().setSoTimeout(60000);
				// Connecting makes the socket exchange datagrams only with this address and port.
				// Failures are only logged, so the result comes from isConnected().
				ds.get().connect(ISA);//connect to (filter packets sent to/from) PEL
			} catch (UnknownHostException e) {
				Log.d("PELJNI_Java","UDP UnknownHostException: " + e.getMessage());
			} catch (SocketException e) {
				Log.d("PELJNI_Java","UDP SocketException: " + e.getMessage());
			}
			// Stored even when connect failed; isConnected records whether it actually succeeded.
			connectedDatagram = ds.get();
			isConnected =  ds.get().isConnected();
		} else {//TCP
			//make  a new socket
			Log.d("PELJNI_Java","Connecting to " + IPAddress + ":" + port + " via TCP");
			ipProtocol = PELIPSender.PELIPProtocol.TCP;
			try {
				InetAddress IPAddressFormatted;
				IPAddressFormatted = InetAddress.getByName(IPAddress);
				// Each TCP call creates a new socket; the connect times out after 10 seconds.
				connectedSocket = new Socket();
				connectedSocket.connect(new InetSocketAddress(IPAddressFormatted, _pt), 10000);//connect with timeout of 10 seconds
			} catch (UnknownHostException e) {
				Log.d("PELJNI_Java","TCP UnknownHostException: " + e.getMessage());
			} catch (IOException e) {
				Log.d("PELJNI_Java","TCP IOException: " + e.getMessage());
			}
			isConnected = connectedSocket.isConnected();
		}
		return isConnected;
	}
    
    /**
     * configInst, cinstOpenPort, cinstClosePort, cinstOpenBT and cinstConnectIRD are the native
     * targets of the wrappers near the top, which pass their arguments through unchanged.
     */
    @Override
	public native int  configInst(long cip, boolean isUsed);
    @Override
	public	native boolean cinstOpenPort(long cip, byte[] _ip, int _pt, int _ipProt);
    @Override
	public native void  cinstClosePort(long cip);
    @Override
	public native boolean cinstOpenBT(long cip);
 	@Override
	public native void ScanSubnet(byte[] ip,int port);
 	@Override
	public native PELDevice ScanAddress(byte[] ip,int port);
    @Override
	public native boolean cinstConnectIRD(long cip, byte[] _ip, String _serial, String _pass);
    @Override
	public native boolean SetConfigLock(long cip, long PersistentConfigurationSheetAndPointer);
    @Override
	public native boolean CheckConfigLock(long cip, long PersistentConfigurationSheetAndPointer);
    
 	@Override
	public native int getDistributionSystem(long cip);
	@Override
	public native void formatMemory(long cip);
    @Override
	public native void cancelRealTime(long cip);
    @Override
	public native String GetNetworkPassword(long cip);
    
    //Pointer initialisation functions
 	@Override
	public native long initInstConnectedPointer();
 	/**
 	 * Each returns the handle that the matching init wrapper stores in its static pointer field.
 	 */
 	@Override
	public native long initConfigInstSheetPointer();
 	@Override
	public native long initPELRealtimeViewPointer();
    
}
