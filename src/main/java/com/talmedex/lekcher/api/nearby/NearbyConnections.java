/*
 * Forwards calls to the Google Play services Nearby Connections client, fetching the client for
 * the stored context on every call and returning its Task where the API gives one. The instance
 * also owns the DiscoveryManager whose endpoints handlePeerOverload updates. getInstance reaches
 * the application's shared instance through TApplication instead of building a new one.
 */
package com.talmedex.lekcher.api.nearby;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talmedex.lekcher.api.TApplication;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.tasks.Task;

/**
 * Wrapper class for Google NearbyConnections API
 */
public class NearbyConnections {

    private Context context;
    /**
     * Created with the wrapper, so discovery state lives as long as this instance.
     */
    private DiscoveryManager discoveryManager = new DiscoveryManager();

    public NearbyConnections(Context context) {
        this.context = context;
    }

    /**
     * Has an empty body, so the trace calls in the methods below have no effect.
     */
    private void trace(String s) {
    }

    public static NearbyConnections getInstance() {
        // Returns whatever the application object holds; no instance is created here.
        return TApplication.getInstance().getNearbyConnections();
    }


    public Task<Void> acceptConnection(@NonNull String remoteEndpointId, @NonNull PayloadCallback callback) {
        trace("acceptConnection");
        // Payloads from the accepted endpoint are delivered to the given callback.
        return Nearby.getConnectionsClient(context).acceptConnection(remoteEndpointId,callback);
    }

    public Task<Void> cancelPayload(long payloadId) {
        trace("cancelPayload");
        return Nearby.getConnectionsClient(context).cancelPayload(payloadId);
    }

    public void disconnectFromEndpoint(@NonNull String endpointId) {
        trace("disconnectFromEndpoint");
        Nearby.getConnectionsClient(context).disconnectFromEndpoint(endpointId);
    }
    /**
     * An endpoint that answered PEER_OVERLOAD serves no more peers for now: it is marked as tried,
     * as a rejecting endpoint is, so that the next random choice prefers another one.
     */
    public void handlePeerOverload(@NonNull String endpointId) {
        trace("handlePeerOverload " + endpointId);
        // An id the discovery manager does not know is ignored.
        Endpoint endpoint = discoveryManager.getEndpoint(endpointId);
        if (endpoint != null) {
            // The accepted flag set here is the same one a rejecting endpoint gets.
            endpoint.setAccepted(true);
        }
    }

    public DiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    public Task<Void> rejectConnection(@NonNull String remoteEndpointId) {
        trace("rejectConnection");
        return Nearby.getConnectionsClient(context).rejectConnection(remoteEndpointId);
    }

    /**
     * The local endpoint name is sent to the remote endpoint, which remoteEndpointId names.
     */
    public Task<Void> requestConnection(@NonNull String localEndpointName, @NonNull String remoteEndpointId, @NonNull ConnectionLifecycleCallback callback) {
        trace("requestConnection");
        return   Nearby.getConnectionsClient(context).requestConnection(localEndpointName,remoteEndpointId,callback);
    }

    public Task<Void> sendPayload(@NonNull String remoteEndpointId, @NonNull Payload payload) {
        trace("sendPayload");
        // The returned task reports whether the payload was queued for sending.
        return Nearby.getConnectionsClient(context).sendPayload(remoteEndpointId,payload);
    }

    public Task<Void> startAdvertising(@NonNull String localEndpointName, @NonNull String serviceId,
                                        @NonNull ConnectionLifecycleCallback callback,
                                        @NonNull AdvertisingOptions options) {
        trace("startAdvertising");
        // Incoming connection requests reach the callback given here.
        return Nearby.getConnectionsClient(context).startAdvertising( localEndpointName, serviceId, callback, options);
    }

    public Task<Void> startDiscovery(@NonNull String serviceId, @NonNull EndpointDiscoveryCallback callback, @NonNull DiscoveryOptions options) {
        trace("startDiscovery");

        return Nearby.getConnectionsClient(context).startDiscovery(serviceId, callback, options);

    }
    public void stopDiscovery() {
        trace("stopDiscovery");
        Nearby.getConnectionsClient(context).stopDiscovery();
    }

    public void stopAdvertising() {
        trace("stopAdvertising");
        Nearby.getConnectionsClient(context).stopAdvertising();
    }

    public void stopAllEndpoints() {
        trace("stopAllEndpoints");
        // Ends advertising, discovery and every connection on the client.
        Nearby.getConnectionsClient(context).stopAllEndpoints();
    }
}
