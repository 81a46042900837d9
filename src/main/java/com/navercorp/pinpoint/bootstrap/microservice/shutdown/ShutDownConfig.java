package com.navercorp.pinpoint.bootstrap.microservice.shutdown;

/**
 * The graceful shutdown config pushed by the config server.
 */
public class ShutDownConfig {
}
