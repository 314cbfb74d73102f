/*
 * Holds one discovered instrument's address and name, plus a static list collecting the devices
 * found by a scan.
 */
package com.raldanex.pel.peljni;

import java.util.ArrayList;

public class PELDevice {
    /**
     * Shared by every instance; it is null until createNewList runs, and getFoundDevices returns
     * it as is.
     */
    static public ArrayList<PELDevice> devList;
    private String IPAddress;
    private String PELname;


    public PELDevice(String ipAddress, String pelName) {

        setIPAddress(ipAddress);
        setPELname(pelName);

    }

    public void createNewList(){
        // Each call replaces the shared list, dropping earlier results for all callers.
        devList = new ArrayList<>();
    }

    public void addPELDeviceToList(PELDevice newDevice){
        // Requires createNewList to have run first, since devList starts out null.
        devList.add(newDevice);
    }

    public static ArrayList<PELDevice> getFoundDevices(){
        return devList;
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public void setIPAddress(String IPAddress) {
        this.IPAddress = IPAddress;
    }

    public String getPELname() {
        return PELname;
    }

    public void setPELname(String PELname) {
        this.PELname = PELname;
    }

}
