package common.core.io.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Replacement for an outside stream helper that no registry serves: copies streams and closes them
 * quietly. Only the members the app calls.
 */
public class StreamUtils {

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /** Reads up to length bytes, fewer when the stream ends first. */
    public static byte[] toByteArray(InputStream in, long length) throws IOException {
        byte[] bytes = new byte[(int) length];
        int off = 0, n;
        while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) != -1) {
            off += n;
        }
        if (off == bytes.length) return bytes;
        byte[] shorter = new byte[off];
        System.arraycopy(bytes, 0, shorter, 0, off);
        return shorter;
    }

    public static void closeInput(InputStream in) {
        closeQuietly(in);
    }

    public static void closeOutput(OutputStream out) {
        closeQuietly(out);
    }

    public static void closeWriter(Writer writer) {
        closeQuietly(writer);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
