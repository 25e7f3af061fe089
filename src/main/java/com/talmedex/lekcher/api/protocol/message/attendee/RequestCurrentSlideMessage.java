package com.talmedex.lekcher.api.protocol.message.attendee;

import com.talmedex.lekcher.api.protocol.MessageBase;

/**
 * send by attendee to get back whatever presenter is displaying to him
 */
public class RequestCurrentSlideMessage extends MessageBase {
    /**
     * Header-only request; there are no fields to serialise.
     */
    public RequestCurrentSlideMessage() {
        super((byte) 66);
    }

    @Override
    public void read(final byte message[]) {
        // no payload to read
    }

    @Override
    public MessageParts write() {
        return computeWrite();
    }
}
