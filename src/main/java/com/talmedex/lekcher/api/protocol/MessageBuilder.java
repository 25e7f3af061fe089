/*
 * Reassembles framed payloads into typed messages and passes them on. Each call takes one part.
 * Single-part payloads go straight through, while multi-part ones build up in pending until their
 * last index arrives. The joined bytes are matched to a message class by their type byte and
 * parsed. The message then goes first to the builder listener and then to the received listener.
 * buildMessage is synchronized, so concurrent calls are handled one at a time.
 */
package com.talmedex.lekcher.api.protocol;

import android.util.Log;

import com.talmedex.lekcher.api.protocol.message.attendee.AttendeeRegistrationMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.PingResponseMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.QuizAnswersMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.RequestCurrentSlideMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.GraphTransferMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceRequestMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceTransferMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PageActionMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PingMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PolyEventMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PresentationMetadataMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.QuizStatusMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.ResourceEventMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.SessionStatusMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.WelcomeMessage;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the byte payloads that arrive from an endpoint back into messages: joins the parts of a
 * message (see MessageBase), makes the message of the type its first byte names, reads it and
 * hands it to the listeners.
 */
public class MessageBuilder {

    /**
     * Told about each message once it is fully joined and read, before the received listener.
     */
    public interface MessageBuilderListener {
        void onMessageAssembled(String endpointId, MessageBase message);
    }

    private MessageBuilderListener builderListener;
    private ProtocolMessageReceivedListener receivedListener;
    /**
     * Unfinished messages, keyed by "endpointId:type:transactionId". Each holds the first part's
     * header followed by the field bytes of the parts seen so far.
     */
    private final Map<String, ByteArrayOutputStream> pending = new HashMap<>();

    public void setMessageBuilderListener(MessageBuilderListener listener) {
        builderListener = listener;
    }

    public void setOnMessageReceivedListener(ProtocolMessageReceivedListener listener) {
        receivedListener = listener;
    }

    public synchronized void buildMessage(byte[] bytes, String endpointId) {
        // A payload too short to hold a header is dropped without logging.
        if (bytes == null || bytes.length < MessageBase.HEADER_SIZE) return;
        // The part index and part count are big-endian shorts at bytes 6-7 and 8-9, matching
        // MessageBase.computeWrite.
        int index = ((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff);
        int count = ((bytes[8] & 0xff) << 8) | (bytes[9] & 0xff);
        byte[] whole = bytes;
        // A count of 1 or less means the payload is already a whole message, header included.
        if (count > 1) {
            // Adding the endpoint and type keeps equal transaction ids from different senders or
            // message types apart. For example, endpoint "A", type 70 and id 5 give the key
            // "A:70:5".
            String key = endpointId + ":" + bytes[0] + ":" + ((bytes[2] & 0xff) << 24 | (bytes[3] & 0xff) << 16
                    | (bytes[4] & 0xff) << 8 | (bytes[5] & 0xff));
            ByteArrayOutputStream joined = pending.get(key);
            // Part 0 starts a fresh buffer, replacing any unfinished one under the same key, and
            // copies its header once so the joined message has a single header.
            if (index == 0) {
                joined = new ByteArrayOutputStream();
                joined.write(bytes, 0, MessageBase.HEADER_SIZE);
                pending.put(key, joined);
            } else if (joined == null) {
                return;
            }
            // Only the field bytes are appended, so each later part's header is skipped.
            joined.write(bytes, MessageBase.HEADER_SIZE, bytes.length - MessageBase.HEADER_SIZE);
            // Parts are appended in arrival order, so they must arrive in index order. The message
            // completes at index count-1; for example, with a count of 3, after parts 0, 1 and 2.
            if (index < count - 1) return;
            pending.remove(key);
            whole = joined.toByteArray();
        }
        // The first byte of the joined message names its type.
        MessageBase message = create(whole[0]);
        if (message == null) {
            Log.w("MessageBuilder", "Unknown message type " + whole[0] + " from " + endpointId);
            return;
        }
        try {
            // readHeader takes the direct flag and transaction id and places the reader on the
            // first field; read then parses the fields.
            message.readHeader(whole);
            message.read(whole);
        } catch (Exception e) {
            Log.w("MessageBuilder", "Unreadable message of type " + whole[0] + " from " + endpointId, e);
            return;
        }
        if (builderListener != null) {
            builderListener.onMessageAssembled(endpointId, message);
        }
        if (receivedListener != null) {
            receivedListener.onMessage(endpointId, message);
        }
    }

    /**
     * Any type byte not listed returns null, which makes buildMessage log the type and drop the
     * message.
     */
    static MessageBase create(byte type) {
        switch (type) {
            case 26: return new PageActionMessage();
            case 27: return new WelcomeMessage();
            case 28: return new AttendeeRegistrationMessage();
            case 30: return new PresentationMetadataMessage();
            case 33: return new ResourceEventMessage();
            case 66: return new RequestCurrentSlideMessage();
            case 67: return new SessionStatusMessage();
            case 69: return new ResourceRequestMessage();
            case 70: return new ResourceTransferMessage();
            case 72: return new QuizAnswersMessage();
            case 73: return new QuizStatusMessage();
            case 80: return new GraphTransferMessage();
            case 81: return new PingMessage();
            case 82: return new PingResponseMessage();
            case 83: return new PolyEventMessage();
            default: return null;
        }
    }
}
