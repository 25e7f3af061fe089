/*
 * Runs in its own JVM as one attendee of a live session. A daemon thread copies each stdin line
 * into a shared slot, and the test loop takes each command, lists the live presentations and
 * connects to one of them as the named attendee. It then prints "@@ joined" and the simple class
 * name of the session result. "exit", or the end of stdin, ends the loop, and main turns the JUnit
 * result into the process exit code.
 */
package com.talmedex.lekcher.app.ui.render;

import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.ConnectionListener;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.RemotePresentation;
import com.talmedex.lekcher.api.nearby.SessionResult;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The attendee of PresenterViewerTest, in a second JVM: on "join NAME" it finds the live session
 * and registers as NAME through the app's PresentationManager, then answers "@@ joined".
 */
@RunWith(RobolectricTestRunner.class)
public class LiveAttendee {

    /**
     * The single test runs through JUnitCore so the Robolectric runner sets up Android in this
     * process: exit code 0 on success, 1 otherwise.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(LiveAttendee.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serve() throws Exception {
        // Holds the latest unread line; a second line that arrives before the loop takes the first
        // one replaces it.
        AtomicReference<String> command = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) command.set(line);
            } catch (Exception ignored) {
                // the test went away
            }
            // Set after the stream closes or fails, so the loop also ends when the parent test
            // goes away.
            command.set("exit");
        });
        // Daemon, so a reader blocked on stdin does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        PresentationManager pm = PresentationManager.getInstance();
        while (true) {
            // Pumps this JVM's main looper while it waits, so posted callbacks still run; it fails
            // after 60 s.
            SecondRun.until("a command", () -> command.get() != null);
            // getAndSet clears the slot so each command is handled once. Any first word but "exit"
            // is a join, e.g. "join Ann" gives the name "Ann".
            String[] words = command.getAndSet(null).split(" ");
            if (words[0].equals("exit")) return;
            Set<RemotePresentation> live = new HashSet<>();
            pm.listPresentations(PresentationManager.ListCategory.live,
                    new PresentationManager.EmptyListListener<RemotePresentation>() {
                        @Override
                        public void onLoaded(List<RemotePresentation> data) {
                            live.addAll(data);
                        }
                    });
            SecondRun.until("the live list", () -> !live.isEmpty());
            SessionResult ready = new SessionResult();
            // Picks whichever entry the HashSet yields first. The same SessionResult is the result
            // holder and is also set by onError, so the wait below ends on success or on error.
            pm.connect(live.iterator().next(), new Attendee(words[1], words[1].toLowerCase() + "@example.com", (byte) 0),
                    new ConnectionListener() {
                        public void onStarted() {}
                        public void onPausedChanged(boolean paused) {}
                        public void onError(PresentationException error) { ready.set(error); }
                        public void onCancelled() {}
                        public void onDisconnected() {}
                        public void onPresentationLoaded(Presentation presentation) {}
                        public void onProgress(long total, long done) {}
                        public void onCompleted() {}
                    }, ready);
            SecondRun.until("the session", () -> ready.get() != null);
            // The parent strips "@@ " and compares the rest; the flush makes the line reach its
            // reader at once.
            System.out.println("@@ joined " + ready.get().getClass().getSimpleName());
            System.out.flush();
        }
    }
}
