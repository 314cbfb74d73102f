/*
 * Sends one encoded command as a datagram and reads one reply, as the UDP form of PELIPSender. The
 * socket must be connected beforehand because packets are built without a destination. The two
 * setters let PELWrapper keep one sender per scanned host and reuse it: the monitor handle is
 * filled on first use and the command is swapped before each write.
 */
package com.raldanex.pel.peljni;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;

public class PELUDPSender extends PELIPSender {
    DatagramSocket socket;

    /**
     * @param socket The datagram socket to send on and receive from
     * @param bytesToWrite The encoded command to send
     * @param mainBackgroundMonitorPointer The pointer to the main background monitor
     */
    public PELUDPSender(DatagramSocket socket, byte[] bytesToWrite, long mainBackgroundMonitorPointer) {
            this.socket = socket;
            this.encCommand = bytesToWrite;
            this.mbmPtr = mainBackgroundMonitorPointer;
        }

    /**
     * Read-only constructor; encCommand is not set, so only readBytes may be used.
     */
    public PELUDPSender(DatagramSocket socket, long mainBackgroundMonitorPointer) {
            this.socket = socket;
            this.mbmPtr = mainBackgroundMonitorPointer;
        }

    /**
     * PELWrapper calls this during a scan when mbmPtr is still 0.
     */
    public void SetInstPtr(long mainBackgroundMonitorPointer )
    {
        this.mbmPtr = mainBackgroundMonitorPointer;
    }

    public void SetBytesToWrite(byte[] b)
    {
        this.encCommand = b;
    }
    @Override
    public void writeBytes() {
            try {
                // The packet has no address, so send goes to the socket's connected peer; on an
                // unconnected socket, send throws IllegalArgumentException, which is not caught
                // here.
                DatagramPacket dp = new DatagramPacket(encCommand, encCommand.length);
                socket.setSoTimeout(250);
                socket.send(dp);
            } catch (UnknownHostException e) {
                Log.v("PELJNI_Java_UDP", "UnknownHostException: " + e.getMessage());
            } catch (IOException e) {
            }
        }

    @Override
    public byte[] readBytes() {
        //Sit and wait for a UDP message
        byte[] shortDataArray = new byte[0];
        try {
            // On a 35 ms timeout, receive throws SocketTimeoutException, which is caught below,
            // and the empty array set above is returned.
            socket.setSoTimeout(35);

            DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
            socket.receive(packet);
            // getData returns the receiveData buffer itself, so bytes past this packet's length
            // can still hold data from an earlier, longer packet.
            shortDataArray = trim(packet.getData());
            if (receiveData.length > 0) {
                Log.v("PELJNI_Java_UDP", "readBytes received "+shortDataArray.length);
            }
        } catch (UnknownHostException e) {
            Log.v("PELJNI_Java_UDP", "UnknownHostException: " + e.getMessage());
        } catch (IOException e) {
            Log.v("PELJNI_Java_UDP", "read IOException: " + e.getMessage());
        }
        return shortDataArray;
    }
}
