/*
 * Checks the wire format of each protocol message. A message is written into parts, and each
 * part's bytes go to one MessageBuilder, which reassembles them and dispatches the rebuilt message
 * to a listener that collects it in received. roundTrip is the shared path: it writes the message,
 * feeds all its parts under one endpoint id, then requires exactly one message of the same class
 * to come out, so its fields can be compared with what was set. The tests cover attendee,
 * presenter and file-transfer messages, messages split over several parts, and parts from two
 * endpoints arriving interleaved.
 */
package com.talmedex.lekcher.api.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talmedex.lekcher.api.nearby.ResultCode;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each message that the engines send goes through write() and MessageBuilder, as NearbyEngine does it. */
@RunWith(RobolectricTestRunner.class)
public class MessageBuilderTest {

    /**
     * Every dispatched message is added here in arrival order; roundTrip removes the one it
     * checks, so the list is empty again after each successful round trip.
     */
    private final List<MessageBase> received = new ArrayList<>();
    /**
     * JUnit creates a new test instance per test, so each test gets a new builder; within a test
     * it keeps partial messages between buildMessage calls.
     */
    private final MessageBuilder builder = new MessageBuilder();

    @Before
    public void listen() {
        // Each callback only records the message and ignores the endpoint id, so tests see which
        // message completed only from the count and order of arrivals.
        builder.setOnMessageReceivedListener(new ProtocolMessageReceivedListener() {
            @Override
            public void onAttendeeRegistrationMessage(String endpointId, AttendeeRegistrationMessage m) { received.add(m); }
            @Override
            public void onPingResponseMessage(String endpointId, PingResponseMessage m) { received.add(m); }
            @Override
            public void onQuizAnswersMessage(String endpointId, QuizAnswersMessage m) { received.add(m); }
            @Override
            public void onRequestCurrentSlideMessage(String endpointId, RequestCurrentSlideMessage m) { received.add(m); }
            @Override
            public void onGraphTransferMessage(String endpointId, GraphTransferMessage m) { received.add(m); }
            @Override
            public void onResourceRequestMessage(String endpointId, ResourceRequestMessage m) { received.add(m); }
            @Override
            public void onResourceTransferMessage(String endpointId, ResourceTransferMessage m) { received.add(m); }
            @Override
            public void onPageActionMessage(String endpointId, PageActionMessage m) { received.add(m); }
            @Override
            public void onPingMessage(String endpointId, PingMessage m) { received.add(m); }
            @Override
            public void onPresentationMetadataMessage(String endpointId, PresentationMetadataMessage m) { received.add(m); }
            @Override
            public void onQuizStatusMessage(String endpointId, QuizStatusMessage m) { received.add(m); }
            @Override
            public void onResourceEventMessage(String endpointId, ResourceEventMessage m) { received.add(m); }
            @Override
            public void onSessionStatusMessage(String endpointId, SessionStatusMessage m) { received.add(m); }
        });
    }

    /**
     * The unchecked cast is backed by the class comparison right after it.
     */
    @SuppressWarnings("unchecked")
    private <T extends MessageBase> T roundTrip(T message) throws Exception {
        // Called before each write, so a message already written earlier in a test, such as the
        // relayed registration or the page action, can be written again with its current fields.
        message.resetWriter();
        for (MessageBase.MessagePart p : message.write().parts) {
            // All parts go in under one endpoint id, as a single peer's payloads would arrive.
            builder.buildMessage(p.data, "endpoint-1");
        }
        // Exactly one message must result: none means the parts never completed it, and two would
        // mean a part was taken as a message of its own.
        assertEquals(1, received.size());
        T out = (T) received.remove(0);
        assertEquals(message.getClass(), out.getClass());
        return out;
    }

