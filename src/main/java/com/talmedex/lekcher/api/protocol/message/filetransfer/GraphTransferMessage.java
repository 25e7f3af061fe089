/*
 * Message that carries a binary payload tagged with a one-byte slide index, a short slide number
 * and a long resource id. read and write walk the fields in the same order and widths, so changing
 * one side alone misaligns the other.
 */
package com.talmedex.lekcher.api.protocol.message.filetransfer;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

public class GraphTransferMessage extends MessageBase {
    /**
     * One-byte array holding zero, shared as the default payload by every instance whose payload
     * is never set or read.
     */
    private static byte EMPTY_PAYLOAD[] = {0};
    private byte slideIndex;
    private short slideNumber;
    private long resourceId;
    private byte[] payload = EMPTY_PAYLOAD;

    public GraphTransferMessage() {
        super((byte) 80);
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getResourceId() {
        return resourceId;
    }

    public byte getSlideIndex() {
        return slideIndex;
    }

    public short getSlideNumber() {
        return slideNumber;
    }

    @Override
    public void read(final byte[] message) throws Exception {
        setSlideIndex(readByte());
        setSlideNumber(readShort());
        setResourceId(readLong());
        payload = readBin();
    }

    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }

    public void setResourceId(final long resourceId) {
        this.resourceId = resourceId;
    }

    public void setSlideIndex(final byte slideIndex) {
        this.slideIndex = slideIndex;
    }

    public void setSlideNumber(final short slideNumber) {
        this.slideNumber = slideNumber;
    }

    @Override
    public MessageParts write() throws IOException {
        // The widths are one, two and eight bytes, so a slide index above 127 or a slide number
        // above 32767 cannot be held in these fields.
        preWriteByte(slideIndex);
        preWriteShort(slideNumber);
        preWriteLong(resourceId);
        preWriteBin(payload);
        return computeWrite();
    }
}
