/*
 * Event that pairs a quiz type code, started or finished, with the id of the quiz it concerns.
 */
package com.talmedex.lekcher.api.protocol.events;

import com.talmedex.lekcher.api.events.Event;

public class QuizEvent extends Event {
    public static final byte QUIZ_FINISHED = 103;
    public static final byte QUIZ_STARTED = 106;
    private long mQuizId;

    public QuizEvent(final byte eventType, final long quizId) {
        super(eventType);
        mQuizId = quizId;
    }

    public long getQuizId() {
        return mQuizId;
    }
}
