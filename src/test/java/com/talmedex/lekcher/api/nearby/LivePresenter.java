/*
 * Runs in its own JVM as the presenter side of the live session: main runs the single serve test
 * through JUnitCore and turns its result into the exit code. serve moves stdin lines into a queue
 * on a daemon thread, while the test thread alternates between pumping the main looper and polling
 * that queue, so Nearby and session callbacks keep running during waits. Each command acts on the
 * PresentationManager singleton, and the presentation and quiz slide carry over between commands,
 * so "open" has to come first and "quiz" before "count" and "close". Every reply is one stdout
 * line that starts with "@@ ".
 */
package com.talmedex.lekcher.api.nearby;

import android.os.Handler;
import android.os.Looper;

import com.talmedex.lekcher.api.database.UserData;
import com.talmedex.lekcher.api.protocol.events.PresentationEvent;
import com.talmedex.lekcher.api.protocol.events.PresentationListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The presenter of LiveSessionTest, in a second JVM (the app's singletons hold one session per
 * run): reads commands on stdin, does them through the app's PresentationManager, answers "@@ ..."
 * lines on stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePresenter {

    public static void main(String[] args) {
        // Exit code 0 only when the test passed, so the parent run can tell a clean end from a
        // failure.
        System.exit(JUnitCore.runClasses(LivePresenter.class).wasSuccessful() ? 0 : 1);
    }

    private static void answer(String line) {
        System.out.println("@@ " + line);
        // Flushes at once because stdout to a pipe is buffered, and the parent waits on each reply
        // line.
        System.out.flush();
    }

    @Test
    public void serve() throws Exception {
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        // Reading blocks, so it runs on its own thread and the command loop stays free to pump the
        // looper.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (Exception ignored) {
                // the test went away
            }
            // End of input or a read error becomes an exit command, so serve returns instead of
            // polling forever.
            commands.add("exit");
        });
        // A daemon thread, so a read that is still blocked does not keep the JVM alive after serve
        // returns.
        reader.setDaemon(true);
        reader.start();

        PresentationManager pm = PresentationManager.getInstance();
        AtomicReference<Object> registered = new AtomicReference<>();
        pm.addListener((PresentationListener) event -> {
            // Keeps the type 104 event, which the "registered" command waits for; the listener
            // exists from the start, so an early event is not missed.
            if (event.getEventType() == 104) registered.set(event);
        });
        Presentation presentation = null;
        Slide quiz = null;
        while (true) {
            String command = null;
            while (command == null) {
                // Each round pumps the looper for 20 ms and then waits 5 ms for a command, so
                // callbacks keep running while stdin is quiet.
                LiveSessionTest.pump(20);
                command = commands.poll(5, TimeUnit.MILLISECONDS);
            }
            String[] words = command.split(" ");
            switch (words[0]) {
                case "open": {
                    presentation = LiveSessionTest.importLecture(RuntimeEnvironment.getApplication());
                    SessionResult ready = new SessionResult();
                    UserData user = new UserData();
                    user.name = "Pat";
                    user.email = "pat@example.com";
                    user.uid = "pat";
                    pm.openPresentationAsync(presentation.getPresentationId(), "Lecture", new UserInfo(user),
                            ready, false, true, false, null);
                    // Blocks, while pumping, until the open result is set or the shared timeout
                    // runs out.
                    LiveSessionTest.await("advertising", ready);
                    pm.startPresentation();
                    // Replies with the simple class name of the result; the attendee test expects
                    // "open Session".
                    answer("open " + ready.get().getClass().getSimpleName());
                    break;
                }
                case "registered": {
                    LiveSessionTest.await("registration", registered);
                    AtomicReference<String> names = new AtomicReference<>();
                    // The attendee list is delivered through a main-looper Handler, so the await
                    // below must pump for the callback to run.
                    pm.getSession().fetchAttendees(list -> {
                        StringBuilder b = new StringBuilder();
                        for (Attendee a : list) b.append(a.name).append(' ').append(a.email);
                        names.set(b.toString());
                    }, new Handler(Looper.getMainLooper()));
                    answer("registered " + LiveSessionTest.await("attendees", names));
                    break;
                }
                case "page":
                    pm.getSession().setPage(Integer.parseInt(words[1]));
                    // Sets the page and then notifies, which is how the attendee sees page changes
                    // without asking.
                    pm.notifyPresentationStarted();
                    answer("page");
                    break;
                case "graph":
                    // Without an argument, uploads fixed path data to the first slide and replies
                    // with the resource URN string the attendee uses to find the drawing.
                    answer("graph " + pm.uploadGraph(pm.getSession().getPresentation().getSlide(0),
                            (words.length > 1 ? words[1] : "M 1 1 L 2 2").getBytes()).asString());
                    break;
                case "quiz":
                    // Slide index 1 is the second page, where importLecture put the quiz; it is
                    // kept in quiz for the "count" and "close" commands.
                    quiz = pm.getSession().getPresentation().getSlide(1).getState();
                    pm.setQuizStatus(quiz, null, false);
                    answer("quiz " + quiz.getId());
                    break;
                case "count": {
                    QuizRunner runner = pm.getQuizResult(quiz);
                    // Pumps at most 500 times at 20 ms, about 10 s, until at least one answer is
                    // counted.
                    for (int i = 0; i < 500 && runner.getStats().total == 0; i++) LiveSessionTest.pump(20);
                    answer("count " + runner.getStats().total + " " + runner.getStats().correct);
                    break;
                }
                case "close":
                    pm.closeQuiz(quiz);
                    answer("closed");
                    break;
                case "terminate":
                    pm.terminate();
                    // Lets terminate's posted work run for half a second before the session is
                    // checked.
                    LiveSessionTest.pump(500);
                    // getSession throws once no session is left, so the plain "terminated" reply
                    // means the session ended, and a session id in the reply means it is still
                    // there.
                    try {
                        answer("terminated but " + pm.getSession().getSessionId());
                    } catch (Exception noSession) {
                        answer("terminated");
                    }
                    break;
                case "exit":
                    return;
                default:
                    answer("unknown " + command);
            }
        }
    }
}
