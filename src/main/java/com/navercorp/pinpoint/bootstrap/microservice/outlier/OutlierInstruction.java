package com.navercorp.pinpoint.bootstrap.microservice.outlier;

/**
 * An outlier instruction pushed by the config server.
 */
public class OutlierInstruction {
}
