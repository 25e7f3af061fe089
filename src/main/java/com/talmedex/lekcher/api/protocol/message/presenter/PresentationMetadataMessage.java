/*
 * Carries a status byte followed by a binary metadata block; write emits them in the same order
 * read consumes them.
 */
package com.talmedex.lekcher.api.protocol.message.presenter;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

public class PresentationMetadataMessage extends MessageBase {
    private byte[] metadata;

    private byte status;

    public PresentationMetadataMessage() {
        super((byte) 30);
        // Starts as an empty array so getMetadata and write have a value before read or
        // setMetadata runs; the setter stores whatever it is given.
        metadata = new byte[0];
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public byte getStatus() {
        return status;
    }

    public void read(byte[] bytes) throws Exception {
        status = readByte();
        metadata = readBin();
    };

    public void setMetadata(byte[] metadata) {
        this.metadata = metadata;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    @Override
    public MessageParts write() throws IOException
    {
        preWriteByte(status);
        preWriteBin(metadata);

        return computeWrite();
    }
}
