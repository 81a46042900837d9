package com.navercorp.pinpoint.bootstrap.util;

import com.navercorp.pinpoint.common.util.NetUtils;

/**
 * Addresses of this machine.
 */
public class NetworkUtils {

    /**
     * The machine's first non-loopback IPv4 address, as the agent reports it elsewhere.
     */
    public static String getHostIp() {
        return NetUtils.getLocalV4Ip();
    }
}
