/*
 * Most interface methods forward a pointer handle to a native method, and the init methods also
 * keep the returned handles in static fields. The wrapper owns the sockets: writeBytes and
 * reReadBytes pick a transport by connection type, with 4 meaning IP and 3 meaning Bluetooth, and
 * every received buffer goes to the native ProcessResponsePacket. Shared state decides the IP
 * path: isConnected and ipProtocol choose between the connected TCP socket, the connected datagram
 * and the calling thread's datagram. getNewDatagram must run on a thread before that thread uses
 * the UDP path. ScanIPSubnet sets isScanning, which the scanning variants and closeSocket check.
 */
package com.raldanex.pel.peljni;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Java side of the PEL library: JNI bindings to native-lib, plus the
 * UDP, TCP and Bluetooth I/O used to talk to the instrument.
 */
public class PELWrapper implements PELInterface {
  private final static String LOGTAG_JNI = "PELJNI_Java";
    private final static String LOGTAG_SCAN = "PELWrapper";



  private static ExecutorService threadPool = Executors.newCachedThreadPool();
  /**
   * The handles are static, so every instance shares them and the last init call wins.
   */
  private static long commPortPtr;
  private static long configInstrPtr;
  private static long realtimePtr;

  /**
   * Each thread has its own datagram socket; on a thread that never called getNewDatagram,
   * ds.get() is null.
   */
  protected ThreadLocal<DatagramSocket> ds = new ThreadLocal<DatagramSocket>();
  /**
   * Raised for the whole of ScanIPSubnet; while true, closeSocket refuses, and only then do the
   * scanning read and write methods act.
   */
  private boolean isScanning;
  private boolean isConnected;
  private Socket connectedSocket;
  private DatagramSocket connectedDatagram;
  private PELIPSender.PELIPProtocol ipProtocol;
  private String IPAddress;
  /**
   * Replaced by connectSocket; 3041 holds only until the first connect.
   */
  private int port = 3041;
  private PELBluetoothListener bl;

    /**
     * Index i in both arrays belongs to host address i+1 in the scanned subnet, so indexes run 0
     * to 253.
     */
    private DatagramSocket[] scanningSockets;
    private final int numPorts = 254;
    private PELUDPSender[] scanningUDPSenders;

    static {
    // Runs when the class is loaded, before any native method can be called; if the library cannot
    // be loaded, class initialisation fails with UnsatisfiedLinkError.
    System.loadLibrary("native-lib");
  }
  @Override
  public long initConnectedInstrument() {
    commPortPtr = initInstConnectedPointer();
    return commPortPtr;
  }
  @Override
  public long initConfigInstSheet(){
    configInstrPtr = initConfigInstSheetPointer();
    return configInstrPtr;
  }
  @Override
  public long initRealtimeView(){
    realtimePtr = initPELRealtimeViewPointer();
    return  realtimePtr;
  }
  @Override
  public int configureConnectedInstrument(long mainBackgroundMonitorPointer, boolean checkresponse)
  {
    return configInst(mainBackgroundMonitorPointer,checkresponse);
  }
  @Override
  public boolean openConInstPort(long mainBackgroundMonitorPointer, byte[] ipAddressArray, int port,int protocol)
  {
    return  cinstOpenPort( mainBackgroundMonitorPointer, ipAddressArray,port,protocol);
  }
  @Override
  public boolean startIRDConn(long mainBackgroundMonitorPointer, byte[] ipAddrStr, String serial, String password)
  {
    return  cinstConnectIRD( mainBackgroundMonitorPointer, ipAddrStr,serial,password);
  }
  /**
   * Realtime is cancelled before the port is closed, so no realtime exchange is left running on a
   * closed port.
   */
  @Override
  public void closeConInstPort(long mainBackgroundMonitorPointer)
  {
    cancelRealtime( mainBackgroundMonitorPointer);
    cinstClosePort(mainBackgroundMonitorPointer);
  }
  @Override
  public boolean openConInstBT(long mainBackgroundMonitorPointer){
    return cinstOpenBT(mainBackgroundMonitorPointer);
  }
  @Override
  public int getInstrumentConnectionStatus(long inst_connected_pointer) {
    return getInstConnStatus(inst_connected_pointer);
  }
  @Override
  public int getInstrumentBaudRate(long inst_connected_pointer) {
    return getBaud(inst_connected_pointer);
  }
  @Override
  public String getInstrumentName(long inst_connected_pointer) {
    return GetInstNameString(inst_connected_pointer);
  }
  @Override
  public String getSerialNumber(long inst_connected_pointer) {
    return GetInstSerialString(inst_connected_pointer);
  }
  @Override
  public String getModelName(long inst_connected_pointer) {
    return GetInstModelString(inst_connected_pointer);
  }
  @Override
  public boolean getModelIs105OrLater(long inst_connected_pointer) {
    return getInstModelIs105OrLater(inst_connected_pointer);
  }
  @Override
  public boolean getIsConnectedToWifi(long inst_connected_pointer) {
    return getInstIsConnectedToWifi(inst_connected_pointer);
  }

