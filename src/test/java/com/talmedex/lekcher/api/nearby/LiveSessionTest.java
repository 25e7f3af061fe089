/*
 * Runs attendee-side tests against the app's PresentationManager. The main test starts
 * LivePresenter in another JVM through SecondRun, sharing a fresh temporary rendezvous folder set
 * as a system property. It then drives the presenter one command at a time through ask, while this
 * run discovers the session, joins, follows pages, receives a drawing and a quiz, answers, and
 * sees the session end. Waits pump the main looper: pump runs it for a stretch of real time, until
 * repeats that until a condition holds or the timeout passes, and await waits for an
 * AtomicReference to be set. Other tests check single pieces without a presenter process.
 */
package com.talmedex.lekcher.api.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.nearby.connection.Payload;
import com.talmedex.lekcher.api.protocol.MessageBase;
import com.talmedex.lekcher.api.protocol.events.QuizEvent;
import com.talmedex.lekcher.api.protocol.events.QuizListener;
import com.talmedex.lekcher.api.protocol.message.presenter.ResourceEventMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.SessionStatusMessage;
import com.talmedex.lekcher.app.ui.render.SecondRun;
import com.talmedex.libs.ui.device.DeviceInfo;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * A live session between two runs of the app over the Nearby stand-in: this run attends through
 * PresentationManager, a second JVM (LivePresenter) presents; both meet in one rendezvous folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {

    /**
     * The limit for each until; the first ask allows four times this.
     */
    private static final long TIMEOUT_MS = 30_000;

    private SecondRun presenter;

    /** Lets the main looper run for about ms of real time, its clock moving along. */
    static void pump(long ms) {
        // Converts ms to nanoseconds (20 ms gives 20,000,000 ns) and repeats SecondRun.pump until
        // that much real time has passed.
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; ) SecondRun.pump();
    }

    static void until(String what, BooleanSupplier condition) {
        // Between condition checks the looper runs for 20 ms, so the callbacks the condition waits
        // on get delivered.
        SecondRun.until(what, condition, TIMEOUT_MS, () -> pump(20));
    }

    static <T> T await(String what, AtomicReference<T> result) {
        // Done as soon as the reference is non-null, so a callback that sets null goes unnoticed;
        // the value is then returned.
        until(what, () -> result.get() != null);
        return result.get();
    }

    /** Keeps what an attendee's presentation listener hears: the end of the session, the presentation, an error. */
    static class AttendeeEvents implements ConnectionListener {
        /**
         * Null means no pause change was heard; the main test expects true once the session ends,
         * and another expects it to stay null.
         */
        final AtomicReference<Boolean> paused = new AtomicReference<>();
        final AtomicReference<Presentation> loaded = new AtomicReference<>();
        final AtomicReference<Object> failure = new AtomicReference<>();

        public void onPausedChanged(boolean p) { paused.set(p); }
        public void onStarted() {}
        public void onError(PresentationException e) { failure.set(e); }
        public void onCancelled() {}
        public void onDisconnected() {}
        public void onPresentationLoaded(Presentation presentation) { loaded.set(presentation); }
        public void onProgress(long total, long done) {}
        public void onCompleted() {}
    }

    /** Imports a two-page PDF with a one-question quiz on page 2. */
    static Presentation importLecture(Context context) throws Exception {
        // Two blank pages; the quiz goes on page 2, which the tests reach as slide index 1.
        File pdf = PdfImports.writePdf(context, "lecture.pdf", document -> {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
        });
        AtomicReference<Object> result = PdfImports.startImport(context, new FileInputStream(pdf), "Lecture");
        Presentation presentation = (Presentation) await("import", result);
        // The question id comes from Slide.uniqueTimestamp, so the tests read it back from the
        // slide instead of using a fixed number.
        PresentationManager.getInstance().addAnswersToSlide(presentation, 2, new Question(Slide.uniqueTimestamp(),
                "Capital of France?", new QuizOption[]{new QuizOption(1, "Paris", true), new QuizOption(2, "Lyon", false)}));
        return presentation;
    }

    /** Sends one command to the presenter and gives its answer, letting this run's looper go on meanwhile. */
    private String ask(String command) throws InterruptedException {
        // The first answer waits for the second JVM and its Robolectric to start.
        long timeout = command.equals("open") ? 4 * TIMEOUT_MS : TIMEOUT_MS;
        // SecondRun.ask sends the command and pumps in 20 ms slices until the reply arrives or the
        // timeout passes.
        return presenter.ask(command, timeout, () -> pump(20));
    }

    @After
    public void stopPresenter() throws Exception {
        // Cleared so that a later test in this JVM does not meet in this folder.
        System.clearProperty("nearby.rendezvous");
        if (presenter == null) return;
        presenter.stop();
    }

    @Test
    public void attendeeFollowsThePresenterThroughASession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh temporary folder per test, so the two runs find only each other.
        File rendezvous = Files.createTempDirectory("rendezvous").toFile();
        System.setProperty("nearby.rendezvous", rendezvous.getPath());
        presenter = new SecondRun(LivePresenter.class, rendezvous, "presenter.log");
        PresentationManager pm = PresentationManager.getInstance();

        assertEquals("open Session", ask("open"));
        // The presenter is on page 2 before the attendee joins, so the late-joiner check below
        // expects page 2.
        assertEquals("page", ask("page 2"));

        // The live list finds the session advertised by the other run.
        Set<RemotePresentation> live = Collections.synchronizedSet(new HashSet<>());
        // Loaded batches add to the set and lost presenters are removed from it; the set absorbs a
        // presenter reported twice.
        PresentationManager.EmptyListListener<RemotePresentation> search = new PresentationManager.EmptyListListener<RemotePresentation>() {
            @Override
            public void onLoaded(List<RemotePresentation> data) {
                live.addAll(data);
            }

            @Override
            public void onItem(RemotePresentation lost) {
                live.remove(lost);
            }
        };
        pm.listPresentations(PresentationManager.ListCategory.live, search);
        until("the live list", () -> !live.isEmpty());
        // Takes any entry, since only the one presenter advertises in this folder.
        RemotePresentation remote = live.iterator().next();
        assertEquals("Lecture", remote.displayData.getTitle());

        // Register, then receive the manifest and the contents as a watched presentation.
        AttendeeEvents events = new AttendeeEvents();
        // The null last argument is the failure result; errors reach events.onError instead.
        pm.connect(remote, new Attendee("Ann", "ann@example.com", (byte) 0), events, null);
        Presentation watched = await("the presentation", events.loaded);
        // The joined presentation is stored locally as watched: it has both slides and a resource
        // file, and it appears in the watched list.
        assertEquals(PresenceMode.watched, watched.getOrigin());
        assertEquals(2, watched.getSlideCount());
        assertTrue(watched.getResource().getFile().isFile());
        assertEquals(1, pm.loadPresentations(PresenceMode.watched).size());
        // The presenter confirms the registration only after this side has loaded the
        // presentation.
        assertEquals("registered Ann ann@example.com", ask("registered"));

        // A late joiner asks for the current slide; later page changes arrive by themselves.
        pm.flushSession();
        // The late joiner must reach the presenter's page 2 without a page change being sent.
        until("the current slide", () -> pm.getSession().getInfo().page == 2);
        ask("page 1");
        // This page change is pushed by the presenter; the attendee does not ask for it.
        until("the page change", () -> pm.getSession().getInfo().page == 1);

        // A drawing uploaded by the presenter is stored on the attendee's slide.
        String urn = ask("graph").substring("graph ".length());
        SlideSet first = pm.getSession().getPresentation().getSlide(0);
        // Looks the drawing up on slide 0 by the resource id parsed from the presenter's URN, and
        // waits because it arrives asynchronously.
        until("the drawing", () -> first.findById(ResourceUrn.parse(urn).getResourceId()) != null);
        ResourceUrn drawing = first.findById(ResourceUrn.parse(urn).getResourceId());
        assertEquals("M 1 1 L 2 2", new String(Files.readAllBytes(drawing.getFile().toPath())));

        // The quiz opened by the presenter reaches the attendee, whose answer is counted there.
        AtomicReference<Long> opened = new AtomicReference<>();
        // Added before the quiz command, so the QUIZ_STARTED event cannot arrive first and be
        // missed.
        pm.addListener((QuizListener) (QuizEvent event) -> {
            if (event.getEventType() == QuizEvent.QUIZ_STARTED) opened.set(event.getQuizId());
        });
        String quizId = ask("quiz").substring("quiz ".length());
        assertEquals(quizId, String.valueOf(await("the quiz", opened)));
        Slide quiz = pm.getSession().getPresentation().getSlide(1).getState();
        assertEquals(Long.parseLong(quizId), quiz.getId());
        Map<Question, QuizOption> answer = new HashMap<>();
        // Option 1 is the correct one, so the presenter must reply "count 1 1": one answer, one
        // correct.
        answer.put(quiz.getQuestions()[0], quiz.getQuestions()[0].findOption(1));
        pm.submitQuizAnswers(quiz, answer);
        assertEquals("count 1 1", ask("count"));
        AtomicReference<Long> closed = new AtomicReference<>();
        // Registered before "close" for the same reason as the start listener.
        pm.addListener((QuizListener) (QuizEvent event) -> {
            if (event.getEventType() == QuizEvent.QUIZ_FINISHED) closed.set(event.getQuizId());
        });
        ask("close");
        assertEquals(quiz.getId(), (long) await("the quiz to close", closed));

        // Terminate ends the session on both sides.
        assertEquals("terminated", ask("terminate"));
        // The end of the session reaches the listener as paused set to true.
        assertEquals(Boolean.TRUE, await("the end of the session", events.paused));
        // getSession throws when no session is left, so the loop finishes once the attendee's
        // session is gone.
        until("the attendee's session to end", () -> {
            try {
                pm.getSession();
                return false;
            } catch (Exception ended) {
                return true;
            }
        });
        // No error was reported at any point of the session.
        assertNull(events.failure.get());

        // A presenter that stops leaves the live list.
        assertEquals("open Session", ask("open"));
        // Cleared so that the next non-empty list comes from the second session.
        live.clear();
        pm.listPresentations(PresentationManager.ListCategory.live, search);
        until("the live list again", () -> !live.isEmpty());
        assertEquals("terminated", ask("terminate"));
        // The terminated presenter is reported lost, and onItem empties the set.
        until("the presenter to leave the live list", live::isEmpty);
    }

    @Test
    public void attendeeTakesPresenterMessagesBeforeItsDownloadAndListener() throws Exception {
        // An attendee engine that has no download queue and no connect listener yet.
        AttendeeEngine attendee = new AttendeeEngine(PresentationManager.getInstance(), "service", RuntimeEnvironment.getApplication());
        ResourceEventMessage added = new ResourceEventMessage();
        added.setActionType((byte) 19);
        added.setUrn(ResourceUrn.buildUrn(ResourceUrn.ResourceType.Graph, "txt", 1, 2, 1, 0));
        SessionStatusMessage started = new SessionStatusMessage();
        started.setStatus((byte) 3);
        for (MessageBase message : new MessageBase[]{added, started}) {
            // Resets the writer so the message is serialized from its start; each part is then fed
            // as its own byte payload, the way the connection delivers them.
            message.resetWriter();
            for (MessageBase.MessagePart part : message.write().parts) {
                // The test passes if no message throws while the engine lacks those pieces.
                attendee.receivePayload("presenter", Payload.fromBytes(part.data));
            }
        }
    }

    @Test
    public void joiningAPresenterThatIsGoneFailsAfterTheTimeout() throws Exception {
        System.setProperty("nearby.rendezvous", Files.createTempDirectory("rendezvous").toFile().getPath());
        PresentationManager pm = PresentationManager.getInstance();
        RemotePresentation gone = new RemotePresentation();
        // The name is encoded as an advertising presenter would encode it, but nothing advertises
        // in this fresh folder.
        gone.endpoint = new Endpoint("gone", Session.encodeName(1, "Lecture", 0, 0, "s-gone", false, null, "Pat"),
                Endpoint.EndpointType.PRESENTER);
        gone.displayData = (PresenterSpecs) gone.endpoint.getSpec();
        SessionResult failure = new SessionResult();
        // No listener; the failure arrives in the SessionResult instead.
        pm.connect(gone, new Attendee("Ann", "ann@example.com", (byte) 0), null, failure);
        // Gives the attempt real time to start before the clock jump.
        pump(500);
        // The connection's overall timer is three minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(124, ((PresentationException) await("the failure", failure)).getErrorCode());
        pm.terminate();
    }

    @Test
    public void attendeeThatLeavesBeforeItsRequestGoesOutHearsNoMoreFromThePresenter() throws Exception {
        File rendezvous = Files.createTempDirectory("rendezvous").toFile();
        System.setProperty("nearby.rendezvous", rendezvous.getPath());
        presenter = new SecondRun(LivePresenter.class, rendezvous, "presenter.log");
        PresentationManager pm = PresentationManager.getInstance();
        assertEquals("open Session", ask("open"));
        Set<RemotePresentation> live = Collections.synchronizedSet(new HashSet<>());
        pm.listPresentations(PresentationManager.ListCategory.live, new PresentationManager.EmptyListListener<RemotePresentation>() {
            @Override
            public void onLoaded(List<RemotePresentation> data) {
                live.addAll(data);
            }
        });
        until("the live list", () -> !live.isEmpty());

        AttendeeEvents events = new AttendeeEvents();
        pm.connect(live.iterator().next(), new Attendee("Ann", "ann@example.com", (byte) 0), events, null);
        // The connection request waits 1.2 s; the attendee leaves before it goes out.
        pump(300);
        pm.terminate();
        // Long enough for the delayed request to have gone out had the attendee not left.
        pump(3000);
        assertEquals("terminated", ask("terminate"));
        pump(2000);
        // Still null after the presenter terminates, so no session status reached the listener
        // that left.
        assertNull(events.paused.get());
    }

    @Test
    public void aLongPlaceAndPresenterNameTravelInTheAdvertisedName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Presentation presentation = importLecture(context);
        UserInfo user = UserInfo.fromJson(new JSONObject().put("name", "Alexandra Montgomery").put("uid", "alex"));
        Session session = Session.create(presentation, user, DeviceInfo.from(context), true, false,
                "Lecture hall 3, Science Building");
        // What discovery builds from the name that the presenter advertises.
        PresenterSpecs specs = (PresenterSpecs) new Endpoint("1", session.toEncodedName(1234),
                Endpoint.EndpointType.PRESENTER).getSpec();
        assertEquals("Lecture", specs.getTitle());
        assertEquals("Lecture hall 3, Science Building", specs.getSubtitle());
        assertEquals("Alexandra Montgomery", specs.getPresenterName());
        assertEquals(session.getSessionId(), specs.getSessionId());
        assertEquals(1234, specs.getDeviceId());
        // A name without the length prefix is no session of this app.
        assertNull(new Endpoint("2", "Lecture", Endpoint.EndpointType.PRESENTER).getSpec());
    }

    @Test
    public void answersGivenOneAfterTheOtherEachReachTheirListener() throws Exception {
        Presentation presentation = importLecture(RuntimeEnvironment.getApplication());
        Slide quiz = presentation.getQuizzes().get(0);
        Question question = quiz.getQuestions()[0];
        // Two answers to the same quiz go out one after the other, and each must reach its own
        // listener as JSON mapping the question id to the chosen option id: 1 for the first, 2 for
        // the second.
        StateTracker tracker = new StateTracker(presentation);
        Map<Question, QuizOption> paris = Collections.singletonMap(question, question.findOption(1));
        Map<Question, QuizOption> lyon = Collections.singletonMap(question, question.findOption(2));
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> second = new AtomicReference<>();
        StateTracker.ResultListener toFirst = first::set;
        StateTracker.ResultListener toSecond = second::set;
        tracker.markAnswered(quiz, paris, toFirst);
        tracker.markAnswered(quiz, lyon, toSecond);
        // Waits for each listener separately, so the second answer must not replace the first
        // one's callback.
        assertEquals("{\"" + question.getId() + "\":1}", await("the first answer", first));
        assertEquals("{\"" + question.getId() + "\":2}", await("the second answer", second));
    }
}
