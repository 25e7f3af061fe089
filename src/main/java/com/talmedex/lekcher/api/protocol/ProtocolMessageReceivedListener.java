/*
 * Dispatches each received protocol message to one typed callback by testing its runtime class,
 * passing the sender's endpoint id along unchanged. Only code in this package can feed messages
 * in, because onMessage is package-private; subclasses see nothing but the public callbacks. Each
 * callback has an empty body, so a message whose callback is not overridden is consumed with no
 * effect. Each callback runs on the thread that called onMessage, since the dispatch is a direct
 * call.
 */
package com.talmedex.lekcher.api.protocol;

import com.talmedex.lekcher.api.protocol.message.attendee.AttendeeRegistrationMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.PingResponseMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.QuizAnswersMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.RequestCurrentSlideMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.GraphTransferMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceRequestMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceTransferMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PageActionMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PingMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PresentationMetadataMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.QuizStatusMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.ResourceEventMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.SessionStatusMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.WelcomeMessage;

/**
 * Receives the messages that MessageBuilder assembled, one method per message type; a handler
 * overrides the ones it answers. PolyEventMessage has no handler.
 */
public abstract class ProtocolMessageReceivedListener {

    /**
     * The instanceof chain stops at the first match, so the order matters only if one message
     * class extends another: the earlier branch would take it. A null message fails every test and
     * is dropped, as is any MessageBase subtype with no branch here. A new message type therefore
     * needs both a branch in this chain and a callback below, or it is ignored without any error.
     */
    void onMessage(String endpointId, MessageBase message) {
        if (message instanceof AttendeeRegistrationMessage) onAttendeeRegistrationMessage(endpointId, (AttendeeRegistrationMessage) message);
        else if (message instanceof PingResponseMessage) onPingResponseMessage(endpointId, (PingResponseMessage) message);
        else if (message instanceof QuizAnswersMessage) onQuizAnswersMessage(endpointId, (QuizAnswersMessage) message);
        else if (message instanceof RequestCurrentSlideMessage) onRequestCurrentSlideMessage(endpointId, (RequestCurrentSlideMessage) message);
        else if (message instanceof GraphTransferMessage) onGraphTransferMessage(endpointId, (GraphTransferMessage) message);
        else if (message instanceof ResourceRequestMessage) onResourceRequestMessage(endpointId, (ResourceRequestMessage) message);
        else if (message instanceof ResourceTransferMessage) onResourceTransferMessage(endpointId, (ResourceTransferMessage) message);
        else if (message instanceof PageActionMessage) onPageActionMessage(endpointId, (PageActionMessage) message);
        else if (message instanceof PingMessage) onPingMessage(endpointId, (PingMessage) message);
        else if (message instanceof PresentationMetadataMessage) onPresentationMetadataMessage(endpointId, (PresentationMetadataMessage) message);
        else if (message instanceof QuizStatusMessage) onQuizStatusMessage(endpointId, (QuizStatusMessage) message);
        else if (message instanceof ResourceEventMessage) onResourceEventMessage(endpointId, (ResourceEventMessage) message);
        else if (message instanceof SessionStatusMessage) onSessionStatusMessage(endpointId, (SessionStatusMessage) message);
        else if (message instanceof WelcomeMessage) onWelcomeMessage(endpointId, (WelcomeMessage) message);
    }

    /**
     * From here on, each callback receives the message already cast to its concrete type. A
     * subclass overrides only the ones it needs, and calling super is optional because every body
     * is empty.
     */
    public void onAttendeeRegistrationMessage(String endpointId, AttendeeRegistrationMessage message) {
    }

    public void onPingResponseMessage(String endpointId, PingResponseMessage message) {
    }

    public void onQuizAnswersMessage(String endpointId, QuizAnswersMessage message) {
    }

    public void onRequestCurrentSlideMessage(String endpointId, RequestCurrentSlideMessage message) {
    }

    public void onGraphTransferMessage(String endpointId, GraphTransferMessage message) {
    }

    public void onResourceRequestMessage(String endpointId, ResourceRequestMessage message) {
    }

    public void onResourceTransferMessage(String endpointId, ResourceTransferMessage message) {
    }

    public void onPageActionMessage(String endpointId, PageActionMessage message) {
    }

    public void onPingMessage(String endpointId, PingMessage message) {
    }

    public void onPresentationMetadataMessage(String endpointId, PresentationMetadataMessage message) {
    }

    public void onQuizStatusMessage(String endpointId, QuizStatusMessage message) {
    }

    public void onResourceEventMessage(String endpointId, ResourceEventMessage message) {
    }

    public void onSessionStatusMessage(String endpointId, SessionStatusMessage message) {
    }

    public void onWelcomeMessage(String endpointId, WelcomeMessage message) {
    }
}