  // JNI FUNCTION SIGNATURES
  @Override
  public native int configInst(long inst_connected_pointer, boolean checkresponse);
  @Override
  public native boolean cinstConnectIRD(long inst_connected_pointer, byte[] ipAddressArray, String serial, String password);
  @Override
  public native boolean cinstOpenPort(long inst_connected_pointer, byte[] ipAddressArray, int port, int protocol);
  @Override
  public native boolean cinstOpenBT(long inst_connected_pointer);
  @Override
  public native void cinstClosePort(long inst_connected_pointer);

  @Override
  public native int getInstConnStatus(long inst_connected_pointer);
  @Override
  public native int getBaud(long inst_connected_pointer);
  @Override
  public native boolean getInstModelIs105OrLater(long inst_connected_pointer);
  @Override
  public native boolean getInstIsConnectedToWifi(long inst_connected_pointer);
  // PEL LIBRARY FUNCTION SIGNATURES
  @Override
  public native void stopRecording(long instrument, long instrumentConfigurationPtr);
  @Override
  public native void startRealTime(long PELInstrument, long PELRealtimeViewPtr, PELRealtimeValues prv);
  @Override
  public native boolean CheckPassword(long PELInstrument);
  @Override
  public native  boolean SetConfigLock(long PELInstrument, long PELInstrumentConfigurationPtr);
  @Override
  public native  int CheckConfigLock(long PELInstrument, long PELInstrumentConfigurationPtr);
  @Override
  public native int writeConfig(long PELInstrument, long PELInstrConfigPtr, PELConfigInstrument pci, int mode);
  @Override
  public native void readConfig(long PELInstrument, long pelInstConfigPointer, PELConfigInstrument pci);

  @Override
  public native  int getMemoryStatus(long PELInstrument);
  @Override
  public native String GetNetworkPassword(long PELInstrument);
  @Override
  public native int getRecordingStatus(long mainBackgroundMonitorPointer);
  @Override
  public native int getInstIP(long mainBackgroundMonitorPointer);

  @Override
  public native void cancelRealtime(long PELInstrument);
  // END LIBRARY FUNCTIONS

  @Override
  public native long initInstConnectedPointer();
  @Override
  public native long initConfigInstSheetPointer();
  @Override
  public native long initPELRealtimeViewPointer();


  @Override
  public native int validateRecordingTimes(long instrument, long startSeconds, long endSeconds, int demandPeriod, int trendRecording, int harmonicRecording);
  @Override
  public native void setTime(long PELInstrument, long dateSeconds, long timeSeconds, boolean isDaylightSavingTime);
  @Override
  public native int getDistributionSystem(long PELInstrument);
  @Override
  public native int getEstimatedRecordingHours(long PELInstrument, int demandPeriod, boolean recordOneSecondTrends, boolean includeOneSecondHarmonics, boolean includeTwoHundredMillisecondTrends, boolean recordAggregatedHarmonics);
  @Override
  public native void formatMemory(long PELInstrument);
  @Override
  public native void CancelScanAddress();
  @Override
  public native String GetInstModelString(long PELInstrument);
  @Override
  public native String GetInstNameString(long PELInstrument);
  @Override
  public native String GetInstSerialString(long PELInstrument);



  @Override
  public native PELDevice[] ScanAddress(byte[] IPAddress, int port);



