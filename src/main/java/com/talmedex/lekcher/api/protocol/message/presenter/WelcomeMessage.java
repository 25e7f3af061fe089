/*
 * Carries one status byte, which is public and starts at 1.
 */
package com.talmedex.lekcher.api.protocol.message.presenter;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

public class WelcomeMessage extends MessageBase {
    public byte status = 1;

    public WelcomeMessage() {
        super((byte) 27);
    }

    public void read(byte[] bytes) throws Exception {
        // A rejected header leaves status at its prior value, which is 1 on a fresh instance.
        if (!readHeader(bytes)) {
            return;
        }

        status = readByte();
    };

    @Override
    public MessageParts write() throws IOException
    {
        preWriteByte(status);

        return computeWrite();
    }

}
