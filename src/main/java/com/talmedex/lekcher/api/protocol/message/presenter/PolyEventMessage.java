/*
 * Carries an event type byte, a resource id string and a binary event payload. write emits them in
 * the order read consumes them, and both sides avoid nulls: write substitutes an empty string or
 * an empty array, and getResourceId reports an empty id as null.
 */
package com.talmedex.lekcher.api.protocol.message.presenter;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

public class PolyEventMessage extends MessageBase {
    private byte eventType;

    private byte[] eventData;

    private String resourceId;

    /**
     * These defaults give write and the getters a value before any setter or read runs.
     */
    public PolyEventMessage() {
        super((byte) 83);
        resourceId = "";
        eventData = new byte[0];
    }

    public byte[] getEventData() {
        return eventData;
    }

    public byte getEventType() {
        return eventType;
    }

    public String getResourceId() {
        return "".equals(resourceId) ? null : resourceId;
    }

    public void read(byte[] bytes) throws Exception {
        eventType = readByte();
        resourceId = readString();
        eventData = readBin();
    };

    public void setEventData(byte[] eventData) {
        this.eventData = eventData;
    }

    public void setEventType(byte eventType) {
        this.eventType = eventType;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public MessageParts write() throws IOException
    {
        preWriteByte(eventType);
        preWriteString(resourceId == null ? "" : resourceId);
        preWriteBin(eventData == null ? new byte[0] : eventData);

        return computeWrite();
    }
}
