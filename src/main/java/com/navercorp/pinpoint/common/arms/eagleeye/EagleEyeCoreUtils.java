package com.navercorp.pinpoint.common.arms.eagleeye;

import com.navercorp.pinpoint.common.util.NetUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the tracing code.
 */
public final class EagleEyeCoreUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private EagleEyeCoreUtils() {
    }

    /**
     * MD5 of the UTF-8 bytes of the text, as 32 lower-case hex digits; a null text counts as "null".
     */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            char[] out = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                out[i * 2] = HEX[(hash[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[hash[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The IPv4 address of this machine that the agent reports.
     */
    public static String getLocalAddress() {
        return NetUtils.getLocalV4Ip();
    }
}
