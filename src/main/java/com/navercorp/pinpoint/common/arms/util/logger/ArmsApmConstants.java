package com.navercorp.pinpoint.common.arms.util.logger;

/**
 * Identity of this agent, filled by the start from the settings and read by the services.
 */
public final class ArmsApmConstants {

    public static volatile String agentDir = "";
    public static volatile String licenseKey = "";
    public static volatile String appId = "";
    public static volatile String serverIp = "";
    public static volatile String mode = "";
    public static volatile String region = "";
    public static volatile String regionId = "";
    public static volatile String userId = "";
    public static volatile String mscLicenseKey = "";
    public static volatile String mscAppId = "";
    public static volatile String mscAppName = "";
    public static volatile boolean isFcScenario = false;

    private ArmsApmConstants() {
    }

    /**
     * Host (and port) of the object storage the dumps and profiler files go to; empty: the region's.
     */
    public static volatile String ossEndpoint = "";
}
