/*
 * Runs an attendee's ViewerActivity in this JVM against a presenter driven through SecondRun. The
 * presenter is given text commands such as "page 1" or "quiz", and its replies are compared. The
 * test points nearby.rendezvous at a temp directory that it also hands to SecondRun, and it routes
 * binding to one created PresentationService. It then loads the live list to pick the presentation
 * and builds the viewer from an attending intent. Each later step sends a command and polls with
 * SecondRun.until until the viewer's views show the effect, and @After clears the property and
 * stops the presenter.
 */
package com.talmedex.lekcher.app.ui.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The attendee's viewer driven as a user would, with the presenter in a second run of the app
 * (LivePresenter, another JVM) over the Nearby stand-in: join, loading, follow the page, see the
 * presenter's drawing, answer the presenter's quiz and see it end, the end cover.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttendeeViewerTest {

    /**
     * This stays null until the test starts the presenter, and stopPresenter skips stopping it in
     * that case.
     */
    private SecondRun presenter;

    @After
    public void stopPresenter() throws Exception {
        // Clearing the property keeps it from carrying over into later tests in the same JVM.
        System.clearProperty("nearby.rendezvous");
        if (presenter != null) presenter.stop();
    }

    @Test
    public void attendeeFollowsThePresenterSeesTheDrawingAndTheEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File rendezvous = Files.createTempDirectory("rendezvous").toFile();
        System.setProperty("nearby.rendezvous", rendezvous.getPath());
        presenter = new SecondRun(LivePresenter.class, rendezvous);
        // The presenter opens its session and moves to page 1 before anyone joins, so on joining
        // the viewer has to pick up a page other than 0.
        assertEquals("open Session", presenter.ask("open"));
        // The presenter is on page 1 before the attendee joins.
        assertEquals("page", presenter.ask("page 1"));

        // startCommand passes no flags and start id 1. Binding is routed to this one instance, so
        // the viewer and the test share its state.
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
        SecondRun.until("the live list", () -> !live.isEmpty());
        RemotePresentation remote = live.iterator().next();
        // The viewer reads the current presentation from the application, so it is set here before
        // the activity is built.
        TApplication.getInstance().currentPresentation = remote;
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, ActivityLauncher.createAttendingIntent(app,
                remote.presentationId, new Attendee("Ann", "ann@example.com", (byte) 0),
                PresentationService.watchAction)).setup().get();

        Set<String> overlayTexts = new HashSet<>();
        // Overlay texts are collected while waiting, because the connecting message can disappear
        // before the slides are shown.
        SecondRun.until("the slides", () -> {
            TextView message = activity.findViewById(R.id.message_text);
            if (message != null && message.isShown()) overlayTexts.add(message.getText().toString());
            return service.getAttendee().getState() == PresentationService.PresentationState.PRESENTATION_STARTED
                    && activity.findViewById(R.id.presentation_cover).getVisibility() == View.GONE;
        });
        assertTrue(overlayTexts.toString(), overlayTexts.contains("Connecting to the presenter…"));
        SlideViewPager pager = activity.findViewById(R.id.view_pager);
        // Joining must move the pager to the presenter's page 1. The page 0 command after that
        // checks that the viewer follows live.
        SecondRun.until("the presenter's page, asked for on joining", () -> pager.getCurrentItem() == 1);
        assertEquals("page", presenter.ask("page 0"));
        SecondRun.until("the presenter's page", () -> pager.getCurrentItem() == 0);

        // The presenter draws a red stroke across the middle of slide 1.
        presenter.ask("graph {\"color\":-65536,\"points\":[0.1,0.5,0.9,0.5]}");
        // The drawing board is found in the pager by its tag.
        DrawCanvas board = pager.findViewWithTag("drawingBoard_1");
        SecondRun.until("the drawing", () -> {
            // A fresh bitmap is drawn on every poll. The stroke runs from 0.1 to 0.9 across at
            // height 0.5, so it passes through the centre pixel that is checked.
            Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
            board.draw(new Canvas(bitmap));
            return bitmap.getPixel(board.getWidth() / 2, board.getHeight() / 2) == Color.RED;
        });

        // The presenter opens slide 2's quiz; the attendee taps "Paris" and submits; the presenter counts it.
        presenter.ask("quiz");
        SecondRun.until("the quiz player", () -> {
            View player = activity.findViewById(R.id.quiz_viewer_continue_button);
            return pager.getCurrentItem() == 2 && player != null && player.isShown();
        });
        RecyclerView options = activity.findViewById(R.id.answers_recycler_view);
        // Adapter position 1 is the second answer option, and its radio is tapped before
        // continuing.
        options.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.option_radio).performClick();
        activity.findViewById(R.id.quiz_viewer_continue_button).performClick();
        TextView cover = activity.findViewById(R.id.quiz_cover_message);
        assertEquals("Thanks for answering!", cover.getText().toString());
        // The presenter reports its count, which must include the single answer just sent.
        assertEquals("count 1 1", presenter.ask("count"));
        // The presenter closes the answered quiz, opens it again and closes it unanswered: the player ends.
        presenter.ask("close");
        presenter.ask("quiz");
        presenter.ask("close");
        // Closing a reopened quiz that was never answered ends the player with this message.
        SecondRun.until("the quiz to end", () -> cover.isShown()
                && "The quiz has ended, it can no longer be answered".contentEquals(cover.getText()));

        // Terminating the session must bring the end cover back over the viewer.
        presenter.ask("terminate");
        SecondRun.until("the end cover", () -> activity.findViewById(R.id.presentation_cover).getVisibility() == View.VISIBLE
                && "The presentation has ended.".contentEquals(
                ((TextView) activity.findViewById(R.id.presentation_cover_message)).getText()));
    }
}
