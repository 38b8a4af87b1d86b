/*
 * Small string helpers: an MD5 hex digest, and a reversible Base64 encoding under the names
 * encrypt and decrypt.
 */
package com.es.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IOUtils {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so each byte gives
                // exactly two hex digits; byte -1 becomes 255, written "ff", and the result is
                // always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The data is only encoded (Base64 of UTF-8), not enciphered; decrypt reverses it.
     */
    public static String encrypt(String data) {
        // NO_WRAP leaves out line breaks, so the result is one line; decrypt reads it back with
        // DEFAULT.
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * key is not used, as encrypt takes none. Text that is not Base64 gives "".
     */
    public static String decrypt(String data, String key) {
        try {
            return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            LogUtils.w(e, "Failed to decrypt " + data);
            return "";
        }
    }
}
