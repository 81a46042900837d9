package com.navercorp.pinpoint.bootstrap.microservice;

import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;

public class MicroServiceCommonUtil {

    /**
     * A system property, else the environment variable of the same name in upper case with '_' for '.', else the default.
     */
    public static String getSystemParameter(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase().replace('.', '_'));
        }
        return value == null ? defaultValue : value;
    }

    private static volatile boolean appMqEnable = false;
    private static volatile MscAccount mscAccount;

    public static void setAppMqEnable(boolean enable) {
        appMqEnable = enable;
    }

    public static void setMscAccount(MscAccount account) {
        mscAccount = account;
    }

    public static String getAgentMode() {
        return ArmsApmConstants.mode;
    }

    public static String getAppId() {
        return ArmsApmConstants.mscAppId;
    }

    public static String getTenantId() {
        return ArmsApmConstants.mscLicenseKey;
    }

    /**
     * The application's web server port: server.port, else 8080.
     */
    public static int getWebServerPort() {
        return Integer.parseInt(getSystemParameter("server.port", "8080"));
    }
}
