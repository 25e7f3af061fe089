// A stand-in for Google Nearby Connections, loopback only: bytes or a file, with an id both sides share.
package com.google.android.gms.nearby.connection;

import java.io.FileNotFoundException;
import java.util.concurrent.ThreadLocalRandom;

public final class Payload {

    public interface Type {
        int BYTES = 1;
        int FILE = 2;
    }

    public static final class File {
        private final java.io.File file;

        File(java.io.File file) {
            this.file = file;
        }

        public java.io.File asJavaFile() {
            return file;
        }
    }

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;

    Payload(long id, int type, byte[] bytes, java.io.File file) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.file = file != null ? new File(file) : null;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(newId(), Type.BYTES, bytes, null);
    }

    public static Payload fromFile(java.io.File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new Payload(newId(), Type.FILE, null, file);
    }

    private static long newId() {
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** The bytes of a BYTES payload, else null. */
    public byte[] asBytes() {
        return bytes;
    }

    /** The file of a FILE payload (on the receiving side, where it is being written), else null. */
    public File asFile() {
        return file;
    }
}
