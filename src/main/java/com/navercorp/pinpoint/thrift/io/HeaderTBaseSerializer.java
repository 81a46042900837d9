package com.navercorp.pinpoint.thrift.io;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

/**
 * Writes a DTO as a 4-byte header (signature, version, the DTO's type code from DefaultTBaseLocator, 2 bytes
 * big-endian) followed by the DTO in Thrift's compact protocol. One instance must not be used by two threads at once.
 */
public class HeaderTBaseSerializer {

    public static final byte SIGNATURE = (byte) 0xef;
    public static final byte VERSION = 0x10;
    public static final int HEADER_LENGTH = 4;

    private final TSerializer serializer;

    public HeaderTBaseSerializer() throws TException {
        this.serializer = new TSerializer(new TCompactProtocol.Factory());
    }

    public byte[] serialize(TBase<?, ?> base) throws TException {
        short type = DefaultTBaseLocator.typeOf(base);
        byte[] body = serializer.serialize(base);
        byte[] bytes = new byte[HEADER_LENGTH + body.length];
        bytes[0] = SIGNATURE;
        bytes[1] = VERSION;
        bytes[2] = (byte) (type >> 8);
        bytes[3] = (byte) type;
        System.arraycopy(body, 0, bytes, HEADER_LENGTH, body.length);
        return bytes;
    }
}
