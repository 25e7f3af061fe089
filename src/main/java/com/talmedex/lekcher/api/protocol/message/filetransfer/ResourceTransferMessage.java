/*
 * Message that answers a resource request with a payload id, slide index and number, a result
 * status, the urn and the binary payload. write queues them in that order and read consumes them
 * in the same order, turning the status byte back into a ResultCode through fromCode.
 */
package com.talmedex.lekcher.api.protocol.message.filetransfer;

import com.talmedex.lekcher.api.nearby.ResultCode;
import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

/**
 * response to {@link ResourceRequestMessage}
 */
public class ResourceTransferMessage extends MessageBase {
    /**
     * Single zero byte shared as the default payload until setPayload or read replaces it.
     */
    private static byte EMPTY_PAYLOAD[] = {0};
    private int slideIndex;
    private int slideNumber;
    private ResultCode status;
    private long payloadId;
    private byte[] payload = EMPTY_PAYLOAD;
    private String urn;

    public ResourceTransferMessage() {
        super((byte) 70);
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getSlideIndex() {
        return slideIndex;
    }

    public int getSlideNumber() {
        return slideNumber;
    }

    public ResultCode getStatus() {
        return status;
    }

    public String getUrn() {
        return urn;
    }

    @Override
    public void read(final byte[] message) throws Exception {
        payloadId = readLong();
        // Slide index and number are four-byte ints here, wider than the byte and short used by
        // GraphTransferMessage, so both sides must treat them as ints.
        slideIndex = readInt();
        slideNumber = readInt();
        status = ResultCode.fromCode(readByte());
        setUrn(readString());
        payload = readBin();
    }

    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }

    public void setPayloadId(final long payloadId) {
        this.payloadId = payloadId;
    }

    public void setSlideIndex(final int slideIndex) {
        this.slideIndex = slideIndex;
    }

    public void setSlideNumber(final int slideNumber) {
        this.slideNumber = slideNumber;
    }

    public void setStatus(final ResultCode status) {
        this.status = status;
    }

    public void setUrn(final String urn) {
        this.urn = urn;
    }

    @Override
    public MessageParts write() throws IOException {
        preWriteLong(payloadId);
        preWriteInt(slideIndex);
        preWriteInt(slideNumber);
        // status is dereferenced for its code, so writing before setStatus or read assigns it
        // throws a NullPointerException.
        preWriteByte(status.code);
        preWriteString(urn);
        preWriteBin(payload);
        return computeWrite();
    }
}
