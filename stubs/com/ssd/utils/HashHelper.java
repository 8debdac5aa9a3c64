// Stand-in for the maker's utility library com.ssd.utils (no registry serves it): the calls this
// project makes.
package com.ssd.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashHelper {
    private HashHelper() {
    }

    /** The SHA-1 of the text's UTF-8 bytes, as lowercase hex. */
    public static String SHA1(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
