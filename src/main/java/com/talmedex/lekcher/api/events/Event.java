/*
 * Base event with a byte type, set at construction, and a message text that can be changed; the
 * no-argument constructor leaves the type at 0.
 */
package com.talmedex.lekcher.api.events;

import org.json.JSONObject;

public class Event {
    protected byte eventType;
    protected String message;

    public Event() {
    }

    public Event(byte eventType) {
        this.eventType = eventType;
    }

    public byte getEventType() {
        return this.eventType;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * By default an event has no JSON form and is not persistent.
     */
    public JSONObject toJSONObject() {
        return null;
    }

    public boolean isPersistent() {
        return false;
    }
}
