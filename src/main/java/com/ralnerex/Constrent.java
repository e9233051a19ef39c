/*
 * Holds app-wide URL settings and static helpers: hex encoding, the first non-loopback IP address,
 * an interface's MAC address, UTF-8 encoding and reading a file into a string. The two translation
 * URLs take system property values when set and fixed defaults otherwise. The network helpers
 * catch every exception and return an empty string, so a failure looks the same as no result.
 */
package com.ralnerex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.NetworkInterface;

public class Constrent {


    public static String AppUrl = "https://play.google.com/store/apps/details?id=com.ralnerex";
    /**
     * Read once when the class loads; a property set later has no effect unless the public field
     * is reassigned.
     */
    public static String CloudTranslationUrl = System.getProperty("cloudTranslationUrl", "https://translation.googleapis.com/language/translate/v2");
    public static String FreeTranslationUrl = System.getProperty("freeTranslationUrl", "https://translate.googleapis.com/translate_a/single");
     public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte such as -1 into 255, so it prints as FF rather than
            // FFFFFFFF; values below 16 get a leading zero, e.g. 10 becomes 0A.
            int b = bytes[i] & 0xFF;
            if (b < 0x10) sb.append('0');
            sb.append(Integer.toHexString(b).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address of the requested family, or an empty string.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            java.util.List<NetworkInterface> interfaces = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                java.util.List<java.net.InetAddress> addrs = java.util.Collections.list(intf.getInetAddresses());
                for (java.net.InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // strip the IPv6 zone suffix
                                // e.g. fe80::1%wlan0 becomes FE80::1.
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { 
        }
        return "";
    }

    /**
     * With a null name the first enumerated interface is used; otherwise names are compared
     * ignoring case.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            java.util.List<NetworkInterface> interfaces = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // A chosen interface without a hardware address, such as loopback, yields an empty
                // string.
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                // Each byte becomes two upper-case hex digits and a colon, then the trailing colon
                // is dropped, e.g. bytes 0x0A, 0x1B give 0A:1B.
                for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) { 
        }
        return ""; 
    }

    public static byte[] getUTF8Bytes(String str) {
        // Any exception, including one from a null string, gives null instead of propagating.
        try { return str.getBytes("UTF-8"); } 
        catch (Exception ex) { return null; }
    }

    public static String loadFileAsString(String fileName) throws IOException {
        final int BUFLEN = 1024;
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName), BUFLEN);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
            byte[] buffer = new byte[BUFLEN];
            int read = 0;
            boolean isUTF8=false;
            int nRead;
            // read counts bytes consumed so far, so the mark check only applies to the first
            // chunk.
            while((nRead=in.read(buffer)) != -1) {
                // skip a UTF-8 byte order mark at the start of the file
                if (read==0 && buffer[0]==((byte)0xEF) && buffer[1]==((byte)0xBB) && buffer[2]==((byte)0xBF))
                {
                     baos.write(buffer,3,nRead-3);
                     isUTF8=true;
                }
                else baos.write(buffer, 0, nRead);
                read+=nRead;
            }


            // Only a file that began with the mark is decoded as UTF-8; otherwise toString uses
            // the platform default charset.
            return isUTF8 ? new String(baos.toByteArray(), "UTF-8") : baos.toString();
        } finally {
            // Close errors are ignored so they cannot replace the return value or an exception
            // from reading.
            try{ in.close(); } catch (Exception ignore) {}
        }
    }
}
