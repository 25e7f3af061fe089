// A stand-in for Google Nearby Connections, loopback only: what happens to a connection.
package com.google.android.gms.nearby.connection;

public abstract class ConnectionLifecycleCallback {

    /** Both sides are offered the connection; each accepts or rejects it. */
    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo);

    public abstract void onConnectionResult(String endpointId, ConnectionResolution resolution);

    /** The other side disconnected or went away. */
    public abstract void onDisconnected(String endpointId);
}
