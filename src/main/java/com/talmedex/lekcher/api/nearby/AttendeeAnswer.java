/*
 * Holds one attendee's answer to one quiz question and converts it to and from the Firestore field
 * layout, using the same snake_case keys in both directions so that a map written by toMap can be
 * read back by fromSnapshot.
 */
package com.talmedex.lekcher.api.nearby;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;

public class AttendeeAnswer {
    public String attendeeId;
    public long quizId;
    public long questionId;
    public long answerId;
    public String question;
    public String answer;
    public boolean isRight;

    /**
     * Answers built with this constructor are marked as not right until a caller sets isRight.
     */
    AttendeeAnswer(String attendeeId, long quizId, long questionId, long answerId, String question, String answer) {
        this(attendeeId, quizId, questionId, answerId, question, answer, false);
    }
    AttendeeAnswer(String attendeeId, long quizId, long questionId, long answerId, String question, String answer, boolean isRight) {
        this.attendeeId = attendeeId;
        this.quizId = quizId;
        this.questionId = questionId;
        this.answerId = answerId;
        this.question = question;
        this.answer = answer;
        this.isRight = isRight;
    }

    public static AttendeeAnswer fromSnapshot(DocumentSnapshot snapshot) {
        // Every numeric field and is_right must be present in the snapshot, because the boxed
        // values returned by getLong and getBoolean are unboxed into primitive parameters.
        return new AttendeeAnswer(
                snapshot.getString("attendee_id"),
                snapshot.getLong("quiz_id"),
                snapshot.getLong("question_id"),
                snapshot.getLong("answer_id"),
                snapshot.getString("question"),
                snapshot.getString("answer"),
                snapshot.getBoolean("is_right")
        );
    }

    /**
     * A new HashMap is built on each call, so changing the returned map leaves this object
     * untouched.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("attendee_id", attendeeId);
        map.put("question_id", questionId);
        map.put("answer_id", answerId);
        map.put("quiz_id", quizId);
        map.put("question", question);
        map.put("answer", answer);
        map.put("is_right", isRight);
        return map;
    }
}
