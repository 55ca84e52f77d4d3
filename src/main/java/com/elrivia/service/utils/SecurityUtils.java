/*
 * The two strings are joined, encoded as UTF-8 and hashed, and each digest byte is written as two
 * hex digits.
 */
package com.elrivia.service.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {

    /** Lowercase hex SHA-256 of password followed by nonce. */
    public static String sha256WithNonce(String password, String nonce) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((password + nonce).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x prints a byte unsigned and zero-padded: -1 gives ff and 10 gives 0a, so 32
                // bytes always make 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
