/*
 * Runs one quiz slide on its own worker thread and turns raw JSON answer payloads into graded
 * AttendeeAnswer records. Callers queue payloads with addPending under a lock, and the loop in run
 * swaps out the whole queue on each pass of about 150 ms. Each payload is parsed against the
 * slide's questions, which updates Stats and the collected set, and grades are saved through the
 * session's FirestoreStore. In test mode an AnswerGenerator adds one synthetic payload per pass,
 * before the drain. drainAnswers moves collected answers into the sent set for the caller, and
 * stop ends the loop and notifies the listener.
 */
package com.talmedex.lekcher.api.nearby;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.talmedex.libs.ui.utils.UiUtils;
import com.talmedex.lekcher.api.database.FirestoreStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizRunner implements Runnable {
    /**
     * Guards the swap of pendingAnswers and the move of collected answers into sentAnswers.
     */
    private final Object lock = new Object();
    private Listener listener;
    /**
     * drainPending replaces this list rather than clearing it, so the worker iterates a list that
     * addPending no longer touches.
     */
    private ArrayList<PendingAnswer> pendingAnswers = new ArrayList<>();
    private boolean testMode;
    private long startTime;
    private long stopTime;
    private boolean running;
    private boolean stopped;
    private Stats stats = new Stats();
    private AnswerGenerator generator;
    private PresenterRegistry.DataMode testType;
    /**
     * run adds to this set without taking lock, so it is a concurrent set.
     */
    private Set<AttendeeAnswer> collectedAnswers =
            Collections.newSetFromMap(new ConcurrentHashMap<AttendeeAnswer, Boolean>());
    /**
     * Keeps growing with every answer handed out by drainAnswers; getSentAnswers returns this live
     * set, not a copy.
     */
    private Set<AttendeeAnswer> sentAnswers =
            Collections.newSetFromMap(new ConcurrentHashMap<AttendeeAnswer, Boolean>());
    private final Slide quiz;
    private Session session;

    private static class PendingAnswer {
        String json;
        String attendeeId;

        PendingAnswer(String attendeeId, String json) {
            this.json = json;
            this.attendeeId = attendeeId;
        }
    }
    private Thread thread = null;

    QuizRunner(@NonNull Session pres, @NonNull Slide q) {
        this.quiz = q;
        this.session = pres;
    }

    /**
     * Returns null, not an empty list, when nothing is queued; run checks for both.
     */
    private Collection<PendingAnswer> drainPending() {
        synchronized (lock) {
            if (pendingAnswers.isEmpty()) {
                return null;
            }
            ArrayList<PendingAnswer> tmp = this.pendingAnswers;
            this.pendingAnswers = new ArrayList<>();
            return tmp;
        }
    }

    /**
     * Returns 1 for a right answer and 0 otherwise, and marks it in both the answer and stats.
     * Three answers with two right add 3 to total and 2 to correct.
     */
    private int recordAnswer(AttendeeAnswer aa) {
        int rescount = 0;
        Slide.AnswerMatch ans = quiz.matchAnswer(aa.questionId, aa.answerId);
        if (ans.found) {
            rescount++;
            aa.isRight = true;
            stats.correct += 1;
        }
        stats.total += 1;
        return rescount;
    }

    /**
     * Sets the loop's pace. An interrupt during the sleep is caught and logged here.
     */
    private void pause() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * While running, this measures up to now. After stop, it uses the frozen stopTime. Before
     * start, startTime is 0, so the value is the current epoch time.
     */
    public long getElapsed() {
        long end = running ? System.currentTimeMillis() : stopTime;
        return end - startTime;
    }

    @NonNull
    public Set<AttendeeAnswer> getSentAnswers() {
        synchronized (lock) {
            return this.sentAnswers;
        }
    }

    @NonNull
    public Set<AttendeeAnswer> drainAnswers() {
        synchronized (lock) {
            Set<AttendeeAnswer> ans = new HashSet<AttendeeAnswer>(collectedAnswers);
            this.sentAnswers.addAll(this.collectedAnswers);
            collectedAnswers.clear();
            return ans;
        }
    }

    @NonNull
    public Stats getStats() {
        // The live object that the worker thread keeps updating.
        return stats;
    }

    /**
     * Clearing running ends the worker loop even when the interrupt is lost inside pause. Before
     * start has created the thread (a fake-data quiz waits for attendees, which a session in
     * test mode never fetches) there is none to interrupt.
     */
    void stop() {
        running = false;
        stopTime = System.currentTimeMillis();
        if (thread != null) thread.interrupt();
        Listener current = listener;
        // The listener runs before stopped is set, so isStopped still reads false inside onStop.
        if (current != null) current.onStop(this);
        stopped = true;
    }

    public boolean isRunning() {
        return running;
    }
    public boolean isStopped() {
        return stopped;
    }
    public boolean isInterrupted() {
        if (thread == null) return false;
        return thread.isInterrupted();
    }

    public boolean isTestMode() {
        return testMode;
    }

    void addPending(String attendeeId, String json) {
        synchronized (lock) {
            pendingAnswers.add(new PendingAnswer(attendeeId, json));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public synchronized void start() {
        // Sets the startTime that getElapsed measures from; running becomes true only once the new
        // thread enters run.
        startTime = System.currentTimeMillis();
        thread = new Thread(this, "quiz_executor" + quiz.getId());
        thread.start();
    }


    void init(PresenterRegistry.DataMode type) {
        // generator and testMode are set before any start, because run reads them on its first
        // pass.
        generator = new AnswerGenerator(quiz, type);
        this.testType = type;
        testMode = true;
        if (type == PresenterRegistry.DataMode.TEST_TYPE_UIX) {
            start();
        } else {
            generator.loadAnswers(this::start);
        }
    }

    interface Callback {
        void run();
    }

    public class AnswerGenerator {

        private final Random random = new Random();
        private final Slide quiz;
        private List<Attendee> attendees = new ArrayList<>();
        private PresenterRegistry.DataMode testType;

        private AnswerGenerator(Slide quiz, PresenterRegistry.DataMode type) {
            this.quiz = quiz;
            this.testType = type;
        }

        /**
         * Bounds the loop's counter in run. The UI test type produces 2000 payloads; any other
         * type produces one per fetched attendee.
         */
        int size() {
            if (testType == PresenterRegistry.DataMode.TEST_TYPE_UIX) {
                return 2000;
            }
            return attendees.size();
        }


        /**
         * The callback is posted through UiUtils, so start runs there rather than on the fetch
         * thread.
         */
        void loadAnswers(Callback callback) {
            session.fetchAttendees(new Session.AttendeeListener() {
                @Override
                public void onAttendees(List<Attendee> attendees) {
                    AnswerGenerator.this.attendees = attendees;
                    UiUtils.post(() -> callback.run());
                }
            }, new Handler());
        }


        public void generate(int index) throws JSONException {
            if (testType == PresenterRegistry.DataMode.TEXT_TYPE_FAKE_DATA) {
                generateIndexed(index);
            } else {
                generateRandom();
            }
        }

        /**
         * index stays below attendees.size() because run calls this only while counter < size().
         * Each question gets a random option id, keyed by the question id in decimal, which is the
         * format run parses.
         */
        void generateIndexed(int index) throws JSONException {
            Attendee a = attendees.get(index);
            JSONObject answer = new JSONObject();
            for (Question q : quiz.getQuestions()) {
                int variant = random.nextInt(q.getOptions().length);
                answer.put(String.valueOf(q.getId()), q.getOptions()[variant].getId());
            }
            addPending(a.email, answer.toString());
        }

        void generateRandom() throws JSONException {
            JSONObject answer = new JSONObject();
            for (Question q : quiz.getQuestions()) {
                int variant = random.nextInt(q.getOptions().length);
                answer.put(String.valueOf(q.getId()), q.getOptions()[variant].getId());
            }
            // A random long as the attendee id makes each payload look like it came from a
            // different attendee.
            addPending(random.nextLong() + "", answer.toString());
        }

    }

    @Override
    public void run() {
        // Set on the worker thread, so isRunning stays false between start and the thread actually
        // starting.
        running = true;
        Listener current = listener;
        if (current != null) current.onStart(this);
        Collection<PendingAnswer> present = null;
        HashSet<AttendeeAnswer> result = new HashSet<>();
        int counter = 0;
        FirestoreStore store = session.getStore();
        while (!thread.isInterrupted() && running) {
            // One synthetic payload per pass, so a quiz with 50 attendees finishes generating
            // after 50 passes.
            if (testMode && counter < generator.size()) {
                try {
                    generator.generate(counter++);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            present = drainPending();
            if (present != null && !present.isEmpty()) {
                int rescount = 0;
                result.clear();

                for (PendingAnswer answer : present) {
                    // result is cleared for each payload, so saveGrades gets only that attendee's
                    // answers, and rescount counts only their correct ones.
                    result.clear();
                    rescount = 0;
                    try {
                        JSONObject json = new JSONObject(answer.json);
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Keys are question ids in decimal. A key that is not numeric throws
                            // NumberFormatException, which drops the payload as a JSONException does.
                            long questionId = Long.parseLong(key);
                            long optionId = json.getLong(key);
                            Question question = quiz.findQuestion(questionId);
                            QuizOption option = question == null ? null : question.findOption(optionId);
                            // A question or option that the slide doesn't have is skipped.
                            if (option == null) {
                                continue;
                            }
                            AttendeeAnswer aa =
                                    new AttendeeAnswer(
                                            answer.attendeeId,
                                            quiz.getId(),
                                            questionId,
                                            optionId,
                                            question.getText(),
                                            option.getText()
                                    );
                            result.add(aa);
                            rescount += recordAnswer(aa);
                        }
                        this.collectedAnswers.addAll(result);
                        // Generated test answers are saved only when they use fake attendee data
                        if (!testMode || testType == PresenterRegistry.DataMode.TEXT_TYPE_FAKE_DATA) {
                            store.saveGrades(answer.attendeeId, session, result,
                                    quiz.getQuestions().length, rescount);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Counts payloads, including any dropped because they failed to parse.
                stats.sent += present.size();
            }

            pause();
        }
    }

    public interface Listener {
        void onStart(QuizRunner quizRunner);
        void onStop(QuizRunner quizRunner);
    }
    /**
     * Running counts for the quiz, updated by recordAnswer and run.
     */
    public static class Stats {
        public int total;
        int correct;
        int sent;

        /**
         * Integer percent of right answers: 7 right out of 9 gives 700 / 9 = 77. With no answers
         * it is 0.
         */
        public int getPercent() {
            if (this.total == 0) return 0;
            return this.correct * 100 / this.total;
        }
    }
}
