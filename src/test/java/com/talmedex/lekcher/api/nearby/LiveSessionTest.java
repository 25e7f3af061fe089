package com.talmedex.lekcher.api.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talmedex.lekcher.api.protocol.events.QuizEvent;
import com.talmedex.lekcher.api.protocol.events.QuizListener;
import com.talmedex.lekcher.app.ui.PdfSource;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * A live session between two runs of the app over the Nearby stand-in: this run attends through
 * PresentationManager, a second JVM (LivePresenter) presents; both meet in one rendezvous folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {

    private static final long TIMEOUT_MS = 30_000;

    private Process presenter;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private PrintWriter commands;

    /** Lets the main looper run for about ms of real time, its clock moving along. */
    static void pump(long ms) {
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void until(String what, BooleanSupplier condition) {
        for (long end = System.nanoTime() + TIMEOUT_MS * 1_000_000; !condition.getAsBoolean(); pump(20)) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
        }
    }

    static <T> T await(String what, AtomicReference<T> result) {
        until(what, () -> result.get() != null);
        return result.get();
    }

    /** Imports a two-page PDF with a one-question quiz on page 2. */
    static Presentation importLecture(Context context) throws Exception {
        PDFBoxResourceLoader.init(context);
        File pdf = new File(context.getCacheDir(), "lecture.pdf");
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        document.addPage(new PDPage());
        document.save(pdf);
        document.close();
        ResourceMetadata metadata = new ResourceMetadata();
        metadata.name = "Lecture";
        AtomicReference<Object> result = new AtomicReference<>();
        new PdfPresentationLoader().load(context, new PdfSource(new FileInputStream(pdf), metadata),
                new PdfPresentationLoader.LoadCallback() {
                    @Override
                    public void onError(PresentationException e) {
                        result.set(e);
                    }

                    @Override
                    public void onLoaded(Presentation s) {
                        result.set(s);
                    }
                });
        Presentation presentation = (Presentation) await("import", result);
        PresentationManager.getInstance().addAnswersToSlide(presentation, 2, new Question(Slide.uniqueTimestamp(),
                "Capital of France?", new QuizOption[]{new QuizOption(1, "Paris", true), new QuizOption(2, "Lyon", false)}));
        return presentation;
    }

    private void startPresenter(File rendezvous) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!argument.startsWith("-agentlib") && !argument.startsWith("-javaagent")) command.add(argument);
        }
        command.add("-Dnearby.rendezvous=" + rendezvous.getPath());
        command.add(LivePresenter.class.getName());
        presenter = new ProcessBuilder(command)
                .redirectError(new File(rendezvous, "presenter.log"))
                .start();
        commands = new PrintWriter(presenter.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(presenter.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("@@ ")) answers.add(line.substring(3));
                }
            } catch (Exception ignored) {
                // the presenter ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one command to the presenter and gives its answer, letting this run's looper go on meanwhile. */
    private String ask(String command) throws InterruptedException {
        commands.println(command);
        // The first answer waits for the second JVM and its Robolectric to start.
        long timeout = command.equals("open") ? 4 * TIMEOUT_MS : TIMEOUT_MS;
        for (long end = System.nanoTime() + timeout * 1_000_000; System.nanoTime() < end; pump(20)) {
            String answer = answers.poll(5, TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        throw new AssertionError("the presenter did not answer " + command);
    }

    @After
    public void stopPresenter() throws Exception {
        System.clearProperty("nearby.rendezvous");
        if (presenter == null) return;
        commands.println("exit");
        if (!presenter.waitFor(10, TimeUnit.SECONDS)) presenter.destroyForcibly();
    }

    @Test
    public void attendeeFollowsThePresenterThroughASession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File rendezvous = Files.createTempDirectory("rendezvous").toFile();
        System.setProperty("nearby.rendezvous", rendezvous.getPath());
        startPresenter(rendezvous);
        PresentationManager pm = PresentationManager.getInstance();

        assertEquals("open Session", ask("open"));
        assertEquals("page", ask("page 2"));

        // The live list finds the session advertised by the other run.
        Set<RemotePresentation> live = Collections.synchronizedSet(new HashSet<>());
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
        RemotePresentation remote = live.iterator().next();
        assertEquals("Lecture", remote.displayData.getTitle());

        // Register, then receive the manifest and the contents as a watched presentation.
        AtomicReference<Presentation> loaded = new AtomicReference<>();
        AtomicReference<Boolean> paused = new AtomicReference<>();
        AtomicReference<Object> failure = new AtomicReference<>();
        pm.connect(remote, new Attendee("Ann", "ann@example.com", (byte) 0), new PresentationListener2() {
            @Override
            public void onPausedChanged(boolean p) {
                paused.set(p);
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onError2(PresentationException e) {
                failure.set(e);
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onPresentationLoaded(Presentation presentation) {
                loaded.set(presentation);
            }

            @Override
            public void onProgress(long total, long done) {
            }

            @Override
            public void onCompleted() {
            }
        }, null);
        Presentation watched = await("the presentation", loaded);
        assertEquals(PresenceMode.watched, watched.getOrigin());
        assertEquals(2, watched.getSlideCount());
        assertTrue(watched.getResource().getFile().isFile());
        assertEquals(1, pm.loadPresentations(PresenceMode.watched).size());
        assertEquals("registered Ann ann@example.com", ask("registered"));

        // A late joiner asks for the current slide; later page changes arrive by themselves.
        pm.flushSession();
        until("the current slide", () -> pm.getSession().getInfo().page == 2);
        ask("page 1");
        until("the page change", () -> pm.getSession().getInfo().page == 1);

        // A drawing uploaded by the presenter is stored on the attendee's slide.
        String urn = ask("graph").substring("graph ".length());
        SlideSet first = pm.getSession().getPresentation().getSlide(0);
        until("the drawing", () -> first.findById(ResourceUrn.parse(urn).getResourceId()) != null);
        ResourceUrn drawing = first.findById(ResourceUrn.parse(urn).getResourceId());
        assertEquals("M 1 1 L 2 2", new String(Files.readAllBytes(drawing.getFile().toPath())));

        // The quiz opened by the presenter reaches the attendee, whose answer is counted there.
        AtomicReference<Long> opened = new AtomicReference<>();
        pm.addListener((QuizListener) (QuizEvent event) -> {
            if (event.getEventType() == QuizEvent.QUIZ_STARTED) opened.set(event.getQuizId());
        });
        String quizId = ask("quiz").substring("quiz ".length());
        assertEquals(quizId, String.valueOf(await("the quiz", opened)));
        Slide quiz = pm.getSession().getPresentation().getSlide(1).getState();
        assertEquals(Long.parseLong(quizId), quiz.getId());
        Map<Question, QuizOption> answer = new HashMap<>();
        answer.put(quiz.getQuestions()[0], quiz.getQuestions()[0].findOption(1));
        pm.submitQuizAnswers(quiz, answer);
        assertEquals("count 1 1", ask("count"));
        AtomicReference<Long> closed = new AtomicReference<>();
        pm.addListener((QuizListener) (QuizEvent event) -> {
            if (event.getEventType() == QuizEvent.QUIZ_FINISHED) closed.set(event.getQuizId());
        });
        ask("close");
        assertEquals(quiz.getId(), (long) await("the quiz to close", closed));

        // Terminate ends the session on both sides.
        assertEquals("terminated", ask("terminate"));
        assertEquals(Boolean.TRUE, await("the end of the session", paused));
        until("the attendee's session to end", () -> {
            try {
                pm.getSession();
                return false;
            } catch (Exception ended) {
                return true;
            }
        });
        assertNull(failure.get());

        // A presenter that stops leaves the live list.
        assertEquals("open Session", ask("open"));
        live.clear();
        pm.listPresentations(PresentationManager.ListCategory.live, search);
        until("the live list again", () -> !live.isEmpty());
        assertEquals("terminated", ask("terminate"));
        until("the presenter to leave the live list", live::isEmpty);
    }
}
