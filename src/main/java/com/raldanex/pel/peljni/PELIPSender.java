/*
 * Base for IP senders, holding fixed 1024-byte command and receive buffers, a handle, and static
 * helpers that convert between raw bytes and hex text. Subclasses supply writeBytes and readBytes.
 */
package com.raldanex.pel.peljni;

import java.util.Arrays;

public abstract class PELIPSender {

    byte[] encCommand = new byte[1024]; //byte array for the command to read from the PEL.
    byte[] receiveData = new byte[1024]; //the incoming data

    long mbmPtr;

    public static byte[] trim(byte[] bytes)
    {
        // Scans back from the end over zero bytes; {1,0,2,0,0} becomes {1,0,2}, and an all-zero
        // array becomes empty.
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] == 0)
        {
            --i;
        }

        return Arrays.copyOf(bytes, i + 1);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Two hex digits make one byte, so "0A1F" gives {0x0A, 0x1F}; an odd-length string
            // throws StringIndexOutOfBoundsException on the last charAt.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] bytes){
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops sign extension, so (byte)0xFF prints as "FF" and not as a
            // negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public enum PELIPProtocol{
        UDP,
        TCP
    }

    public abstract void writeBytes();
    public abstract byte[] readBytes();
}
