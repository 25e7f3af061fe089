/*
 * Exercises the cloud store with real sessions built from an imported one-page PDF. A presenter
 * session with one registered attendee runs the page's quiz through PresenterRegistry, and the
 * store's queries must then return the session summary, the attendee's sessions, the matched
 * answers and the grade report. Other tests cover four cases: backup switched off before or during
 * a session, where no store folder may appear under the files directory; an unreadable JSON
 * document that makes a query fail; the quiz runner's counts; and its stopped state. Callbacks
 * land in AtomicReferences that PdfImports.await waits on.
 */
package com.talmedex.lekcher.api.nearby;

import static com.talmedex.lekcher.api.nearby.PdfImports.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.talmedex.lekcher.api.database.FirestoreStore;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.libs.ui.device.DeviceInfo;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The cloud store as Session and QuizRunner save to it and the session list and report card read
 * from it, with the drawer's backup switch on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class FirestoreStoreTest {

    /**
     * Robolectric's application context; the store's files and the written PDFs live under its
     * files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A one-page presentation imported through PdfPresentationLoader, with a quiz on its page. */
    private Presentation presentationWithQuiz() throws Exception {
        // The writePdf callback adds one blank page, so the imported presentation has a single
        // slide.
        File pdf = PdfImports.writePdf(context, "one.pdf", document -> document.addPage(new PDPage()));
        // The import result arrives in one reference as either a Presentation or a
        // PresentationException, and await blocks until it is set.
        Object imported = await(PdfImports.startImport(context, new FileInputStream(pdf), "Lecture"));
        // An import failure is rethrown as an AssertionError that carries the exception, so the
        // test report shows the cause.
        if (imported instanceof PresentationException) throw new AssertionError(imported);
        Presentation presentation = (Presentation) imported;
        // Puts question 11 on page 1, the only page, with option 1 marked correct; the tests'
        // answer JSON refers to these ids, as in {"11":1}.
        PresentationManager.getInstance().addAnswersToSlide(presentation, 1, new Question(11, "Capital of France?",
                new QuizOption[]{new QuizOption(1, "Paris", true), new QuizOption(2, "Lyon", false)}));
        return presentation;
    }

    /** A presenter session as PresentationManager creates it, with one attendee registered. */
    private Session presentWithAttendee(Presentation presentation) throws Exception {
        UserInfo presenter = UserInfo.fromJson(new JSONObject().put("name", "Pat").put("uid", "pat-uid"));
        Session session = Session.create(presentation, presenter, DeviceInfo.from(context), true, false, null);
        // Runs the tasks that creating the session queued on the main looper, so setup has
        // finished before an attendee registers.
        shadowOf(Looper.getMainLooper()).idle();
        session.addAttendee("Ann", "ann@example.com", (byte) 10);
        // Idles again so the work posted by the registration is done before the caller queries the
        // store.
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    /**
     * Runs the slide's quiz as PresentationManager does, with answers given as attendee and JSON by
     * turns, until every answer is counted, then closes it.
     */
    private static QuizRunner runQuiz(Session session, Slide quiz, String... answers) throws InterruptedException {
        // The answers array holds pairs of attendee and answer JSON. With four strings, the loop
        // adds answers at i = 0 and i = 2, and answers.length / 2 = 2 is the count the wait below
        // expects.
        PresenterRegistry registry = new PresenterRegistry();
        registry.load(session);
        registry.start(quiz, null);
        for (int i = 0; i < answers.length; i += 2) registry.addAnswers(quiz.getId(), answers[i], answers[i + 1]);
        QuizRunner runner = registry.getRunner(quiz);
        // Polls at most 500 times at 10 ms, about 5 s, until the runner's sent count reaches the
        // number of pairs, so clearing does not close the quiz before its answers are counted.
        for (int i = 0; i < 500 && runner.getStats().sent < answers.length / 2; i++) Thread.sleep(10);
        // Clearing the registry closes the running quiz, which is the last step of the quiz as
        // PresentationManager runs it.
        registry.clear();
        return runner;
    }

    @Test
    public void savedSessionAttendeeAndGradesReadBack() throws Exception {
        // Backup must be on before the session is created; the test that turns it on mid-session
        // shows that a later switch saves nothing for that session.
        AppPreferences.setBackupEnabled(true);
        Presentation presentation = presentationWithQuiz();
        Session session = presentWithAttendee(presentation);
        Slide quiz = presentation.getQuizzes().get(0);

        // The quiz as PresentationManager runs it: the attendee answers Paris, then it closes.
        runQuiz(session, quiz, "ann@example.com", "{\"11\":1}");

        FirestoreStore store = new FirestoreStore();
        AtomicReference<List<FirestoreStore.SessionSummary>> sessions = new AtomicReference<>();
        store.loadPresentations("pat-uid", presentation.getPresentationId(), sessions::set, null);
        // await returns once the callback has set the list; the one saved session is expected at
        // index 0.
        FirestoreStore.SessionSummary summary = await(sessions).get(0);
        assertEquals(1, sessions.get().size());
        assertEquals(session.getDatabaseId(), summary.documentId);
        assertEquals("Lecture", summary.title);
        assertEquals(presentation.getPresentationId(), summary.presentationId);
        // The summary's timestamp must equal the session's own clock value exactly.
        assertEquals(session.now(), summary.timestamp);

        AtomicReference<List<FirestoreStore.SessionSummary>> attended = new AtomicReference<>();
        store.loadAttendeeSessions("ann@example.com", attended::set, null);
        FirestoreStore.SessionSummary row = await(attended).get(0);
        assertEquals(1, attended.get().size());
        assertEquals(session.getDatabaseId(), row.documentId);
        assertEquals("Lecture", row.title);
        assertEquals(presentation.getPresentationId(), row.presentationId);

        AtomicReference<List<FirestoreStore.QuestionMatch>> matches = new AtomicReference<>();
        // Matches are computed against the quizzes passed in; question 11 is found because the
        // attendee answered it before the quiz closed.
        store.loadQuizMatches("pat-uid", summary.documentId, "ann@example.com",
                presentation.getQuizzes(), matches::set, null);
        assertEquals(1, await(matches).size());
        assertEquals(11, matches.get().get(0).question.getId());
        assertTrue(matches.get().get(0).match.found);

        AtomicReference<Object[]> report = new AtomicReference<>();
        store.loadGradeReport("pat-uid", summary.documentId,
                (categories, data, size) -> report.set(new Object[]{categories, data, size}), null);
        await(report);
        // One correct answer out of one question gives the score 100%, shown next to the
        // attendee's name.
        assertArrayEquals(new String[]{"Ann", "100%"}, (String[]) report.get()[0]);
        assertEquals(2, report.get()[2]);
        JsonObject cells = (JsonObject) report.get()[1];
        // Entries 2 and 3 of the report array hold the attendee's name and the score as a bare
        // number without the percent sign.
        assertEquals("Ann", cells.getAsJsonArray("report").get(2).getAsJsonObject().get("value").getAsString());
        assertEquals("100", cells.getAsJsonArray("report").get(3).getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void backupOffWritesNothing() throws Exception {
        // Switched off before the session is created, so both the session and the direct
        // saveGrades call see backup off.
        AppPreferences.setBackupEnabled(false);
        Session session = presentWithAttendee(presentationWithQuiz());
        new FirestoreStore().saveGrades("ann@example.com", session, new HashSet<>(Collections.singleton(
                new AttendeeAnswer("ann@example.com", 1, 11, 1, "q", "a"))), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The missing firestore folder under the files directory shows that nothing was written;
        // damage writes into the same folder.
        assertFalse(new File(context.getFilesDir(), "firestore").exists());
    }

    /** A document the store cannot read fails each query over its collection, as going offline would. */
    private File damage(String collection) throws Exception {
        // Each collection's documents are JSON files under files/firestore/<collection>, and a
        // lone "{" cannot be parsed.
        File document = new File(context.getFilesDir(), "firestore/" + collection + "/damaged.json");
        document.getParentFile().mkdirs();
        Files.write(document.toPath(), "{".getBytes());
        return document;
    }

    @Test
    public void failedQueriesReachTheFailureListener() throws Exception {
        AppPreferences.setBackupEnabled(true);
        // The collection is damaged before the session exists, so the lookup made during
        // registration already meets the bad file.
        File damaged = damage("attendee_sessions");
        // Registering looks up the attendance row in the damaged collection; that failure stays quiet.
        Session session = presentWithAttendee(presentationWithQuiz());

        FirestoreStore store = new FirestoreStore();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The grade report reads both damaged collections in turn, so a bad file in either one
        // must reach the failure listener.
        store.loadGradeReport("pat-uid", session.getDatabaseId(), (categories, data, size) -> { }, failure::set);
        await(failure);

        // Removing the first bad file makes sure the second failure comes only from the other
        // collection.
        assertTrue(damaged.delete());
        damage("attendee_grade_summary");
        // Cleared so that await waits for a new failure instead of returning the previous one at
        // once.
        failure.set(null);
        store.loadGradeReport("pat-uid", session.getDatabaseId(), (categories, data, size) -> { }, failure::set);
        await(failure);
    }

    @Test
    public void backupTurnedOnDuringASessionSavesNothingForIt() throws Exception {
        AppPreferences.setBackupEnabled(false);
        UserInfo presenter = UserInfo.fromJson(new JSONObject().put("name", "Pat").put("uid", "pat-uid"));
        Session session = Session.create(presentationWithQuiz(), presenter, DeviceInfo.from(context), true, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Turned on only after create, so the session keeps a store that saves nothing, even for
        // the grades written below.
        AppPreferences.setBackupEnabled(true);
        session.addAttendee("Ann", "ann@example.com", (byte) 10);
        // Saves through the store the session took at creation, not through a new FirestoreStore.
        session.getStore().saveGrades("ann@example.com", session, new HashSet<>(Collections.singleton(
                new AttendeeAnswer("ann@example.com", 1, 11, 1, "q", "a"))), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(context.getFilesDir(), "firestore").exists());
    }

    @Test
    public void anAnswerToAQuestionTheSlideHasNotLeavesTheQuizCounting() throws Exception {
        Presentation presentation = presentationWithQuiz();
        Session session = presentWithAttendee(presentation);
        Slide quiz = presentation.getQuizzes().get(0);
        // Bob answers a question 12 that the slide's quiz has no more, then Ann answers question 11.
        QuizRunner runner = runQuiz(session, quiz, "bob@example.com", "{\"12\":1}", "ann@example.com", "{\"11\":1}");
        // sent counts both answers, but total counts only the answer to question 11, which the
        // slide has. The percent is correct over total: 1 of 1 gives 100.
        assertEquals(2, runner.getStats().sent);
        assertEquals(1, runner.getStats().total);
        assertEquals(100, runner.getStats().getPercent());
    }

    @Test
    public void aQuizOfATestModeSessionStops() throws Exception {
        Presentation presentation = presentationWithQuiz();
        UserInfo presenter = UserInfo.fromJson(new JSONObject().put("name", "Pat").put("uid", "pat-uid"));
        // In the setup's test mode a quiz runs on fake attendee data.
        Session session = Session.create(presentation, presenter, DeviceInfo.from(context), true, true, null);
        // Runs what create posted to the main looper before the registry loads the session.
        shadowOf(Looper.getMainLooper()).idle();
        Slide quiz = presentation.getQuizzes().get(0);
        PresenterRegistry registry = new PresenterRegistry();
        registry.load(session);
        // Starts the quiz on fake text data instead of waiting for attendee answers.
        registry.startWithData(quiz, PresenterRegistry.DataMode.TEXT_TYPE_FAKE_DATA, null);
        QuizRunner runner = registry.getRunner(quiz);
        registry.clear();
        // After clear, the runner of a test-mode quiz reports itself stopped.
        assertTrue(runner.isStopped());
    }
}
