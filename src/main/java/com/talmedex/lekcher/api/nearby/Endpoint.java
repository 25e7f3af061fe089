/*
 * Models a peer seen over Nearby Connections, identified by its id. The constructor decodes the
 * advertised name by type: presenter names through Session.decodeName, file-server names through
 * Session.decodeFileName, and attendee names are kept as given. Equality and hashing use the id
 * alone, while compare orders endpoints by discovery time. Status changes stamp updatedAt,
 * markActive resets the miss counter, and addChild links a child to this endpoint by parent
 * reference and child id.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 *  Represents peer connections bounds
 */
public class Endpoint implements Comparator<Endpoint>, Serializable {

    /**
     * Status starts as DISCOVERED for every new instance, not NONE.
     */
    enum EndpointStatus {
        NONE,         // Wasn't discovered yet
        DISCOVERED,   // Discovered
        LOST          // Is not available anymore
    }

    enum EndpointType {
        PRESENTER,
        FILE_SERVER,
        ATTENDEE

    }

    private final String id;
    private String name;
    private int deviceId;
    private String label;
    private Endpoint parent;
    /**
     * A set, so adding the same child twice keeps one id.
     */
    private Set<String> childIds = new HashSet<>();
    private long lastActivityAt;
    private long discoveredAt;
    private long updatedAt = System.currentTimeMillis();

    private final long createdAt = System.currentTimeMillis();

    private String displayName;
    private final EndpointType type;
    private EndpointStatus status= EndpointStatus.DISCOVERED;
    private int missedCount;
    private SerializableMarker spec;

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Refreshed only by setStatus; field changes through other setters leave it as it was.
     */
    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void markActive() {
        lastActivityAt = System.currentTimeMillis();
        // Activity clears missedCount, so its count runs from the last time the endpoint was
        // marked active.
        missedCount = 0;
    }

    public void setStatus(EndpointStatus status) {
        this.updatedAt = System.currentTimeMillis();
        this.status = status;
    }

    public boolean isDiscovered() {
        return  status ==  EndpointStatus.DISCOVERED;
    }

    public EndpointType getType(){ return type; }


    private boolean accepted;

    Endpoint(@NonNull String id, String endpointName, @NonNull EndpointType type) {
        // lastActivityAt starts equal to createdAt, so a new endpoint counts as active from its
        // creation.
        this.lastActivityAt = createdAt;
        this.id = id;
        this.type = type;
        this.discoveredAt = System.currentTimeMillis();
        if(type == EndpointType.PRESENTER){
            PresenterSpecs presenterSpecs = Session.decodeName(endpointName);
            if(presenterSpecs!=null) {
                this.name = presenterSpecs.getSessionId();
                this.displayName  = presenterSpecs.toString();
                this.deviceId = presenterSpecs.getDeviceId();
            }
            // For presenters spec is assigned even when decoding fails, leaving spec, name and
            // deviceId unset.
            spec = presenterSpecs;
        }else if(type == EndpointType.FILE_SERVER) {
            CompositeKey fileServerSpecs = Session.decodeFileName(endpointName);
            if(fileServerSpecs!=null) {
                // For file servers, name comes from the third part of the decoded key and label
                // from the second; on failed decoding all of them, spec and displayName stay null.
                this.name = fileServerSpecs.third;
                label= fileServerSpecs.second;
                spec = fileServerSpecs;
                this.displayName  = fileServerSpecs.toString();
            }
        }else {
            this.displayName  = endpointName;
        }
    }

    public boolean isPresenter(){ return type == EndpointType.PRESENTER; }

    public boolean isAccepted() {
        return accepted;
    }

    public void setParent(Endpoint endpoint) {
        this.parent = endpoint;
    }

    public void addChild(Endpoint endpoint) {
        // The child gets this endpoint as parent, while this one keeps only the child's id, not
        // the object.
        endpoint.setParent(this);
        childIds.add(endpoint.getId());
    }


    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Endpoint{");
        sb.append("Type=").append( getType() );
        sb.append(", Id='").append(id).append('\'');
        sb.append(", Name='").append(displayName).append('\'');
        sb.append(", Status=").append(status)
                .append('\'');
        sb.append(", mCreatedAt='").append(new Date(createdAt).toString())
                .append('\'');
        sb.append(", mUpdateAt='").append(new Date(updatedAt).toString());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public String toString() {
        // Returns the bare id, so logs and string joins show ids; describe gives the full record.
        return id;
    }

    @Override
    public boolean equals(Object o) {
        //check for reference equality.
        if (this == o) return true;
        //type check and cast
        if (o == null || getClass() != o.getClass()) return false;
        Endpoint endpoint = (Endpoint) o;
        //field comparison
        return id != null?id.equals(endpoint.id):endpoint.id == null;
    }

    @Override
    public int hashCode() {
        return id != null?id.hashCode():0;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Fetch endpoint id (defined by Google API)
     */
    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compare(Endpoint o1, Endpoint o2) {
        // Orders endpoints by discovery time.
        return  Long.compare(o1.discoveredAt, o2.discoveredAt);
    }

    public SerializableMarker getSpec() {
        return spec;
    }

    public Set<String> getChildIds() {
        return childIds;
    }
}
