package com.talmedex.lekcher.app.ui.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.TApplication;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.LivePresenter;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.RemotePresentation;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.ActivityLauncher;
import com.talmedex.lekcher.app.ui.render.draw.DrawCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The attendee's viewer driven as a user would, with the presenter in a second run of the app
 * (LivePresenter, another JVM) over the Nearby stand-in: join, loading, follow the page, see the
 * presenter's drawing, the end cover.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttendeeViewerTest {

    private Process presenter;
    private PrintWriter commands;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    private static void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void until(String what, BooleanSupplier condition) {
        for (long end = System.nanoTime() + 60_000_000_000L; !condition.getAsBoolean(); pump()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
        }
    }

    private String ask(String command) throws InterruptedException {
        commands.println(command);
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; pump()) {
            String answer = answers.poll(5, TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        throw new AssertionError("the presenter did not answer " + command);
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
        presenter = new ProcessBuilder(command).redirectError(new File(rendezvous, "presenter.log")).start();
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

    @After
    public void stopPresenter() throws Exception {
        System.clearProperty("nearby.rendezvous");
        if (presenter == null) return;
        commands.println("exit");
        if (!presenter.waitFor(10, TimeUnit.SECONDS)) presenter.destroyForcibly();
    }

    @Test
    public void attendeeFollowsThePresenterSeesTheDrawingAndTheEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File rendezvous = Files.createTempDirectory("rendezvous").toFile();
        System.setProperty("nearby.rendezvous", rendezvous.getPath());
        startPresenter(rendezvous);
        assertEquals("open Session", ask("open"));

        PresentationService service = Robolectric.buildService(PresentationService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PresentationService.class), service.onBind(null));

        // What the live tab does for the session it found and the attendee who registered.
        Set<RemotePresentation> live = new HashSet<>();
        PresentationManager.getInstance().listPresentations(PresentationManager.ListCategory.live,
                new PresentationManager.EmptyListListener<RemotePresentation>() {
                    @Override
                    public void onLoaded(List<RemotePresentation> data) {
                        live.addAll(data);
                    }
                });
        until("the live list", () -> !live.isEmpty());
        RemotePresentation remote = live.iterator().next();
        TApplication.getInstance().currentPresentation = remote;
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, ActivityLauncher.createAttendingIntent(app,
                remote.presentationId, new Attendee("Ann", "ann@example.com", (byte) 0),
                PresentationService.watchAction)).setup().get();

        Set<String> overlayTexts = new HashSet<>();
        until("the slides", () -> {
            TextView message = activity.findViewById(R.id.message_text);
            if (message != null && message.isShown()) overlayTexts.add(message.getText().toString());
            return service.getAttendee().getState() == PresentationService.PresentationState.PRESENTATION_STARTED
                    && activity.findViewById(R.id.presentation_cover).getVisibility() == View.GONE;
        });
        assertTrue(overlayTexts.toString(), overlayTexts.contains("Connecting to the presenter…"));
        SlideViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());

        // The presenter draws a red stroke across the middle of slide 1.
        ask("graph {\"color\":-65536,\"points\":[0.1,0.5,0.9,0.5]}");
        DrawCanvas board = pager.findViewWithTag("drawingBoard_1");
        until("the drawing", () -> {
            Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
            board.draw(new Canvas(bitmap));
            return bitmap.getPixel(board.getWidth() / 2, board.getHeight() / 2) == Color.RED;
        });

        assertEquals("page", ask("page 1"));
        until("the presenter's page", () -> pager.getCurrentItem() == 1);

        ask("terminate");
        until("the end cover", () -> activity.findViewById(R.id.presentation_cover).getVisibility() == View.VISIBLE
                && "The presentation has ended.".contentEquals(
                ((TextView) activity.findViewById(R.id.presentation_cover_message)).getText()));
    }
}
