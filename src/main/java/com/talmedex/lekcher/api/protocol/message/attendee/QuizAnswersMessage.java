/*
 * Message that serializes a quiz id, the answering attendee's uid and the answers string, reading
 * and writing them in that same order.
 */
package com.talmedex.lekcher.api.protocol.message.attendee;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

/**
 * carries an attendee's answers to a quiz as JSON
 */
public class QuizAnswersMessage extends MessageBase {
    private long quizId;
    private String attendeeUid;
    private String jsonData;

    public QuizAnswersMessage() {
        super((byte) 72);
    }

    public String getAttendeeUid() {
        return attendeeUid;
    }

    public String getJsonData() {
        return jsonData;
    }

    public long getQuizId() {
        return quizId;
    }

    @Override
    public void read(final byte message[]) throws Exception {
        // If the header check fails, read stops and leaves the earlier field values in place,
        // which are defaults for a new message.
        if (!readHeader(message)) {
            return;
        }
        setQuizId(readLong());
        setAttendeeUid(readString());
        setJsonData(readString());
    }

    public void setAttendeeUid(final String attendeeUid) {
        this.attendeeUid = attendeeUid;
    }

    public void setJsonData(final String jsonData) {
        this.jsonData = jsonData;
    }

    public void setQuizId(final long quizId) {
        this.quizId = quizId;
    }

    @Override
    public MessageParts write() throws IOException {
        // Each preWrite call queues one field before computeWrite assembles them, so this order
        // must stay matched to read: long, string, string.
        preWriteLong(getQuizId());
        preWriteString(getAttendeeUid());
        preWriteString(getJsonData());
        return computeWrite();
    }
}
