/*
 * Message that serializes an attendee's name, email, uid type byte and an optional bound endpoint
 * id, with write and read handling the fields in the same order. An absent endpoint id travels as
 * an empty string, and read reverses the setter's mapping by turning an empty string back into
 * null.
 */
package com.talmedex.lekcher.api.protocol.message.attendee;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

/**
 * Carries an attendee's registration data
 */
public class AttendeeRegistrationMessage extends MessageBase {
    /**
     * Attendee's name
     */
    private String name;

    private String email;

    /**
     * uid data type
     */
    private byte uidType;

    /**
     * Defaults to the empty string, so a message whose endpoint id is never set writes an empty
     * string.
     */
    private String boundEndpointId = "";


    public AttendeeRegistrationMessage() {
        super((byte) 28);
    }

    public String getBoundEndpointId() {
        return boundEndpointId;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public byte getUidType() {
        return uidType;
    }

    @Override
    public void read(byte message[]) throws Exception {
        // Fields are read in the order write queues them; reading them in another order would
        // shift the stream and misparse every later field.
        setName(readString());
        setEmail(readString());
        setUidType(readByte());
        boundEndpointId = readString();
        if (boundEndpointId.equals("")) {
            boundEndpointId = null;
        }
    }

    /**
     * a null endpoint id is stored as an empty string
     */
    public void setBoundEndpointId(final String endpointId) {
        boundEndpointId = (endpointId == null) ? "" : endpointId;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setUidType(final byte uidType) {
        this.uidType = uidType;
    }

    @Override
    public MessageParts write() throws IOException {
        preWriteString(getName());
        preWriteString(email);
        preWriteByte(uidType);
        preWriteString(boundEndpointId);
        return computeWrite();
    }
}
