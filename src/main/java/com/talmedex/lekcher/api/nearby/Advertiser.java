/*
 * Runs the presenter side of a Nearby Connections session. beginAdvertising stores the session and
 * listener and clears the known endpoints. It then stops any running advertisement and, two
 * seconds later on the main thread, advertises again under the session token. Connection callbacks
 * pass incoming attendees to connect and add them to or drop them from endpoints. Presentation and
 * resource events from the PresentationManager become protocol messages sent to peers, while
 * MessageHandler answers registration, ping, current-slide and resource requests from attendees.
 * The advertising flag is set only by the start task's success callback and cleared by its failure
 * or by reset.
 */
package com.talmedex.lekcher.api.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.protocol.ProtocolMessageReceivedListener;
import com.talmedex.lekcher.api.protocol.events.PresentationEvent;
import com.talmedex.lekcher.api.protocol.events.PresentationListener;
import com.talmedex.lekcher.api.protocol.events.ResourceEvent;
import com.talmedex.lekcher.api.protocol.events.ResourceListener;
import com.talmedex.lekcher.api.protocol.message.attendee.AttendeeRegistrationMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.PingResponseMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.QuizAnswersMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.RequestCurrentSlideMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceRequestMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PageActionMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PingMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PresentationMetadataMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.ResourceEventMessage;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;

public class Advertiser extends NearbyEngine implements ResourceListener, PresentationListener {
    private boolean advertising;
    private Session session;

    Advertiser( @NonNull PresentationManager config, @NonNull String serviceId, Context context) {
        super(config, serviceId, context);
        // Registering as a listener on the PresentationManager is what routes page and resource
        // events into handlePresentationEvent and handleResource.
        config.addListener(this);
        // Incoming protocol messages are dispatched to the inner MessageHandler, which reads this
        // instance's session, listener and currentEndpointId.
        messageBuilder.setOnMessageReceivedListener(new MessageHandler());
    }


    private void doAdvertising(String serviceId) throws PresentationException {
        // When InstrumentLog.enabled is set, the top frame of a fresh Exception's stack trace
        // names the current method for logCall; otherwise null is passed. The same pattern repeats
        // in the methods below.
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        log("Called doAdvertising(" + serviceId + ")");
        AdvertisingOptions advertisingOptions = new AdvertisingOptions.Builder().setStrategy(STRATEGY).build();
        // The advertised endpoint name is the session token from the config; fetchSessionToken may
        // throw PresentationException, which restartAdvertising catches.
        String localName = getLocalName();
        // With no token the method returns before startAdvertising, so neither success nor failure
        // callback runs and advertising stays false.
        if(localName==null) return;
        getConnectionsClient().startAdvertising(
                localName,
                serviceId,
                new ConnectionLifecycleCallback() {
                    @Override
                    public void onConnectionInitiated(
                            @NonNull String endpoint_id, @NonNull ConnectionInfo connectionInfo) {
                        String endpointName = connectionInfo.getEndpointName();
                        log("onConnectionInitiated: endpointName: " + endpointName + ", endpointId: " + endpoint_id);
                        // Every initiated connection is handed to connect without checking the
                        // remote name.
                        connect(endpoint_id);
                    }

                    @Override
                    public void onConnectionResult(@NonNull String endpoint_id, @NonNull ConnectionResolution result) {
                        if (result.getStatus().isSuccess()) {
                            log("doAdvertising: onConnectionResult: SUCCESS");

                            // The attendee is stored with a null name, because notifyConnected
                            // receives no endpoint name here.
                            notifyConnected(endpoint_id, null);

                        } else {
                            log("doAdvertising: acceptConnectionRequest: FAILURE");
                            switch (result.getStatus().getStatusCode()) {
                                case ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED:
                                    // The connection was rejected by one or both sides.
                                    log("// -> The connection was rejected by one or both sides.");
                                    break;
                                case ConnectionsStatusCodes.STATUS_ERROR:
                                    // The connection broke before it was able to be accepted.
                                    log("// -> The connection broke before it was able to be accepted.");
                                    break;
                            }
                            // Whatever the failure code, the endpoint is dropped, so a rejected or
                            // broken attempt leaves no stale entry.
                            removeEndpoint(endpoint_id);
                        }
                    }

                    @Override
                    public void onDisconnected(@NonNull String endpoint_id) {
                        // A disconnect removes the endpoint the same way a failed connection does.
                        removeEndpoint(endpoint_id);
                    }
                },
                advertisingOptions)
                .addOnSuccessListener(this::onAdvertisingSuccess)
                .addOnFailureListener(this::onAdvertisingFailure);
    }

