/*
 * Carries an action type, a slide number, a urn string, a slide index and an attachment flag as
 * one message. write emits them as byte, short, string, byte and boolean, and read consumes them
 * in exactly that order, so a new field must go at the same position on both sides.
 */
package com.talmedex.lekcher.api.protocol.message.presenter;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

public class ResourceEventMessage extends MessageBase {
    private byte actionType;

    private boolean isAttachment;

    private byte slideIndex;

    /**
     * Held as a short, so slide numbers above 32767 don't fit.
     */
    private short slideNumber;

    private String urn;

    public ResourceEventMessage() {
        super((byte) 33);
    }

    public byte getActionType() {
        return actionType;
    }

    public byte getSlideIndex() {
        return slideIndex;
    }

    public short getSlideNumber() {
        return slideNumber;
    }

    public String getUrn() {
        return urn;
    }

    public boolean isAttachment() {
        return isAttachment;
    }

    public void read(byte[] bytes) throws Exception {
        // A rejected header leaves every field at its previous value; on a fresh instance, urn
        // stays null.
        if (!readHeader(bytes)) {
            return;
        }
        actionType = readByte();
        slideNumber = readShort();
        urn = readString();
        slideIndex = readByte();
        isAttachment = readBool();
    };

    public void setActionType(byte actionType) {
        this.actionType = actionType;
    }

    public void setAttachment(boolean isAttachment) {
        this.isAttachment = isAttachment;
    }

    public void setSlideIndex(byte slideIndex) {
        this.slideIndex = slideIndex;
    }

    public void setSlideNumber(short slideNumber) {
        this.slideNumber = slideNumber;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

    @Override
    public MessageParts write() throws IOException
    {
        preWriteByte(actionType);
        preWriteShort(slideNumber);
        preWriteString(urn);
        preWriteByte(slideIndex);
        preWriteBool(isAttachment);

        return computeWrite();
    }
}
