package com.raldanex.pel.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Opens an RFCOMM socket to the device. Run it on an executor, and read the socket with
 * getSocket() only after call() returned true.
 */
public class ConnectThread implements Callable<Boolean>
{
    /**
     * Standard Serial Port Profile UUID.
     */
    private static final UUID btSppUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
 
    private final BluetoothDevice device;
    private BluetoothSocket mmSocket; 

    public ConnectThread(BluetoothDevice device)
    {
        this.device = device;
    }
 
    /**
     * Does nothing before call() has created a socket. Errors on close are ignored.
     */
    public void cancel()
    {
        if(mmSocket == null)
        {
            return;
        }
        try
        {
            mmSocket.close();
        }
        catch (IOException e)
        {}
    }

    /**
     * Returns false only on an IOException, after closing the socket. Other exceptions reach the
     * caller's Future as an ExecutionException.
     */
    @Override
    public Boolean call() throws Exception
    {
        // Cancel any running discovery before connecting
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        // Make a connection to the BluetoothSocket
        try
        {
            mmSocket = device.createRfcommSocketToServiceRecord(btSppUuid);

            // This is a blocking call and will only return on a
            // successful connection or an exception
            mmSocket.connect();
            return true;
        } catch (IOException connectException)
        {
            // Unable to connect; close the socket and get out
            if(mmSocket != null)
            {
                try
                {
                    mmSocket.close();
                } catch (IOException closeException)
                {
                }
            }
        }

        return false;
    }
 
    public BluetoothSocket getSocket()
    {
        return mmSocket;
    }
}
