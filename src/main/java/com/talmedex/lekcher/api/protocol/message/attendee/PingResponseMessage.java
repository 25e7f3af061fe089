/*
 * Message with no fields of its own: read only parses the header, and write returns what
 * computeWrite builds with nothing pre-written.
 */
package com.talmedex.lekcher.api.protocol.message.attendee;

import com.talmedex.lekcher.api.protocol.MessageBase;

public class PingResponseMessage extends MessageBase {
    public PingResponseMessage() {
        super((byte) 82);
    }

    @Override
    public void read(final byte bigBuffer[]) {
        readHeader(bigBuffer);
    }

    @Override
    public MessageParts write() {
        return computeWrite();
    }
}
