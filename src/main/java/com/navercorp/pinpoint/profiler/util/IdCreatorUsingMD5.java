/*
 * Turns a string into a 32-character lowercase hex MD5 digest for use as an id, returning null on
 * null input or when MD5 is unavailable.
 */
package com.navercorp.pinpoint.profiler.util;

import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 使用字符串的MD5摘要作为Id
 *
 */
public class IdCreatorUsingMD5 implements IdCreator {
    protected final PLogger logger = PLoggerFactory.getLogger(this.getClass().getSimpleName());

    @Override
    public String generateId(String params) {
        String id = null;
        if (params == null) {
            logger.warn("Can't generate an Id since no input is provided.");
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can digest
            // differently across JVMs.
            byte[] array = md.digest(params.getBytes());
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < array.length; ++i) {
                // OR-ing in 0x100 forces three hex digits so the substring keeps a leading zero.
                // For example, byte 0x0A gives 0x10A, "10a", then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }

            id = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            id = null;
            logger.warn("Failed to MD5 the file name", e);
        }
        return id;
    }
}
