/*
 * Pairs an IP address with a name, and every instance shares one static device list that starts
 * null, so createNewList must run before addPELDeviceToList or getFoundDevices.
 */
package com.raldanex.peljni;

import java.util.ArrayList;

public class PELDevice
{
    private String IPAddress;
    private String PELname;
    
    public static ArrayList<PELDevice> devList;
    
    public PELDevice(String ip, String name){
    	setIPAddress(ip);
		setPELname(name);
    }

	/**
	 * Replaces the shared list for every instance, dropping any devices added earlier.
	 */
	public void createNewList(){
		devList = new ArrayList<PELDevice>();
	}

	public void addPELDeviceToList(PELDevice pel){
		devList.add(pel);
	}

    public static ArrayList<PELDevice> getFoundDevices(){
    	return devList;
    }

	public String getIPAddress() {
		return IPAddress;
	}

	public void setIPAddress(String iPAddress) {
		IPAddress = iPAddress;
	}

	public String getPELname() {
		return PELname;
	}

	public void setPELname(String pELname) {
		PELname = pELname;
	}

    
}
