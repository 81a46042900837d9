package com.navercorp.pinpoint.bootstrap.microservice;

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
}
