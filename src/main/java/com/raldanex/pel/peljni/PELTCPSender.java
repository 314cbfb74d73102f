/*
 * Sends and receives instrument packets over an already connected TCP socket as the TCP form of
 * PELIPSender. The constructors store the encoded command and the monitor handle in inherited
 * fields, then writeBytes and readBytes each do one blocking operation bounded by a short timeout.
 */
package com.raldanex.pel.peljni;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class PELTCPSender extends PELIPSender {
    Socket socket;

    /**
     * Sending constructor; on an unconnected socket, writeBytes logs the exception and sends
     * nothing.
     */
    public PELTCPSender(Socket socket, byte[] bytesToWrite, long mainBackgroundMonitorPointer) {
            this.socket = socket;
            this.encCommand = bytesToWrite;
            this.mbmPtr = mainBackgroundMonitorPointer;
        }

    /**
     * Read-only constructor: encCommand stays unset, so writeBytes must not be called on this
     * instance.
     */
    public PELTCPSender(Socket socket, long mainBackgroundMonitorPointer) {
        this.socket = socket;
        this.mbmPtr = mainBackgroundMonitorPointer;
        }

    @Override
    public void writeBytes() {
        try {

            // The stream wrappers are never closed, because closing them would close the socket,
            // which outlives this sender.
            socket.setSoTimeout(250);
            OutputStream os = socket.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.write(encCommand, 0, encCommand.length);
        } catch (SocketException e) {
            Log.v("PELJNI_Java_TCP", "writeBytes SocketException: " + e.getMessage());
        } catch (IOException e) {
            Log.v("PELJNI_Java_TCP", "writeBytes IOException: " + e.getMessage());
            }
        }

    @Override
    public byte[] readBytes() {
        //Sit and wait for a TCP message
        try {
            // 35 ms read timeout; if nothing arrives in time, a SocketTimeoutException, which is
            // an IOException, is caught and an empty array is returned.
            socket.setSoTimeout(35);

            InputStream in = socket.getInputStream();
            DataInputStream dIn = new DataInputStream(in);
            dIn.read(receiveData, 0, receiveData.length);
            return trim(receiveData);
        } catch (SocketException e) {
            Log.v("PELJNI_Java_TCP", "readBytes SocketException: " + e.getMessage());
        } catch (IOException e) {
            Log.v("PELJNI_Java_TCP", "readBytes IOException: " + e.getMessage());
        }
        return new byte[0];
        }

}
