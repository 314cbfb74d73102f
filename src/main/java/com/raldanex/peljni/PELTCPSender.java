/*
 * Sends a prepared command over a TCP socket and reads the reply into the inherited receive
 * buffer, returning it through trim. When either method catches a failure, it logs it and returns
 * an empty array instead of throwing.
 */
package com.raldanex.peljni;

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
	
	public PELTCPSender(Socket soc, byte[] command, long ptr){
		socket = soc;
		encCommand = command;
		mbmPtr = ptr;
	}

	public PELTCPSender(Socket soc, int ptr){
		socket = soc;
		mbmPtr = ptr;
	}
	
	@Override
	public byte[] writeBytes() {
		try 
		{
			// The 1.5 second read timeout makes a silent instrument end in a logged IOException
			// and an empty array, not an endless wait.
			socket.setSoTimeout(1500);
			OutputStream outToPEL = socket.getOutputStream();   
			DataOutputStream out = new DataOutputStream(outToPEL);
			
			out.write(encCommand, 0, encCommand.length);
			
			// The 200 ms pause gives the instrument time to answer before the single read, which
			// takes whatever bytes have arrived, up to the buffer length.
			Thread.sleep(200);
			InputStream inFromPEL = socket.getInputStream();   
			DataInputStream in = new DataInputStream(inFromPEL);
			in.read(this.receiveData, 0, this.receiveData.length);
			return trim(this.receiveData);
		}
		catch (SocketException e)
		{
			Log.v("PELJNI_Java_TCP", "writeBytes SocketException: " + e.getMessage());
		} 
		catch (IOException e)
		{
			Log.v("PELJNI_Java_TCP", "writeBytes IOException: " + e.getMessage());
		}
		catch (InterruptedException e) {
			Log.v("PELJNI_Java_TCP", "InterruptedException: " + e.getMessage());
		}

		return new byte[0];
	}

	/**
	 * Reads without sending, for replies that follow an earlier write, with the same timeout and
	 * empty-array fallback.
	 */
	@Override
	public byte[] readBytes() {
		try 
		{
			socket.setSoTimeout(1500);// wait 1.5 seconds before giving up

			InputStream inFromPEL = socket.getInputStream();   
			DataInputStream in = new DataInputStream(inFromPEL);
			in.read(this.receiveData, 0, this.receiveData.length);
			return trim(this.receiveData);
		}
		catch (SocketException e)
		{
			Log.v("PELJNI_Java_TCP", "readBytes SocketException: " + e.getMessage());
		} 
		catch (IOException e)
		{
			Log.v("PELJNI_Java_TCP", "readBytes IOException: " + e.getMessage());
		}

		return new byte[0];
	}
}
