package com.talmedex.lekcher.api.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of every wire message. A message travels as one or more parts, each at most MAX_PART_SIZE
 * bytes (the size of one Nearby bytes payload) and each starting with the header:
 * type (byte), flags (byte, bit 0: direct), transaction id (int), part index and part count
 * (shorts). The fields follow the header, in the order the message writes them; MessageBuilder
 * joins the parts again and reads the fields back through the read* methods.
 */
public abstract class MessageBase {

    public static final int MAX_PART_SIZE = 32 * 1024;
    /**
     * 1 type + 1 flags + 4 transaction id + 2 part index + 2 part count = 10 bytes.
     */
    static final int HEADER_SIZE = 10;
    private static final byte FLAG_DIRECT = 1;
    /**
     * Shared by all message types, so each new message in the process gets the next id. Past
     * Integer.MAX_VALUE the ids wrap to negative.
     */
    private static final AtomicInteger transactionIds = new AtomicInteger();

    private final Header header;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final DataOutputStream writer = new DataOutputStream(body);
    private DataInputStream reader;

    protected MessageBase(byte type) {
        // A new message starts out direct.
        header = new Header(type, true, transactionIds.incrementAndGet());
    }

    /** Reads the fields from a whole message (header and fields) as MessageBuilder assembled it. */
    public abstract void read(byte[] message) throws Exception;

    /** Writes the fields with the preWrite methods and returns computeWrite(). */
    public abstract MessageParts write() throws IOException;

    public Header getHeader() {
        return header;
    }

    public byte getType() {
        return header.type;
    }

    public int getTransactionId() {
        return header.transactionId;
    }

    public void setTransactionId(int transactionId) {
        header.transactionId = transactionId;
    }

    /**
     * Takes the header of a whole message and places the reader on its first field. Returns false
     * when the bytes are not a message of this type. Reading the header again starts over.
     */
    protected boolean readHeader(byte[] message) {
        // Checks only the length and the type. The part index and count are not read, because a
        // joined message carries the first part's header.
        if (message == null || message.length < HEADER_SIZE || message[0] != header.type) {
            return false;
        }
        header.direct = (message[1] & FLAG_DIRECT) != 0;
        // Big-endian, as computeWrite stores it. The masks stop each byte from sign-extending.
        header.transactionId = ((message[2] & 0xff) << 24) | ((message[3] & 0xff) << 16)
                | ((message[4] & 0xff) << 8) | (message[5] & 0xff);
        // The reader starts just past the header, on the first field.
        reader = new DataInputStream(new ByteArrayInputStream(message, HEADER_SIZE,
                message.length - HEADER_SIZE));
        return true;
    }

    protected byte readByte() throws IOException {
        return reader.readByte();
    }

    protected short readShort() throws IOException {
        return reader.readShort();
    }

    protected int readInt() throws IOException {
        return reader.readInt();
    }

    protected long readLong() throws IOException {
        return reader.readLong();
    }

    protected boolean readBool() throws IOException {
        return reader.readBoolean();
    }

    /** A length of -1 stands for a null string. */
    protected String readString() throws IOException {
        byte[] bytes = readBin();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The 4-byte length comes first, as preWriteBin writes it. -1 gives null and 0 gives an empty
     * array.
     */
    protected byte[] readBin() throws IOException {
        int length = reader.readInt();
        if (length < 0) return null;
        byte[] bytes = new byte[length];
        reader.readFully(bytes);
        return bytes;
    }

    protected void preWriteByte(byte value) throws IOException {
        writer.writeByte(value);
    }

    protected void preWriteShort(short value) throws IOException {
        writer.writeShort(value);
    }

    protected void preWriteInt(int value) throws IOException {
        writer.writeInt(value);
    }

    protected void preWriteLong(long value) throws IOException {
        writer.writeLong(value);
    }

    protected void preWriteBool(boolean value) throws IOException {
        writer.writeBoolean(value);
    }

    protected void preWriteString(String value) throws IOException {
        // null is written as length -1 and read back as null.
        preWriteBin(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    protected void preWriteBin(byte[] value) throws IOException {
        if (value == null) {
            writer.writeInt(-1);
            return;
        }
        writer.writeInt(value.length);
        writer.write(value);
    }

    /** Forgets the fields written so far, so that the message can be written again. */
    public void resetWriter() {
        // The header, including the transaction id, is kept. Only the fields are dropped.
        body.reset();
    }

    /** Splits the header and the fields written so far into parts. */
    protected MessageParts computeWrite() {
        byte[] fields = body.toByteArray();
        // room is 32758 bytes. 70000 bytes of fields give count 3, with parts of 32758, 32758 and
        // 4484 field bytes. With no fields there is still one part, holding only the header.
        int room = MAX_PART_SIZE - HEADER_SIZE;
        int count = Math.max(1, (fields.length + room - 1) / room);
        MessageParts result = new MessageParts();
        for (int i = 0; i < count; i++) {
            int from = i * room;
            int length = Math.min(room, fields.length - from);
            byte[] data = new byte[HEADER_SIZE + length];
            // Every part repeats the type, flags and transaction id, so MessageBuilder can match
            // up the parts of one message.
            data[0] = header.type;
            data[1] = header.direct ? FLAG_DIRECT : 0;
            int id = header.transactionId;
            data[2] = (byte) (id >>> 24);
            data[3] = (byte) (id >>> 16);
            data[4] = (byte) (id >>> 8);
            data[5] = (byte) id;
            // The index and count take two bytes each, big-endian.
            data[6] = (byte) (i >>> 8);
            data[7] = (byte) i;
            data[8] = (byte) (count >>> 8);
            data[9] = (byte) count;
            System.arraycopy(fields, from, data, HEADER_SIZE, length);
            result.parts.add(new MessagePart(data));
        }
        return result;
    }

    public static class Header {
        final byte type;
        boolean direct;
        int transactionId;

        Header(byte type, boolean direct, int transactionId) {
            this.type = type;
            this.direct = direct;
            this.transactionId = transactionId;
        }

        /** True while the message goes straight from its sender; a relay clears it. */
        public boolean isDirect() {
            return direct;
        }

        public void setIsDirect(boolean direct) {
            this.direct = direct;
        }
    }

    public static class MessageParts {
        public final List<MessagePart> parts = new ArrayList<>();
    }

    public static class MessagePart {
        public final byte[] data;

        MessagePart(byte[] data) {
            this.data = data;
        }
    }
}
