/*
 * A base for a Nearby Connections peer that keeps a map of connected endpoints and moves protocol
 * messages over byte payloads. Outgoing messages are reset, written into parts, and each part's
 * bytes are sent either to one endpoint or to every saved endpoint. Incoming payload bytes go to a
 * shared MessageBuilder, which calls back onMessageAssembled once a message is complete. Transfer
 * progress goes to a ResourceSender, and each update also marks the sending endpoint active. reset
 * stops the pinger, advertising, discovery and all connections, and clears the endpoint map.
 */
package com.talmedex.lekcher.api.nearby;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.protocol.MessageBase;
import com.talmedex.lekcher.api.protocol.MessageBuilder;
import com.talmedex.lekcher.api.protocol.message.attendee.PingResponseMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceRequestMessage;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class NearbyEngine implements MessageBuilder.MessageBuilderListener {
    private final PresentationManager config;
    private final String serviceId;

    EngineListener listener;
    MessageBuilder messageBuilder;

    /**
     * Keyed by endpoint id. Entries are added by saveEndpoint and removed by checkCapacity or
     * reset, and they are the targets of a broadcast send.
     */
    ConcurrentMap<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();

    private RetrievalTimer pinger = new RetrievalTimer();
    private PingResponseMessage pingResponse = new PingResponseMessage();
    @Nullable
    String currentEndpointId;
    private Context appContext;
    private final int maxEndpoints;
    static final Strategy STRATEGY = Strategy.P2P_STAR;
    private ResourceSender transferHandler;

    public NearbyEngine(PresentationManager config, String serviceId, Context context) {
        // The stack trace is only built when instrumentation is enabled, so a disabled log costs
        // just the flag check.
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        Objects.requireNonNull(context, "Context must not be null");
        Objects.requireNonNull(serviceId, "Service Id must not be null");
        this.serviceId = serviceId;
        // STRATEGY is P2P_STAR, so this evaluates to 10.
        this.maxEndpoints = STRATEGY == Strategy.P2P_CLUSTER ? 1 : 10;
        this.config = config;
        appContext = context.getApplicationContext();
        messageBuilder = new MessageBuilder();
        // Registering the engine as the listener routes every assembled message back into
        // onMessageAssembled.
        messageBuilder.setMessageBuilderListener(this);
        transferHandler = new ResourceSender(this);
    }

    /**
     * resetWriter runs before write so that each send starts serializing from the beginning of the
     * message. Any exception is printed and swallowed, so parts sent before the failure stay sent.
     * Because the method is synchronized, the parts of one message are handed over without another
     * message's parts in between.
     */
    private synchronized void sendMessage(MessageBase message, @Nullable String endpointId) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        if (message == null) return;
        try {
            message.resetWriter();
            for (MessageBase.MessagePart p : message.write().parts) {
                byte[] b = p.data;
                sendBytes(b, endpointId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleTransferUpdate(String endpointId, PayloadTransferUpdate update) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        transferHandler.onTransferUpdate(endpointId, update);
        notifyEndpoint(endpointId);
    }

    /**
     * Returns true when the engine is full. Any earlier entry for the same id is removed first, so
     * a reconnecting endpoint is not counted against the limit. For example, with 10 saved
     * endpoints, a new id is rejected, while an id already among them is removed, leaving 9, and
     * is accepted.
     */
    private boolean checkCapacity(String endpointId) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        if (endpoints.containsKey(endpointId)) {
            log("Previous connection found for " + endpointId + ". Removing its reference from endpoints");
            endpoints.remove(endpointId);
        }
        return endpoints.size() >= maxEndpoints;
    }

    private void sendPayload(@NonNull String endpointId, byte[] bytes) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        Payload payload = Payload.fromBytes(bytes);
        // Failures are only printed. The send is not retried and the caller is not told.
        getConnectionsClient().sendPayload(endpointId, payload).addOnFailureListener(Throwable::printStackTrace);
    }

    /**
     * Synchronized so that bytes arriving from different endpoints reach the shared builder one
     * chunk at a time, and the endpoint id lets it keep each sender's message apart.
     */
    private synchronized void feedMessageBuilder(@NonNull String endpointId, byte[] bytes) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        if (messageBuilder != null) {
            messageBuilder.buildMessage(bytes, endpointId);
        }
    }

    /**
     * A null endpoint id broadcasts the bytes to every endpoint currently in the map.
     */
    private void sendBytes(byte[] bytes, @Nullable String endpointId) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        if (bytes == null) return;
        if (endpointId != null) {
            sendPayload(endpointId, bytes);
        } else {
            for (Endpoint e : endpoints.values())
                if (e != null) {
                    sendPayload(e.getId(), bytes);
                }
        }
    }

    void cancelPayload(long l) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        getConnectionsClient().cancelPayload(l);
    }

    void log(String s) {
        Log.d("Engine", "(" + getClass().getSimpleName() + ")::" + s);
    }

    NearbyConnections getConnectionsClient() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        return NearbyConnections.getInstance();
    }

    PingResponseMessage getPingResponse() {
        return pingResponse;
    }

    public PresentationManager getConfig() {
        return config;
    }

    String getServiceId() {
        return serviceId;
    }

    @Nullable
    public String getCurrentEndpointId() {
        return currentEndpointId;
    }

    void handleResourceRequest(String endpointId, ResourceRequestMessage message) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        transferHandler.onReceiveRequest(endpointId, message);
    }

    /**
     * Feeds the payload's bytes into the same builder path as the payload callback registered in
     * connect.
     */
    protected void receivePayload(String endpointId, Payload payload) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        feedMessageBuilder(endpointId, payload.asBytes());
    }

    /**
     * Accepting does not add the endpoint to the map. saveEndpoint must be called separately for
     * the endpoint to count toward capacity and to receive broadcasts.
     */
    void connect(String endpointId) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        if (checkCapacity(endpointId)) {
            getConnectionsClient().rejectConnection(endpointId);
        } else {
            getConnectionsClient().acceptConnection(endpointId,
                    new PayloadCallback() {
                        @Override
                        public void onPayloadReceived(@NonNull String endpointId, @NonNull Payload payload) {
                            feedMessageBuilder(endpointId, payload.asBytes());
                        }

                        @Override
                        public void onPayloadTransferUpdate(@NonNull String s, @NonNull PayloadTransferUpdate payloadTransferUpdate) {
                            handleTransferUpdate(s, payloadTransferUpdate);
                        }
                    }
            );
        }
    }

    @Override
    public void onMessageAssembled(String endpointId, MessageBase message) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
    }

    void saveEndpoint(Endpoint endpoint) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        log("SAVING ENDPOINT: " + endpoint.describe());
        this.endpoints.put(endpoint.getId(), endpoint);
        log("CUR ENDPOINTS COUNT: " + this.endpoints.size());
    }

    void send(MessageBase message) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        sendTo(message, null);
    }

    synchronized void sendTo(MessageBase message, @Nullable String endpointId) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        sendMessage(message, endpointId);
    }

    /**
     * Unknown ids are ignored, so updates for endpoints that were never saved, or already removed,
     * do nothing.
     */
    void notifyEndpoint(String endpointId) {
        Endpoint endpoint = endpoints.get(endpointId);
        if (endpoint != null) endpoint.markActive();
    }

    void onReady() {
    }

    /**
     * Only cancels the pinger and leaves endpoints and connections as they are, unlike reset.
     */
    void resetPinger() {
        pinger.cancel();
    }

    public void reset() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        pinger.cancel();
        endpoints.clear();
        getConnectionsClient().stopAdvertising();
        getConnectionsClient().getDiscoveryManager().stopDiscovery(false);
        getConnectionsClient().stopAllEndpoints();
    }

    public interface EngineListener {

        void onError(PresentationException e);

        void onEndpointFound(@Nullable Endpoint endpoint);

        void onEndpointConnected(String endpointId);

        void onAvailabilityChanged(boolean available);

        void onStarted();

        void onStopped();
    }
}
