package com.alibaba.apm.arms.logger.loki;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Label values and the push token.
 */
public class Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * A label value as the stream selector writes it: in double quotes.
     */
    public static String quote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * Lower-case hex MD5 of the text (UTF-8).
     */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            char[] chars = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                chars[i * 2] = HEX[(digest[i] >> 4) & 0xf];
                chars[i * 2 + 1] = HEX[digest[i] & 0xf];
            }
            return new String(chars);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
