package com.navercorp.pinpoint.profiler.dump;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * DES (ECB, PKCS5 padding) under a key made of the first 8 bytes of a text (zero-padded), so that
 * secrets handed to the heap-dump program don't show in its command line.
 */
public class Des {

    private final byte[] key;

    public Des(String key) {
        this.key = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
    }

    /**
     * Base64 of the encrypted UTF-8 bytes; null stays null.
     */
    public String getEncryptString(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("DES encryption failed", e);
        }
    }
}
