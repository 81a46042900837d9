/*
 * Hands out a new HeaderTBaseSerializer per call and turns the checked TException of its
 * constructor into an IllegalStateException, so callers need no checked handling.
 */
package com.navercorp.pinpoint.thrift.io;

import org.apache.thrift.TException;

public class HeaderTBaseSerializerFactory {

    public static final HeaderTBaseSerializerFactory DEFAULT_FACTORY = new HeaderTBaseSerializerFactory();

    public HeaderTBaseSerializer createSerializer() {
        try {
            return new HeaderTBaseSerializer();
        } catch (TException e) {
            throw new IllegalStateException("cannot create serializer", e);
        }
    }
}