    @Test
    public void attendeeMessagesRoundTrip() throws Exception {
        AttendeeRegistrationMessage reg = new AttendeeRegistrationMessage();
        // A name with a non-ASCII letter exercises the string encoding; the null email must come
        // back as null.
        reg.setName("Ana Lucía");
        reg.setEmail(null);
        reg.setUidType((byte) 2);
        reg.setBoundEndpointId("E7");
        AttendeeRegistrationMessage r = roundTrip(reg);
        assertEquals("Ana Lucía", r.getName());
        assertNull(r.getEmail());
        assertEquals(2, r.getUidType());
        assertEquals("E7", r.getBoundEndpointId());
        // A registration written without changes arrives marked direct in its header.
        assertTrue(r.getHeader().isDirect());

        // A relay clears "direct" and writes the same message again to the presenter.
        r.getHeader().setIsDirect(false);
        // Clearing the bound endpoint as well checks that a field set earlier can be written again
        // as null.
        r.setBoundEndpointId(null);
        AttendeeRegistrationMessage relayed = roundTrip(r);
        assertFalse(relayed.getHeader().isDirect());
        assertNull(relayed.getBoundEndpointId());
        // The relayed copy keeps the transaction id of the message it came from.
        assertEquals(r.getTransactionId(), relayed.getTransactionId());

        QuizAnswersMessage answers = new QuizAnswersMessage();
        // 1234567890123 lies beyond the int range, so it only survives if the quiz id travels as a
        // long.
        answers.setQuizId(1234567890123L);
        answers.setAttendeeUid("ana@mail.example");
        answers.setJsonData("{\"11\":21,\"12\":22}");
        QuizAnswersMessage a = roundTrip(answers);
        assertEquals(1234567890123L, a.getQuizId());
        assertEquals("ana@mail.example", a.getAttendeeUid());
        assertEquals("{\"11\":21,\"12\":22}", a.getJsonData());

        // Messages with no fields of their own must still come back as their own class.
        roundTrip(new RequestCurrentSlideMessage());
        roundTrip(new PingMessage());
        roundTrip(new PingResponseMessage());
    }

    @Test
    public void presenterMessagesRoundTrip() throws Exception {
        PresentationMetadataMessage reply = new PresentationMetadataMessage();
        reply.setTransactionId(77);
        reply.setStatus((byte) 5);
        // A manifest larger than one payload travels in several parts.
        byte[] manifest = new byte[3 * MessageBase.MAX_PART_SIZE + 5];
        // The byte value changes with position, so a part placed out of order would make the
        // arrays differ.
        for (int i = 0; i < manifest.length; i++) manifest[i] = (byte) (i * 31);
        reply.setMetadata(manifest);
        // Three parts of MAX_PART_SIZE bytes each leave 5 bytes over, which need a fourth part.
        assertEquals(4, reply.write().parts.size());
        PresentationMetadataMessage m = roundTrip(reply);
        assertEquals(77, m.getTransactionId());
        assertEquals(5, m.getStatus());
        assertArrayEquals(manifest, m.getMetadata());

        PageActionMessage page = new PageActionMessage();
        page.setAction(1);
        page.setPage(4);
        // A null overlay must come back null; the same message is then written again with an
        // overlay set.
        page.setOverlayResource(null);
        PageActionMessage p = roundTrip(page);
        assertEquals(1, p.getAction());
        assertEquals(4, p.getPage());
        assertNull(p.getOverlayResource());
        page.setOverlayResource("quiz-9");
        assertEquals("quiz-9", roundTrip(page).getOverlayResource());

        ResourceEventMessage event = new ResourceEventMessage();
        event.setActionType((byte) 19);
        // 300 is outside the byte range, so this checks that the short slide number is kept whole,
        // unlike the byte-sized slide index.
        event.setSlideNumber((short) 300);
        event.setUrn("urn:res:1:graph:5");
        event.setSlideIndex((byte) 2);
        event.setAttachment(true);
        ResourceEventMessage e = roundTrip(event);
        assertEquals(19, e.getActionType());
        assertEquals(300, e.getSlideNumber());
        assertEquals("urn:res:1:graph:5", e.getUrn());
        assertEquals(2, e.getSlideIndex());
        assertTrue(e.isAttachment());

        SessionStatusMessage status = new SessionStatusMessage();
        status.setStatus((byte) 3);
        assertEquals(3, roundTrip(status).getStatus());

        QuizStatusMessage quiz = new QuizStatusMessage();
        quiz.setQuizId(99L);
        quiz.setStatus(QuizStatusMessage.STATUS_FINISH);
        QuizStatusMessage q = roundTrip(quiz);
        assertEquals(99L, q.getQuizId());
        assertEquals(QuizStatusMessage.STATUS_FINISH, q.getStatus());
    }