  /**
   * The string is turned into its four address bytes first; that byte array is then overwritten by
   * the scan.
   */
  public List<PELDevice> scanSubnet(String IPAddress, int port){
  return ScanIPSubnet(getBytesFromStringIP(IPAddress),port);
}
  public byte[] getBytesFromStringIP(String address){
    InetAddress ipAddress = null;
    try {
      ipAddress= InetAddress.getByName(address);
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return ipAddress.getAddress();
  }



  /**
   * Opens a UDP socket to each host address .1 to .254 in the subnet of IPAddress,
   * lets the native library probe them and returns the devices that answered.
   * Waits up to five minutes for the scan to finish.
   *
   * @param IPAddress an address in the subnet to scan; its last byte is overwritten
   * @param port the port to probe on each host
   * @return the devices found
   */
  public  List<PELDevice> ScanIPSubnet(final byte[] IPAddress, final int port) {
    // Set before the worker starts, so scanning write and read calls made during ScanAddress are
    // accepted and use UDP.
    isScanning = true;
    ipProtocol = PELIPSender.PELIPProtocol.UDP;
    // The worker thread adds to this list and the caller thread returns it, so a concurrent list
    // is used.
    final List<PELDevice> devices = new CopyOnWriteArrayList<>();
    // This local pool hides the static one, so shutdownNow on interrupt stops only this scan's
    // worker.
    ExecutorService threadPool = Executors.newCachedThreadPool();

    final CountDownLatch latch = new CountDownLatch(1);
    threadPool.submit(new Runnable() {
      @Override
      public void run() {
        scanningSockets = new DatagramSocket[254];
        scanningUDPSenders = new PELUDPSender[254];
        // i runs 0 to 253 and the last byte is i+1, e.g. i = 9 targets x.y.z.10; the caller's
        // array is changed in place and holds 254 as its last byte when ScanAddress receives it.
        for (int i = 0; i < 254; i++) {
          byte currentAddress = (byte)(i+1);
          try {
            IPAddress[3] = currentAddress;
            scanningSockets[i] = new DatagramSocket();
            InetAddress ip = InetAddress.getByAddress(IPAddress);
            InetSocketAddress socketAddr = new InetSocketAddress( ip, port);
            // connect ties each socket to one host, so address-less sends go there and receives
            // take replies from that host only; readBytes later lowers the timeout to 35 ms.
            scanningSockets[i].setSoTimeout(1000);
            scanningSockets[i].connect(socketAddr);
            // A monitor handle of 0 means not yet set; writeBytesScanning and reReadBytesScanning
            // fill it on first use.
            scanningUDPSenders[i] = new PELUDPSender(scanningSockets[i], 0);
            Log.d(LOGTAG_JNI, "connected: " + (int) (0xff & IPAddress[0]) + "."
                    + (int) (0xff & IPAddress[1]) + "."
                    + (int) (0xff & IPAddress[2]) + "."
                    + (int) (0xff & IPAddress[3]) + ":" + port);
          } catch (UnknownHostException e) {
              Log.d(LOGTAG_JNI, "UDP UnknownHostException: "+
                    (int)(0xff & IPAddress[0]) + "." +
                    (int)(0xff & IPAddress[1]) + "." +
                    (int)(0xff & IPAddress[2]) + "." +
                    (int)(0xff & IPAddress[3]) +":"+port +" "+
                    e.getMessage());
          } catch (SocketException f) {
              Log.d(LOGTAG_JNI, "UDP SocketException: "+
                    (int)(0xff & IPAddress[0]) + "." +
                    (int)(0xff & IPAddress[1]) + "." +
                    (int)(0xff & IPAddress[2]) + "." +
                    (int)(0xff & IPAddress[3]) +":"+port +" "+
                    f.getMessage());
          }
        }

        // ScanAddress blocks this worker until the native scan returns; only then are the found
        // devices copied into the list.
        PELDevice[] devicesArray =  ScanAddress(IPAddress,port);
        for (PELDevice d:devicesArray) {
          devices.add(d);
        }
        for (int j = 0; j < 254; j++) {
          scanningSockets[j].close();
        }
        // Releases the caller; until this point, devices is still empty.
        latch.countDown();
      }
    });
    try {
      // If the wait times out, only a log entry follows: the worker keeps running, but isScanning
      // is cleared below, so its later scanning calls return at once.
      boolean completedWithoutTimingOut = latch.await(5, TimeUnit.MINUTES);
      Log.d(LOGTAG_SCAN,"Done waiting for search; " + (completedWithoutTimingOut ? "Reported in" : "Timed out"));
    } catch (InterruptedException e) {
    // On interrupt, the native scan is cancelled, the sockets are closed so blocked receives end,
    // and the worker is interrupted through shutdownNow.
    Log.d(LOGTAG_SCAN,"Cancelling scanning addresses");
    CancelScanAddress();

      for (int j = 0; j < 254; j++) {
        scanningSockets[j].close();
      }
      Log.d(LOGTAG_SCAN,"Cancelling scanning addresses: before threadPool shutdownNow");
      threadPool.shutdownNow();
      Log.d(LOGTAG_SCAN,"Cancelling scanning addresses: after threadPool shutdownNow");
    }
    isScanning = false;
    return devices;
  }


  @Override
  public boolean getNewDatagram(){
    try {
      ds.set(new DatagramSocket());
      ds.get().setReuseAddress(true);
      return true;
    } catch(SocketException e){
      Log.d(LOGTAG_JNI, e.getMessage());
    }
    return false;
 }



  @Override
  public void setBTListener(PELBluetoothListener bl){
    this.bl = bl;
  }


  @Override
  public boolean isBTSocketConnected(){
    // setBTListener must have been called first; the Bluetooth methods use bl directly.
    return bl.isBTSocketOpen();
  }

  @Override
  public boolean closeBTSocket(){
    return bl.closeBTSocket();
  }

  @Override
  public boolean closeSocket(){
    // Scan sockets belong to ScanIPSubnet, so nothing is closed while a scan runs.
    if (isScanning) {
      return false;
    }
    if (isConnected) {
      if (ipProtocol == PELIPSender.PELIPProtocol.UDP) {
        connectedDatagram.close();
        isConnected = false;
        return connectedDatagram.isClosed();
      } else {
        // If close throws, isConnected stays true and the method falls through to return false.
        try {
          connectedSocket.close();
          isConnected = false;
          return connectedSocket.isClosed();
        } catch (IOException e) {
          Log.d(LOGTAG_JNI, e.getMessage());
        }
      }
    } else {
      // With no connection, the calling thread's datagram from getNewDatagram is closed.
      ds.get().close();
      return ds.get().isClosed();
    }
    return false;
  }

  @Override
  public void writeBytes(final byte[] bytesToWrite, int bytesWritten, int connectionType, long mainBackgroundMonitorPointer) {
    PELIPSender ps;
    if (connectionType == 4) {
          if (isConnected) {
            if (ipProtocol == PELIPSender.PELIPProtocol.UDP){
              ps = new PELUDPSender(connectedDatagram, bytesToWrite, mainBackgroundMonitorPointer);
            } else {
              ps = new PELTCPSender(connectedSocket, bytesToWrite, mainBackgroundMonitorPointer);
            }
          } else {
            // Unconnected path: sends on the thread's datagram, which needs a connected peer
            // because the packet carries no address.
            ps = new PELUDPSender(ds.get(), bytesToWrite, mainBackgroundMonitorPointer);
          }
         ps.writeBytes();
      } else if (connectionType == 3){
      bl.writeBytes(bytesToWrite);
    }
    else{
      Log.d(LOGTAG_JNI, "Invalid Connection Type");
    }

  }

  @Override
  public void writeBytesScanning(final byte[] bytesToWrite, int bytesWritten, int connectionType, long mainBackgroundMonitorPointer, int currentPort) {
        // Calls outside a scan do nothing, so a scan that has timed out or finished cannot send.
        if (!isScanning) {
          return;
        }
        if (connectionType == 4) {
          if (ipProtocol == PELIPSender.PELIPProtocol.UDP) {
            // currentPort is an index into the scanning arrays, not a network port; 254 and above
            // are rejected.
            if (currentPort >= numPorts) {
              Log.d(LOGTAG_JNI, "writeBytesScanning Invalid port number:" + currentPort);
              return;
            }

            if (scanningUDPSenders[currentPort].mbmPtr == 0) {
              scanningUDPSenders[currentPort].SetInstPtr(mainBackgroundMonitorPointer);
            }
            scanningUDPSenders[currentPort].SetBytesToWrite(bytesToWrite);
            scanningUDPSenders[currentPort].writeBytes();

          } else {
            Log.d(LOGTAG_JNI, "Invalid Connection Type");
          }
        } else {
          Log.d(LOGTAG_JNI, "Invalid Connection Type");
        }
      }

  @Override
  public void reReadBytes(int connectionType, long mainBackgroundMonitorPointer)
  {
    PELIPSender ps;
    if (connectionType == 4) {
      if (isConnected) {
        if (ipProtocol == PELIPSender.PELIPProtocol.UDP){
          ps = new PELUDPSender(
                  connectedDatagram, mainBackgroundMonitorPointer);
        } else {
          ps = new PELTCPSender(
                  connectedSocket, mainBackgroundMonitorPointer);
        }
      } else {
        ps = new PELUDPSender(ds.get(), mainBackgroundMonitorPointer);
      }
      // One read with a 35 ms timeout; on timeout an empty array is still forwarded to
      // processResponseBytes.
      byte[] buffer = ps.readBytes();
      processResponseBytes(buffer, mainBackgroundMonitorPointer);
    } else if (connectionType == 3){
        // Bluetooth replies take the same path to the native processor as IP replies.
        byte[] newBuffer = bl.readBytes();
        processResponseBytes(newBuffer, mainBackgroundMonitorPointer);
      }
      else{
      Log.d(LOGTAG_JNI, "Invalid Connection Type");
    }
  }

  @Override
  public void reReadBytesScanning(int currentPort, int connectionType, long mainBackgroundMonitorPointer){
    if (!isScanning) {
      return;
    }
    if (connectionType == 4) {
      if (ipProtocol == PELIPSender.PELIPProtocol.UDP){
        if (currentPort >= numPorts) {
          Log.d(LOGTAG_JNI, "reReadBytesScanning Invalid port index:" + currentPort + " connType " + connectionType + " ptr " + mainBackgroundMonitorPointer + " numPorts "+ numPorts);
          return;
        }
        // The handle is set once per host sender and kept for later reads and writes.
        if (scanningUDPSenders[currentPort].mbmPtr == 0) {
          scanningUDPSenders[currentPort].SetInstPtr(mainBackgroundMonitorPointer);
        }
        byte[] buffer = scanningUDPSenders[currentPort].readBytes();
        processResponseBytes(buffer, mainBackgroundMonitorPointer);
      } else {
        Log.d(LOGTAG_JNI,"Invalid Connection Type" );
      }
    } else {
      Log.d(LOGTAG_JNI,"Invalid Connection Type");
    }

  }


  // Hands a received packet to the native library
  public static void processResponseBytes(byte[] buffer, long mainBackgroundMonitorPointer) {
   ProcessResponsePacket(buffer, mainBackgroundMonitorPointer);
  }
   public static native void ProcessResponsePacket(byte[] responsePacket, long mbmInstPtr);

  @Override
  public boolean connectSocket(int ip, int networkPort, int _ipProtocol) {
    int[] ipArray = {0x0, 0x0, 0x0, 0x0};
    ipArray[0]  =  (ip >> 24) & 0xFF;
    ipArray[1]  =  (ip >> 16) & 0xFF;
    ipArray[2]  =  (ip >> 8)  & 0xFF;
    ipArray[3]  =   ip        & 0xFF;

    IPAddress = String.format("%d.%d.%d.%d", ipArray[0] & 0xFF, ipArray[1] & 0xFF, ipArray[2] & 0xFF, ipArray[3] & 0xFF);
    port = networkPort;
    if (_ipProtocol == 0) {
      Log.d(LOGTAG_JNI,"Connecting to " + IPAddress + ":" + port + " via UDP");
      this.ipProtocol = PELIPSender.PELIPProtocol.UDP;
      try {
        InetAddress ipAddress = InetAddress.getByName(IPAddress);
        InetSocketAddress socketAddr = new InetSocketAddress(ipAddress, networkPort);
        // Uses the calling thread's datagram, so getNewDatagram must have run on this thread; 60 s
        // timeout until readBytes lowers it.
        ds.get().setSoTimeout(60000);
        ds.get().connect(socketAddr);
      } catch (UnknownHostException e) {
        Log.d(LOGTAG_JNI,"UDP UnknownHostException: "+
                IPAddress + ":" +
                port +" "+
                e.getMessage());
      } catch (SocketException f) {
        Log.d(LOGTAG_JNI,"UDP SocketException: "+
                IPAddress + ":" +
                port +" "+
                f.getMessage());
      }
      // Stored even if connect failed; isConnected then stays false, so later calls use the
      // unconnected path.
      connectedDatagram = ds.get();
      isConnected = ds.get().isConnected();
    } else {
      Log.d(LOGTAG_JNI,"Connecting to " + IPAddress + ":" + port + " via TCP");
      this.ipProtocol = PELIPSender.PELIPProtocol.TCP;
      try {
        InetAddress ipAddress = InetAddress.getByName(IPAddress);
        // A new Socket is made on each call, with a 10 s connect timeout; on failure it stays
        // unconnected and isConnected becomes false.
        connectedSocket =  new Socket();
        connectedSocket.connect(new InetSocketAddress(ipAddress,networkPort),10000);
      } catch (UnknownHostException  e) {
        Log.d(LOGTAG_JNI,"TCP UnknownHostException: "+
                IPAddress + ":" +
                port +" "+
                e.getMessage());
      } catch (IOException f) {
        Log.d(LOGTAG_JNI,"TCP IOException: "+
                IPAddress + ":" + port +" "+ f.getMessage());
      }
      isConnected = connectedSocket.isConnected();
    }
    return isConnected;
  }
  }
