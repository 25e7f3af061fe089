/*
 * A message with no payload: read consumes nothing, and write returns computeWrite without any
 * preWrite call.
 */
package com.talmedex.lekcher.api.protocol.message.presenter;

import com.talmedex.lekcher.api.protocol.MessageBase;

public class PingMessage extends MessageBase {

    public PingMessage() {
        super((byte) 81);
    }

    public void read(byte[] bytes) {
    };

    @Override
    public MessageParts write()
    {
        return computeWrite();
    }
}
