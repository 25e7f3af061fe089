/*
 * Tracks the answer status of each quiz slide in one presentation and forwards submitted answers
 * as JSON. Every quiz starts VALID. markAnswered hands the chosen options to a background thread,
 * which serializes them as question id to option id for the listener, and then marks the quiz
 * ANSWERED. Lookups by id scan the tracked slides, and an unknown slide or id reads as VALID.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StateTracker {

    /**
     * Only slides present here can change state, because setState updates existing entries only.
     * After reset, no slide can change state.
     */
    private Map<Slide, AnswerStatus> states = new HashMap<>();
    private ResultListener listener;

    public interface ResultListener {
        void onResult(String res);
    }

    StateTracker(Presentation pres) {
        for (Slide q : pres.getQuizzes()) {
            states.put(q, AnswerStatus.VALID);
        }
    }

    private JSONObject toJson(Map<Question, QuizOption> quizAnswers) throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<Question, QuizOption> e : quizAnswers.entrySet()) {
            // Question 12 answered with option 40 becomes {"12":40}.
            result.put(String.valueOf(e.getKey().getId()), e.getValue().getId());
        }
        return result;
    }

    @Nullable
    private Slide findQuizById(long id) {
        for (Slide q : states.keySet()) {
            if (q.getId() == id) {
                return q;
            }
        }
        return null;
    }

    /**
     * Sends the answers on a fresh thread to the listener of this call, which the thread takes and
     * clears from the shared field before it starts, so each markAnswered call delivers one result
     * and a later call can't take it over.
     */
    private void sendAsync(final Map<Question, QuizOption> quizAnswers) {
        final ResultListener listener = this.listener;
        this.listener = null;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        JSONObject jsonObject = toJson(quizAnswers);
                        listener.onResult(jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    @NonNull
    AnswerStatus getStateById(long id) {
        // Linear scan over the tracked slides; an id not found reads as VALID.
        Slide q = findQuizById(id);
        if (q == null) {
            return AnswerStatus.VALID;
        }
        return getState(q);
    }

    @NonNull
    AnswerStatus getState(Slide quiz) {
        if (states.containsKey(quiz)) {
            AnswerStatus st = states.get(quiz);
            if (st == null) {
                return AnswerStatus.VALID;
            }
            return st;
        }
        return AnswerStatus.VALID;
    }

    void markAnswered(Slide q, Map<Question, QuizOption> quizAnswers, ResultListener listener) {
        this.listener = listener;
        sendAsync(quizAnswers);
        // ANSWERED is recorded on the calling thread after the sender thread starts, so the
        // listener may run before or after this state change.
        states.put(q, AnswerStatus.ANSWERED);
    }

    public void reset() {
        states.clear();
    }

    public void setStateById(long id, @NonNull AnswerStatus s) {
        Slide q = findQuizById(id);
        if (q != null)  {
            setState(q, s);
        }
    }

    public void setState(@NonNull Slide q, @NonNull AnswerStatus s) {
        // A slide with no non-null entry is ignored, so after reset this does nothing.
        if (states.get(q) != null) {
            states.put(q, s);
        }
    }

}
