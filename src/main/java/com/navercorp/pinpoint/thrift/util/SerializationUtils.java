/*
 * Wraps the header serializer and deserializer so callers get a fallback value instead of a
 * TException. Any TException is logged as a warning with its message, and the caller's default is
 * returned. Runtime exceptions are not caught and pass through unchanged.
 */
package com.navercorp.pinpoint.thrift.util;

import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializerFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializer;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;

/**
 * Header (de)serialization that logs a failure and returns the given default instead of throwing.
 */
public final class SerializationUtils {

    private static final PLogger logger = PLoggerFactory.getLogger(SerializationUtils.class);

    private SerializationUtils() {
    }

    public static byte[] serialize(TBase<?, ?> object, HeaderTBaseSerializer serializer, byte[] defaultValue) {
        try {
            // Uses the caller's own serializer instance. A null object also ends in the catch,
            // because typeOf throws TProtocolException for it.
            return serializer.serialize(object);
        } catch (TException e) {
            logger.warn("cannot serialize {}: {}", object, e.getMessage());
            return defaultValue;
        }
    }

    public static TBase<?, ?> deserialize(byte[] bytes, HeaderTBaseDeserializerFactory factory, TBase<?, ?> defaultValue) {
        try {
            // Makes a new deserializer on every call, so no deserializer state carries over
            // between calls. Null or headerless bytes end in the default, logged as 0 bytes for
            // null.
            return factory.createDeserializer().deserialize(bytes);
        } catch (TException e) {
            logger.warn("cannot deserialize {} bytes: {}", bytes == null ? 0 : bytes.length, e.getMessage());
            return defaultValue;
        }
    }
}
