package com.navercorp.pinpoint.bootstrap.microservice.online;

/**
 * Whether the application is ready for traffic.
 */
public class StartupContext {

    private static volatile boolean readiness = false;

    public static boolean readiness() {
        return readiness;
    }

    public static void setReadiness(boolean ready) {
        readiness = ready;
    }
}
