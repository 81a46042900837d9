/*
 * Hands out a new HeaderTBaseDeserializer per call and turns the checked TException of its
 * constructor into an IllegalStateException, so callers need no checked handling.
 */
package com.navercorp.pinpoint.thrift.io;

import org.apache.thrift.TException;

public class HeaderTBaseDeserializerFactory {

    public static final HeaderTBaseDeserializerFactory DEFAULT_FACTORY = new HeaderTBaseDeserializerFactory();

    public HeaderTBaseDeserializer createDeserializer() {
        try {
            return new HeaderTBaseDeserializer();
        } catch (TException e) {
            throw new IllegalStateException("cannot create deserializer", e);
        }
    }
}
