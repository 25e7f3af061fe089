/*
 * Carries a single status byte: write emits it with preWriteByte and read takes it back with
 * readByte, so the message holds nothing else.
 */
package com.talmedex.lekcher.api.protocol.message.presenter;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

public class SessionStatusMessage extends MessageBase {
    /**
     * Starts at zero until it is set or read.
     */
    private byte status;

    public SessionStatusMessage() {
        super((byte) 67);
    }

    public byte getStatus() {
        return status;
    }

    public void read(byte[] bytes) throws Exception {
        status = readByte();
    };

    public void setStatus(byte status) {
        this.status = status;
    }

    @Override
    public MessageParts write() throws IOException
    {
        preWriteByte(status);

        return computeWrite();
    }
}
