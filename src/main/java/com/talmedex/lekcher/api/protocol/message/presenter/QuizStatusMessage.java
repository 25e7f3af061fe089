/*
 * Carries a quiz id and a status byte, with STATUS_START and STATUS_FINISH as the named status
 * values. The long is written before the byte, the same order read uses.
 */
package com.talmedex.lekcher.api.protocol.message.presenter;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

public class QuizStatusMessage extends MessageBase {

    public static final byte STATUS_START = 0x0A;
    public static final byte STATUS_FINISH = 0x0B;

    private byte status;

    private long quizId;

    public QuizStatusMessage() {
        super((byte) 73);
    }

    public long getQuizId() {
        return quizId;
    }

    public byte getStatus() {
        return status;
    }

    public void read(byte[] bytes) throws Exception {
        // When readHeader rejects the bytes, read returns early, and quizId and status keep their
        // previous values.
        if (!readHeader(bytes)) {
            return;
        }
        quizId = readLong();
        status = readByte();
    }

    public void setQuizId(long quizId) {
        this.quizId = quizId;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    @Override
    public MessageParts write() throws IOException
    {
        preWriteLong(quizId);
        preWriteByte(status);

        return computeWrite();
    }
}
