package com.galroto.ctf.base;

import java.security.SecureRandom;

/**
 * Generates random tokens that cannot be guessed, e.g. for one-time login tokens and the XSRF
 * cookie.
 */
public final class TokenGenerator {

    /** Number of random bytes in a token. */
    private static final int TOKEN_BYTES = 32;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static final SecureRandom smRandom = new SecureRandom();

    private TokenGenerator() {
    }

    /**
     * @return a new token of 64 hex digits from a secure random source
     */
    public static String generateTokenString() {
        byte[] bytes = new byte[TOKEN_BYTES];
        smRandom.nextBytes(bytes);
        char[] token = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            token[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            token[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(token);
    }
}
