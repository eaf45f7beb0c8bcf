package com.solririo.spigot.util;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Generates bearer tokens for the metrics endpoint.
 */
public final class TokenGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private TokenGenerator() {
    }

    /**
     * Returns a fresh token: 32 random bytes as 64 hex digits.
     */
    public static String generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
