/*
 * Immutable IP, port and protocol triple used as a WiFi device address; Protocol carries the
 * integer passed to the native connect call. Equality and hashing use only the IP and the port, so
 * the same host and port over UDP and TCP count as one address.
 */
package com.raldanex.pel.wifi;

import com.raldanex.pel.devices.Address;

import java.net.InetAddress;

public class WifiAddress implements Address {
    private final InetAddress ipAddress;
    private final int port;
    private final Protocol protocol;

    public enum Protocol {
        UDP(0),
        TCP(1);

        private final int value;

        Protocol(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public WifiAddress(InetAddress ip, int port, Protocol protocol) {
        this.ipAddress = ip;
        this.port = port;
        this.protocol = protocol;
    }

    public InetAddress getIP() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public int hashCode() {
        // Ignores the protocol, matching equals; a port of 0 gives a hash of 0 for any IP.
        return ipAddress.hashCode() * port;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof WifiAddress) {
            WifiAddress address = (WifiAddress) o;
            result = address.ipAddress.equals(this.ipAddress) && address.port == this.port;
        }

        return result;
    }

    @Override
    public String toString() {
        return ipAddress.getHostAddress() + ":" + port;
    }
}
