/*
 * Message that carries a single resource urn string, queued by write and restored by read.
 */
package com.talmedex.lekcher.api.protocol.message.filetransfer;

import androidx.annotation.NonNull;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

/**
 * asks a peer to send back the resource identified by its urn
 */
public class ResourceRequestMessage extends MessageBase {

    /**
     * The urn has no initial value, so it stays null until setUrn or read assigns it.
     */
    @NonNull
    private String urn;

    public ResourceRequestMessage() {
        super((byte) 69);
    }

    @NonNull
    public String getUrn() {
        return urn;
    }

    @Override
    public void read(final byte[] message) throws Exception {
        setUrn(readString());
    }

    public void setUrn(@NonNull final String urn) {
        this.urn = urn;
    }

    @Override
    public MessageParts write() throws IOException {
        preWriteString(urn);
        return computeWrite();
    }
}
