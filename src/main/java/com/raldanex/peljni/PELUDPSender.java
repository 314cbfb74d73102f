package com.raldanex.peljni;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;

public class PELUDPSender extends PELIPSender {

	DatagramSocket socket;
	
	public PELUDPSender(DatagramSocket ds, byte[] command, long ptr){
		socket = ds;
		encCommand = command;
		mbmPtr = ptr;
	}

	/**
	 * Leaves encCommand unset, so instances built here are meant for readBytes.
	 */
	public PELUDPSender(DatagramSocket ds, int ptr){
		socket = ds;
		mbmPtr = ptr;
	}
	
	@Override
	public byte[] writeBytes() {

		try 
		{		
			// The packet carries no address, so send needs a DatagramSocket that was already
			// connected.
			DatagramPacket sendPacket = new DatagramPacket(encCommand, encCommand.length);   
			socket.setSoTimeout(1500);
			socket.send(sendPacket);   // Send the Datagram packet to the Server using the previously established DatagramSocket

			DatagramPacket receivePacket = new DatagramPacket(this.receiveData, this.receiveData.length); // Declaring a new DatagramPacket as a future packet to receive data from server

			// Gives the instrument time to answer before receiving.
			Thread.sleep(200);
			socket.receive(receivePacket); // Receiving Datagram packet from server and storing it as Datagrampacket
						
			// getData returns the whole receive buffer, not just getLength bytes; trim decides
			// what is kept.
			return trim(receivePacket.getData());
		}
		catch (UnknownHostException e)
		{
			Log.v("PELJNI_Java_UDP", "UnknownHostException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.v("PELJNI_Java_UDP", "IOException: " + e.getMessage());
		}
		catch (InterruptedException e) {
			Log.v("PELJNI_Java_UDP", "InterruptedException: " + e.getMessage());
		}

		return new byte[0];
	}

	@Override
	public byte[] readBytes() {
		try 
		{
			// Waits at most 1.5 seconds; a timeout reaches the IOException handler and an empty
			// array is returned.
			socket.setSoTimeout(1500);
			DatagramPacket receivePacket = new DatagramPacket(this.receiveData, this.receiveData.length); // Declaring a new DatagramPacket as a future packet to receive data from server
			socket.receive(receivePacket); // Receiving Datagram packet from server and storing it as Datagram packet			
			return trim(receivePacket.getData());
		}
		catch (UnknownHostException e)
		{
			Log.v("PELJNI_Java_UDP", "UnknownHostException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.v("PELJNI_Java_UDP", "IOException: " + e.getMessage());
		}

		return new byte[0];
	}
}
