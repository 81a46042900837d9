package com.navercorp.pinpoint.bootstrap;

import com.navercorp.pinpoint.common.util.NetUtils;

/**
 * The IPv4 address the agent's host is reached at.
 */
public final class OutgoingIpUtil {

    private OutgoingIpUtil() {
    }

    public static String getIPAddress() {
        return NetUtils.getLocalV4Ip();
    }
}
