package com.navercorp.pinpoint.bootstrap.microservice;

/**
 * Microservice switches of the agent, set from system parameters and pushed rules.
 */
public class MicroServiceConfig {

    public static final String MICRO_SERVICE_QOS_COMMAND_HEALTH = "health";

    private static volatile boolean openHttpServerEnable = false;

    public static boolean isOpenHttpServerEnable() {
        return openHttpServerEnable;
    }

    public static void setIsOpenHttpServerEnable(boolean enable) {
        openHttpServerEnable = enable;
    }

    public static int getOpenHttpServerPort() {
        return Integer.parseInt(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.open.http.server.port", "54199"));
    }

    /**
     * Milliseconds after which a port file that was not renewed counts as left by a dead process.
     */
    public static long getPortFileRenewalTime() {
        return Long.parseLong(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.port.file.renewal.time", "30000"));
    }
}
