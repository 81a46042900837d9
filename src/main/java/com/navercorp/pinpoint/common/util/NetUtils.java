/*
 * Finds a local IPv4 address for reporting by walking the network interfaces in the order the JDK
 * lists them. Any failure, or the lack of a candidate, gives LOOPBACK_ADDRESS_V4, so the caller
 * always gets a usable address string.
 */
package com.navercorp.pinpoint.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetUtils {

    public static final String LOOPBACK_ADDRESS_V4 = "127.0.0.1";

    private NetUtils() {
    }

    /**
     * The first site-local or other non-loopback IPv4 address of an interface that is up, else the loopback address.
     */
    public static String getLocalV4Ip() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the host has no interfaces at all.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Interfaces that are down or loopback are skipped as a whole.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // Takes the first IPv4 address that is not loopback, in enumeration order;
                    // IPv6 addresses are passed over.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return LOOPBACK_ADDRESS_V4;
    }
}
