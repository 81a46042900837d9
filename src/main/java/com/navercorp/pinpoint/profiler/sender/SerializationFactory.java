/*
 * Maps a serialization type to a strategy: BINARY gives BinarySerialization, and every other
 * value, including null, gives JSONSerialization.
 */
package com.navercorp.pinpoint.profiler.sender;

import org.apache.thrift.TBase;

public class SerializationFactory {

    public static ISerializationStrategy<TBase<?, ?>> createSerialization(ThriftSerializationType type) {

        if (ThriftSerializationType.BINARY == type) {

            return new BinarySerialization();
        }

        return new JSONSerialization();
    }

    public static ISerializationStrategy<TBase<?, ?>> createSerialization(String type) {
        // valueOf is case-sensitive and throws IllegalArgumentException for unknown names such as
        // "binary".
        return createSerialization(ThriftSerializationType.valueOf(type));
    }
}