    @Test
    public void fileTransferMessagesRoundTrip() throws Exception {
        ResourceRequestMessage request = new ResourceRequestMessage();
        request.setUrn("urn:res:1:pdf:0");
        assertEquals("urn:res:1:pdf:0", roundTrip(request).getUrn());

        ResourceTransferMessage transfer = new ResourceTransferMessage();
        // A negative payload id checks that the sign survives.
        transfer.setPayloadId(-42L);
        transfer.setSlideIndex(3);
        transfer.setSlideNumber(4);
        transfer.setStatus(ResultCode.PEER_OVERLOAD);
        transfer.setUrn("urn:res:1:pdf:0");
        transfer.setPayload(new byte[]{1, 2, 3});
        ResourceTransferMessage t = roundTrip(transfer);
        assertEquals(-42L, t.getPayloadId());
        assertEquals(3, t.getSlideIndex());
        assertEquals(4, t.getSlideNumber());
        assertEquals(ResultCode.PEER_OVERLOAD, t.getStatus());
        assertEquals("urn:res:1:pdf:0", t.getUrn());
        assertArrayEquals(new byte[]{1, 2, 3}, t.getPayload());

        GraphTransferMessage graph = new GraphTransferMessage();
        // Unlike ResourceTransferMessage, the graph message takes a byte slide index and a short
        // slide number.
        graph.setSlideIndex((byte) 1);
        graph.setSlideNumber((short) 2);
        graph.setResourceId(555L);
        graph.setPayload("{\"paths\":[]}".getBytes());
        GraphTransferMessage g = roundTrip(graph);
        assertEquals(1, g.getSlideIndex());
        assertEquals(2, g.getSlideNumber());
        assertEquals(555L, g.getResourceId());
        assertArrayEquals("{\"paths\":[]}".getBytes(), g.getPayload());
    }

    @Test
    public void partsFromTwoEndpointsDoNotMix() throws Exception {
        // The first message needs more than one part and the second fits in one, so the second can
        // complete while the first is still half received.
        PresentationMetadataMessage one = new PresentationMetadataMessage();
        one.setMetadata(new byte[MessageBase.MAX_PART_SIZE * 2]);
        PresentationMetadataMessage two = new PresentationMetadataMessage();
        two.setMetadata(new byte[]{9});
        List<MessageBase.MessagePart> first = one.write().parts;
        // Only the first part of endpoint a's message is fed; all of b's follow, then the rest of
        // a's.
        builder.buildMessage(first.get(0).data, "a");
        for (MessageBase.MessagePart p : two.write().parts) builder.buildMessage(p.data, "b");
        // b's message completes on its own while a's is pending, so partial data is held per
        // endpoint id.
        assertEquals(1, received.size());
        for (int i = 1; i < first.size(); i++) builder.buildMessage(first.get(i).data, "a");
        assertEquals(2, received.size());
        // a's message arrives second with its full metadata length, so none of b's bytes were
        // mixed into it.
        assertEquals(MessageBase.MAX_PART_SIZE * 2, ((PresentationMetadataMessage) received.get(1)).getMetadata().length);
    }
}
