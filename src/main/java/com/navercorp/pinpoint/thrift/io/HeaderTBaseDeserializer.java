/*
 * Turns header-framed bytes back into a DTO. It checks the header and picks out the type code,
 * DefaultTBaseLocator.create supplies an empty DTO for that code, and a compact-protocol
 * TDeserializer fills it from the bytes after the header.
 */
package com.navercorp.pinpoint.thrift.io;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolException;

/**
 * Reads what HeaderTBaseSerializer writes: checks the header and builds the DTO its type code names.
 */
public class HeaderTBaseDeserializer {

    private final TDeserializer deserializer;

    public HeaderTBaseDeserializer() throws TException {
        this.deserializer = new TDeserializer(new TCompactProtocol.Factory());
    }

    public TBase<?, ?> deserialize(byte[] bytes) throws TException {
        // Refuses null input, anything under 4 bytes, and a wrong signature or version byte before
        // the code is read.
        if (bytes == null || bytes.length < HeaderTBaseSerializer.HEADER_LENGTH
                || bytes[0] != HeaderTBaseSerializer.SIGNATURE || bytes[1] != HeaderTBaseSerializer.VERSION) {
            throw new TProtocolException("no DTO header");
        }
        // Rebuilds the big-endian code. The 0xff masks stop the signed bytes from sign-extending:
        // for 0x02 and 0xBE this gives (2 << 8) | 190 = 702.
        short type = (short) (((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
        TBase<?, ?> base = DefaultTBaseLocator.create(type);
        deserializer.deserialize(base, bytes, HeaderTBaseSerializer.HEADER_LENGTH,
                bytes.length - HeaderTBaseSerializer.HEADER_LENGTH);
        return base;
    }
}
