/*
 * Packs a string as Base64 text that wraps a 4-byte little-endian length prefix plus gzip data,
 * and unpacks it again. decompress decodes the Base64, skips the prefix without reading it and
 * inflates the rest. decompressToString then reads those bytes as UTF-8.
 */
package com.talmedex.lekcher.api.compression;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipCodec {

    // Output: Base64 of a 4-byte little-endian length prefix followed by the gzip data
    public static byte[] compress(String str) throws IOException {
        // The prefix stores str.length(), which is the count of UTF-16 chars and not the byte
        // count; for "abc" it is the bytes 03 00 00 00.
        byte uncompressedLength[] = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(str.length())
                .array();
        ByteArrayOutputStream obj = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(str.getBytes());
        // Closing the gzip stream writes its trailer, and the data in obj is only complete after
        // this.
        gzip.close();
        obj.close();

        byte[] b = new byte[uncompressedLength.length + obj.toByteArray().length];
        System.arraycopy(uncompressedLength, 0, b, 0, uncompressedLength.length);
        System.arraycopy(obj.toByteArray(), 0, b, uncompressedLength.length, obj.toByteArray().length);

        // Base64.DEFAULT breaks the output into lines, and decoding with the same flag accepts
        // them.
        return Base64.encode(b, Base64.DEFAULT);
    }

    public static String decompressToString(byte[] compressed) throws IOException {
        byte[] bytes = decompress(compressed);
        return new String(bytes, "UTF-8");
    }

    public static byte[] decompress(byte[] compressed) throws IOException {
        boolean end = false;

        byte[] decoded = Base64.decode(compressed, Base64.DEFAULT);

        // Four bytes or fewer means a prefix with no gzip data, so an empty array is returned;
        // longer input that is not valid gzip makes GZIPInputStream throw IOException.
        if (decoded.length > 4) {
            // Skip the 4-byte length prefix
            final GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(decoded, 4, decoded.length - 4));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int value = 0;
            while (!end) {
                value = gzipInputStream.read();
                if (value != -1) {
                    baos.write(value);
                } else {
                    end = true;
                }
            }
            gzipInputStream.close();
            baos.close();

            return baos.toByteArray();
        }
        return new byte[0];
    }

}
