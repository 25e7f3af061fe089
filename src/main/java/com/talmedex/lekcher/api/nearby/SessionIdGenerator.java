package com.talmedex.lekcher.api.nearby;

import java.security.SecureRandom;

/**
 * Makes short random session ids, short enough to travel in an advertised endpoint name.
 */
public class SessionIdGenerator {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();

    /**
     * 8 characters from an alphabet of 36 give 36^8, or about 2.8 × 10^12, possible ids.
     */
    public String generate() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return id.toString();
    }
}
