package com.talmedex.lekcher.api.compression;

import android.util.Base64;

import java.io.IOException;

/**
 * Packs binary data into text that can stand as (part of) a Nearby endpoint name: URL-safe Base64
 * without padding or line breaks, so the text holds only letters, digits, '-' and '_'.
 */
public class TextCodec {

    /**
     * NO_WRAP keeps line breaks out and NO_PADDING drops the trailing '='. decode uses the same
     * flags.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, FLAGS);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an encoded name: " + text, e);
        }
    }
}
