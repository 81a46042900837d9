/*
 * Serializes message headers in big-endian order. The layout is start code, header-size field,
 * version, type, context length, context bytes and timestamp. The first three parts are cached in
 * headerPrefix and headerBuff is reused while successive contexts have the same byte length.
 * Because these buffers are instance state, every call overwrites them, and a returned array is a
 * fresh copy.
 */
package com.navercorp.pinpoint.profiler.util;

import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.nio.ByteBuffer;

/**
 * 用来定义各种消息头的分布
 *
 *  消息头定义 ： 4(start code) + 4(header size) + 4(version) + 4(type) + 4(context length) + context length + 8(timestamp)
 *
 */
public class MessageHeaderBuilder {
    protected final static PLogger logger = PLoggerFactory.getLogger(MessageHeaderBuilder.class.getSimpleName());
    // headers
    public static final int START_CODE_LENGTH = 4;
    public static final int HEAD_SIZE_LENGTH = 4;
    public static final int VERSION_LENGTH = 4;
    public static final int TYPE_LENGTH = 4;
    public static final int CONTEXT_SIZE_LENGTH = 4;
    public static final int TIMESTAMP_LENGTH = 8;
    /**
     * The fixed part is 4+4+4+4+4+8 = 28 bytes, so a header is 28 plus the context's byte length.
     */
    public static final int HEADER_STATIC_LENGTH = START_CODE_LENGTH + HEAD_SIZE_LENGTH
            + VERSION_LENGTH + TYPE_LENGTH + CONTEXT_SIZE_LENGTH + TIMESTAMP_LENGTH;
    // Message
    public static final int MESSAGE_SIZE_LENGTH = 4;

    /**
     * putInt(-1) gives four 0xFF bytes.
     */
    public static final byte[] START_CODE_BYTES = ByteBuffer.allocate(START_CODE_LENGTH).putInt(-1).array();

    // Protocol version (1).
    public static final byte[] VERSION_BYTES = ByteBuffer.allocate(VERSION_LENGTH).putInt(0x1).array();
    private ByteBuffer headerPrefix = ByteBuffer.allocate(START_CODE_LENGTH + HEAD_SIZE_LENGTH + VERSION_LENGTH);
    private ByteBuffer headerBuff;
    private int cachedContextLen;

    /**
     * context must be non-null, and its length is measured in default-charset bytes, not
     * characters.
     */
    public byte[] createHeader(int type, String context, long timestamp) {
        byte[] typeBytes = int2bytes(type);
        byte[] contextBytes = context.getBytes();
        int contextLen = contextBytes.length;
        byte[] contextLengthBytes = int2bytes(contextLen);
        byte[] timestampBytes = long2bytes(timestamp);

        // context长度相同的反复使用一个ByteBuffer
        if (headerBuff == null || cachedContextLen != contextLen) {
            headerBuff = ByteBuffer.allocate(HEADER_STATIC_LENGTH + contextLen);
            cachedContextLen = contextLen;
            // Adds 4 + context bytes + 4 + 8. A 3-byte context "abc" gives 19.
            int headerSize = START_CODE_LENGTH + contextBytes.length + TYPE_LENGTH + TIMESTAMP_LENGTH;
            byte[] headerSizeBytes = int2bytes(headerSize);
            headerPrefix.clear();
            headerPrefix.put(START_CODE_BYTES);
            headerPrefix.put(headerSizeBytes);
            headerPrefix.put(VERSION_BYTES);
        }

        // flip rewinds the 12-byte prefix for reading. It works on reuse too, because the previous
        // put left position at 12.
        headerPrefix.flip();
        headerBuff.clear();
        headerBuff.put(headerPrefix);
        headerBuff.put(typeBytes);
        headerBuff.put(contextLengthBytes);
        headerBuff.put(contextBytes);
        headerBuff.put(timestampBytes);
        headerBuff.flip();

        // Copying out keeps callers independent of the reused buffer.
        byte[] header = new byte[headerBuff.remaining()];
        headerBuff.get(header);

        return header;
    }

    protected final byte[] int2bytes(final int i) {
        return ByteBuffer.allocate(4).putInt(i).array();
    }

    protected final byte[] long2bytes(final long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }
}
