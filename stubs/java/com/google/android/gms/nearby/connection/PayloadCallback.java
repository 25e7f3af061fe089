// A stand-in for Google Nearby Connections, loopback only: payloads of one connection.
package com.google.android.gms.nearby.connection;

public abstract class PayloadCallback {

    /** A byte payload once it has arrived; a file payload when it starts to arrive. */
    public abstract void onPayloadReceived(String endpointId, Payload payload);

    /** Progress of a payload sent or received, on both sides. */
    public abstract void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
}
