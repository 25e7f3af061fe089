/*
 * Event that reports one resource's lifecycle, from the presenter adding, removing or dismissing
 * it to the start, progress, completion, error and retry of retrieving it. Transfer events also
 * carry received and total byte counts plus a payload id. The byte counters can be changed after
 * construction, and toString labels the type through getEventName.
 */
package com.talmedex.lekcher.api.protocol.events;

import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.events.Event;
import com.talmedex.lekcher.api.nearby.ResourceUrn;

public class ResourceEvent extends Event {
    public static final byte RESOURCE_ADDED_BY_PRESENTER = 19;
    public static final byte RESOURCE_REMOVED_BY_PRESENTER = 20;
    public static final byte RESOURCE_DISMISSED_BY_PRESENTER = 21;
    public static final byte RESOURCE_RETRIEVE_START = 22;
    public static final byte RESOURCE_RETRIEVE_UPDATE = 23;
    public static final byte RESOURCE_RETRIEVE_DONE = 24;
    public static final byte RESOURCE_RETRIEVE_ERROR = 25;
    public static final byte RESOURCE_RETRIEVE_RETRY = 32;

    private ResourceUrn mResource;
    private long mReceivedBytes;
    private long mResourceLength;
    private long mPayloadId;

    /**
     * Leaves received bytes, length and payload id at 0, which suits types that carry only the
     * resource.
     */
    public ResourceEvent(final byte eventType, final ResourceUrn resource) {
        super(eventType);
        mResource = resource;
    }

    /**
     * Chains to the two-argument constructor, so the type and resource are set in one place before
     * the transfer counters are assigned.
     */
    public ResourceEvent(final byte eventType, final ResourceUrn resource, final long receivedBytes, final long resourceLength, final long payloadId) {
        this(eventType, resource);
        mReceivedBytes = receivedBytes;
        mResourceLength = resourceLength;
        mPayloadId = payloadId;
    }

    /**
     * Maps a type code to a readable label for toString. A code with no case returns null, which
     * string concatenation prints as "null".
     */
    private static String getEventName(final byte eventType) {
        String eventName = null;
        switch (eventType) {
            case RESOURCE_ADDED_BY_PRESENTER:
                eventName = "RESOURCE_ADDED";
                break;
            case RESOURCE_REMOVED_BY_PRESENTER:
                eventName = "RESOURCE_REMOVED";
                break;
            case RESOURCE_RETRIEVE_DONE:
                eventName = "RESOURCE_RETRIEVE_DONE";
                break;
            case RESOURCE_RETRIEVE_ERROR:
                eventName = "RESOURCE_RETRIEVE_ERROR";
                break;
            case RESOURCE_RETRIEVE_START:
                eventName = "RESOURCE_RETRIEVE_START";
                break;
            case RESOURCE_RETRIEVE_UPDATE:
                eventName = "RESOURCE_RETRIEVE_UPDATE";
                break;
            case RESOURCE_DISMISSED_BY_PRESENTER:
                eventName = "RESOURCE_DISMISSED";
                break;
        }
        return eventName;
    }

    public long getPayloadId() {
        return mPayloadId;
    }

    public long getReceivedBytes() {
        return mReceivedBytes;
    }

    /**
     * Null when the event was built with a null resource, since only the constructors assign this
     * field.
     */
    @Nullable
    public ResourceUrn getResource() {
        return mResource;
    }

    public long getResourceLength() {
        return mResourceLength;
    }

    /**
     * Unlike the resource and payload id, which only the constructors set, both byte counters can
     * be replaced after the event exists.
     */
    public void setReceivedBytes(final long receivedBytes) {
        mReceivedBytes = receivedBytes;
    }

    public void setResourceLength(final long resLength) {
        mResourceLength = resLength;
    }

    @Override
    public String toString() {
        return "ResourceEvent{" + getEventName(getEventType()) + ", mResource=" + mResource + ", mReceivedBytes=" + mReceivedBytes + ", mResourceLength=" + mResourceLength + ", mPayloadId=" + mPayloadId + '}';
    }
}