    @Nullable  private String getLocalName()  throws PresentationException {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        return getConfig().fetchSessionToken();
    }

    private void onAdvertisingSuccess(Void unusedResult) {
        log("doAdvertising:onResult: SUCCESS");
        advertising = true;
        // onEndpointFound(null) tells the listener that advertising has started; no endpoint is
        // attached.
        if (listener != null) {
            listener.onEndpointFound(null);
        }
    }

    private void onAdvertisingFailure(Exception e) {
        advertising = false;
        log("doAdvertising:onResult: FAILURE ");
        // If advertising fails to start, devices can't discover us.
        if (listener != null) {
            // Error code 100 marks a failed start of advertising; the exception's message is
            // carried over.
            listener.onError(new PresentationException(100, e.getMessage()));
        }
        e.printStackTrace();
    }

    /**
     * Runs from the delayed main-thread callback, so errors cannot propagate to the caller of
     * beginAdvertising and are passed to the listener instead.
     */
    private void restartAdvertising() {
        try {
            doAdvertising(getServiceId());
        } catch (PresentationException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    private void notifyConnected(String endpointId, String localName) {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        // The Endpoint constructor's ATTENDEE branch only copies the given name into displayName,
        // leaving name and spec null.
        saveEndpoint( new Endpoint(
                endpointId,
                localName,
                Endpoint.EndpointType.ATTENDEE));
    }

    private void sendResourceEvent(ResourceUrn resourceUrn, int slideIndex, byte actionType, boolean allInfo) {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        // Events belonging to a session other than the config's current one are dropped before any
        // message is built.
        if(getConfig().isDifferentSession(session)) return;
        ResourceEventMessage resourceEventMessage = new ResourceEventMessage();
        resourceEventMessage.setUrn(resourceUrn.toString());
        // The page is narrowed to a short and the slide index to a byte, so an index of 200 is
        // sent as -56.
        resourceEventMessage.setSlideNumber((short) resourceUrn.getPage());
        resourceEventMessage.setActionType(actionType);
        resourceEventMessage.setSlideIndex((byte) slideIndex);
        resourceEventMessage.setAttachment(allInfo);
        send(resourceEventMessage);
    }

    private void stopAndRestart() {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        // Advertising is stopped first so the restart does not collide with a running
        // advertisement.
        getConnectionsClient().stopAdvertising();
        // start advertising again after a delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> restartAdvertising(), 2000);
    }

    private void removeEndpoint(String endpoint_id) {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        // Drops the entry for this id from endpoints; an unknown id changes nothing.
        endpoints.remove(endpoint_id);
    }

    public Session getSession() {
        return session;
    }

    /**
     * True only between a successful start callback and a failure or reset; the two-second restart
     * delay keeps it false right after beginAdvertising.
     */
    boolean isAdvertising() {
        return advertising;
    }

    public void beginAdvertising(Session session,  EngineListener listener)  {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        // The guard relies on the advertising flag, which reset clears, so a session must be reset
        // before it can be advertised again.
        if (isAdvertising())  throw new IllegalStateException("already advertising!");
        currentEndpointId = null;
        // Listener and session are assigned before stopAndRestart so that the delayed restart and
        // the connection callbacks see the new values.
        this.listener = listener;
        this.session = session;
        endpoints.clear();
        stopAndRestart();
        // onReady runs immediately, before the delayed restart has tried to advertise.
        onReady();

    }

    @Override
    public void handlePresentationEvent(PresentationEvent event) {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        // Only PAGE_STATE_CHANGE is handled; any other event type is ignored.
        switch (event.getEventType()) {
            // A page state change sends the current page and its quiz overlay to every endpoint.
            case PresentationEvent.PAGE_STATE_CHANGE:
                PageActionMessage notificationMessage = new PageActionMessage();
                PageState currentPageStatus = event.getCurrentPageStatus();
                notificationMessage.setPage(currentPageStatus.page);
                notificationMessage.setOverlayResource(currentPageStatus.quizTag);
                send(notificationMessage);
                break;

        }
    }

    @Override
    public void handleResource(ResourceEvent event) {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        ResourceUrn resource = event.getResource();
        // Events without a resource are ignored.
        if(resource==null) return;
        // The resource variant is used as the slide index, and the attachment flag is always true
        // for these events.
        sendResourceEvent(resource, resource.getVariant(), event.getEventType(), true);
    }

    @Override
    public void reset() {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
        // The flag is cleared before super.reset so a later beginAdvertising passes its
        // already-advertising check.
        advertising = false;
        super.reset();
    }



    /**
     * Answers messages from attendees; the replies built here go back to the sending endpoint
     * through sendTo.
     */
    private class MessageHandler extends ProtocolMessageReceivedListener {

        @Override
        public void onAttendeeRegistrationMessage(String endpointId, AttendeeRegistrationMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
            // A bound endpoint id in the registration becomes currentEndpointId and is reported to
            // the listener; without one both stay unchanged.
            if(message.getBoundEndpointId()!=null){
                currentEndpointId = message.getBoundEndpointId();
                if(listener!=null){
                    listener.onEndpointConnected(currentEndpointId);
                }
            }
            try {
                // Failures while forwarding the attendee's name, email and uid type are printed
                // and do not stop the reply below.
                getConfig().sendStatusUpdate(message.getName(),message.getEmail(), message.getUidType());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only direct registrations get a metadata reply, and the reply echoes the transaction
            // id so the attendee can match it.
            if (message.getHeader().isDirect()) {
                PresentationMetadataMessage response = new PresentationMetadataMessage();
                response.setTransactionId(message.getTransactionId());
                if (session == null) {
                    // No session currently active
                    log("handleConnectedEndpoint::Error, No active session!");
                    // Status -1 tells the attendee that no metadata is available.
                    response.setStatus((byte) -1);
                } else {
                    // Set session manifest
                    try {
                        response.setMetadata(session.getManifest());
                        // Set presenter mode
                        response.setStatus(session.getMode());
                    } catch (Exception e) {
                        response.setStatus((byte) -1);
                        e.printStackTrace();
                        if (listener != null) {
                            // Error code 122 marks a failure to read the session manifest or mode,
                            // and the reply still goes out with status -1.
                            listener.onError(new PresentationException(122, e.getMessage()));
                        }
                    }
                }
                sendTo(response, endpointId);
            }
        }

        @Override
        public void onPingMessage(String endpointId, PingMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
            // The sender is passed to notifyEndpoint before the ping response is returned to it.
            notifyEndpoint(endpointId);
            sendTo(getPingResponse(), endpointId);
        }

        @Override
        public void onPingResponseMessage(String endpointId, PingResponseMessage message) {
            // Ping responses only pass through the instrumentation log.
            InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);

        }

        @Override
        public void onQuizAnswersMessage(String endpointId, QuizAnswersMessage answersMessage) {
            InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
            // Quiz answers go straight to the config keyed by quiz id and attendee uid, with the
            // JSON payload unparsed.
            getConfig().receiveQuizAnswers(answersMessage.getQuizId(), answersMessage.getAttendeeUid(), answersMessage.getJsonData());
        }

        @Override
        public void onRequestCurrentSlideMessage(String endpointId, RequestCurrentSlideMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
            try {
                // Any exception here, including the one a null session raises, is printed and no
                // reply is sent.
                PageState pageInfo = getSession().getInfo();
                PageActionMessage notificationMessage = new PageActionMessage();
                notificationMessage.setPage(pageInfo.page);
                notificationMessage.setOverlayResource(pageInfo.quizTag);
                sendTo(notificationMessage, endpointId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResourceRequestMessage(String endpointId, ResourceRequestMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);
            // Resource requests are answered by handleResourceRequest with the sender's id.
            handleResourceRequest(endpointId, message);
        }
    }

}
