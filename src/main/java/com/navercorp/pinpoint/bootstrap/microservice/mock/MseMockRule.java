package com.navercorp.pinpoint.bootstrap.microservice.mock;

/**
 * A mock rule pushed by the config server.
 */
public class MseMockRule {
}
