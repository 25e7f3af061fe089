/*
 * Drives the presenter's ViewerActivity under Robolectric against one real PresentationService.
 * setUp creates and starts the service, hands its binder to bindService, imports the bundled demo
 * PDF into presentation and signs in. Helpers open the activity with a presenting intent, fill the
 * setup form, click and fake drags, while waitFor advances the main looper until a condition
 * holds. Tests then assert on service state, the foreground notification, reloaded presentation
 * data and visible views. One test starts LiveAttendee in a second JVM through SecondRun, sharing
 * a rendezvous folder through a system property.
 */
package com.talmedex.lekcher.app.ui.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.AuthenticationManager;
import com.talmedex.lekcher.api.nearby.PdfPresentationLoader;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationCallback;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.ResourceMetadata;
import com.talmedex.lekcher.api.nearby.ResourceUrn;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.ActivityLauncher;
import com.talmedex.lekcher.app.ui.PdfSource;
import com.talmedex.lekcher.app.ui.render.draw.DrawCanvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The presenter's viewer driven as a user would: set up, start presenting, swipe and zoom, draw,
 * read aloud, stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PresenterViewerTest.ShadowInstalledSpeech.class)
public class PresenterViewerTest {

    /** The device's speech engine, with the device language installed. */
    @Implements(TextToSpeech.class)
    public static class ShadowInstalledSpeech extends ShadowTextToSpeech {
        /**
         * Reporting the default locale as available makes the device language count as installed
         * for the speech test.
         */
        @Implementation
        protected java.util.Set<java.util.Locale> getAvailableLanguages() {
            return java.util.Collections.singleton(java.util.Locale.getDefault());
        }
    }

    private Application app;
    /**
     * The one service created in setUp; tests read its presenter state, mode and foreground
     * notification directly.
     */
    private PresentationService service;
    /**
     * The presentation the activity is opened for; a test may replace it before calling
     * setUpAndStart.
     */
    private Presentation presentation;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServiceController<PresentationService> controller = Robolectric.buildService(PresentationService.class);
        // startCommand(0, 1) sends a start with flags 0 and start id 1, so the service is a
        // started service whose foreground notification tests can read.
        service = controller.create().startCommand(0, 1).get();
        // Without this, the activity's bindService would not receive this service's binder under
        // Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PresentationService.class), service.onBind(null));
        // The demo import needs the service to exist already, so it comes after the binding.
        presentation = importDemo();
        AuthenticationManager.getCurrent().signIn();
    }

    /**
     * At most 500 rounds: each one moves the looper clock 50 ms and sleeps 10 ms of real time so
     * background threads can progress, up to 25 s of looper time. A last idle runs whatever the
     * final check posted, then the condition must hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    Presentation importDemo() throws Exception {
        AtomicReference<Presentation> result = new AtomicReference<>();
        ResourceMetadata metadata = new ResourceMetadata();
        metadata.name = "Demo";
        // Loading is asynchronous; an error throws AssertionError from inside the callback.
        new PdfPresentationLoader().load(app, new PdfSource(app.getAssets().open("demo_en_us.pdf"), metadata),
                new PdfPresentationLoader.LoadCallback() {
                    @Override
                    public void onError(PresentationException e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onLoaded(Presentation p) {
                        result.set(p);
                    }
                });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    Presentation reload() throws Exception {
        AtomicReference<Presentation> result = new AtomicReference<>();
        // Fetches the presentation again by id, so tests see what setup saved.
        PresentationManager.getInstance().loadOwnPresentation(presentation.getPresentationId(), new PresentationCallback() {
            @Override
            public void onLoaded(Presentation p) {
                result.set(p);
            }

            @Override
            public void onError(PresentationException error) {
                throw new AssertionError(error);
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    ViewerActivity open(String action) throws Exception {
        // The action decides what the viewer shows; the tests pass newAction to get the setup
        // form.
        Intent intent = ActivityLauncher.createPresentingIntent(app, presentation.getPresentationId(),
                presentation.getName(), action);
        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        ViewerActivity activity = controller.get();
        // Depending on the intent, either the setup form or the slide pager appears, and either
        // one counts as opened.
        waitFor(() -> activity.findViewById(R.id.presentation_setup_title) != null
                || activity.findViewById(R.id.view_pager) != null);
        return activity;
    }

    static void click(ViewerActivity activity, int id) throws InterruptedException {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // performClick returns true only if a click listener ran, so this also checks that the
        // view is wired; the idle then runs what the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the setup form and starts; returns the activity showing the start cover. */
    ViewerActivity setUpAndStart(String title) throws Exception {
        ViewerActivity activity = open(PresentationService.newAction);
        // open may return as soon as the pager appears, so the form is awaited on its own.
        waitFor(() -> activity.findViewById(R.id.presentation_setup_title) != null);
        ((TextView) activity.findViewById(R.id.presentation_setup_title)).setText(title);
        ((TextView) activity.findViewById(R.id.presentation_setup_place)).setText("Room 4");
        click(activity, R.id.confirm_setup_button);
        // Start is complete only when the presenter reports PRESENTATION_READY and the start cover
        // shows; only then can the cover button be clicked.
        waitFor(() -> service.getPresenter().getState() == PresentationService.PresentationState.PRESENTATION_READY
                && activity.findViewById(R.id.presentation_cover).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Opens the setup's icon chooser and returns its view. */
    static View openIconChooser(ViewerActivity activity) {
        androidx.fragment.app.Fragment setup = activity.getSupportFragmentManager().findFragmentByTag("setupFragment");
        // The chooser opens from the setup fragment's menu_show_thumbs_button, and after the idle
        // it is found by tag among the setup's child fragments.
        assertTrue(setup.getView().findViewById(R.id.menu_show_thumbs_button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        IconChooserDialog chooser = (IconChooserDialog) setup.getChildFragmentManager().findFragmentByTag("icon_chooser");
        assertNotNull(chooser);
        return chooser.getView();
    }

    /** Picks the icon at this position of the chooser's list. */
    static void pickIcon(View dialogView, int position) {
        RecyclerView icons = dialogView.findViewById(R.id.icons_list);
        // The list is not on screen, so it is measured and laid out in a 1000x1000 box to create
        // its view holders; without this the lookup below returns null.
        icons.measure(0, 0);
        icons.layout(0, 0, 1000, 1000);
        // The click goes to the row's child with id R.id.id, not to the row itself.
        icons.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.id).performClick();
    }

    @Test
    public void setupSavesNameColourIconAndOptions() throws Exception {
        ViewerActivity activity = open(PresentationService.newAction);
        waitFor(() -> activity.findViewById(R.id.presentation_setup_title) != null);
        // The form starts out with the imported presentation's name.
        assertEquals("Demo", ((TextView) activity.findViewById(R.id.presentation_setup_title)).getText().toString());

        View dialogView = openIconChooser(activity);
        // Swatches are found by tag; picking "green" is expected to be saved as 0xFF00FF00.
        dialogView.findViewWithTag("green").performClick();
        pickIcon(dialogView, 3);
        dialogView.findViewById(R.id.confirm_setup_button).performClick();
        // Saving is asynchronous, so the stored copy is reloaded until badge 3 (the picked
        // position) and green appear; an exception from reload counts as not yet.
        waitFor(() -> {
            try {
                Presentation saved = reload();
                return saved.getBadge() == 3 && saved.getColor() == 0xFF00FF00;
            } catch (Exception e) {
                return false;
            }
        });

        // The same setup form is then edited and confirmed again, this time starting the
        // presentation.
        View form = activity.getSupportFragmentManager().findFragmentByTag("setupFragment").getView();
        ((Switch) form.findViewById(R.id.clear_slides_drawings_switch)).setChecked(false);
        ((Switch) form.findViewById(R.id.register_users_switch)).setChecked(true);
        ((TextView) form.findViewById(R.id.presentation_setup_title)).setText("Biology");
        assertTrue(form.findViewById(R.id.confirm_setup_button).performClick());
        waitFor(() -> service.getPresentation() != null);
        assertEquals("Biology", service.getPresentation().getPresentation().getName());
        // Both switch choices must be kept as the last selection: register on, clean previous off.
        assertTrue(AppPreferences.isLastSelectionRegisterSwitch(false));
        assertTrue(!AppPreferences.isLastSelectionCleanPreviousSwitch(true));
    }

    @Test
    public void startPresentingShowsTheOngoingNotificationAndTheStartCover() throws Exception {
        ViewerActivity activity = setUpAndStart("Physics");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification must be ongoing, and its text must carry the title typed into the form.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Physics", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Click below to start",
                ((TextView) activity.findViewById(R.id.presentation_cover_message)).getText().toString());

        click(activity, R.id.presentation_cover_button);
        // The test waits for mode 3 before checking that the cover has gone.
        waitFor(() -> service.getPresentation().getMode() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.presentation_cover).getVisibility());
    }

    static void drag(View view, float x1, float y1, float x2, float y2) {
        // DOWN at the start, ten MOVE events 10 ms apart at even steps, then UP 110 ms after DOWN.
        // For example, a drag from x=900 to x=100 moves 80 px per step.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void swipeAndZoomSlides() throws Exception {
        ViewerActivity activity = setUpAndStart("Chemistry");
        click(activity, R.id.presentation_cover_button);
        SlideViewPager pager = activity.findViewById(R.id.view_pager);
        TextView counter = activity.findViewById(R.id.slide_counter);
        int total = presentation.getSlides().length;
        assertEquals("1 / " + total, counter.getText().toString());

        // A swipe from 90% to 10% of the pager width at y=300 should move forward one slide.
        drag(pager, pager.getWidth() * 0.9f, 300, pager.getWidth() * 0.1f, 300);
        waitFor(() -> pager.getCurrentItem() > 0 && counter.getText().toString().equals("2 / " + total));

        // Pages are tagged by one-based slide number, so the second slide is "slide_num_2".
        View page = pager.findViewWithTag("slide_num_2");
        assertNotNull(page);
        com.talmedex.lekcher.app.ui.widgets.ExtendedZoomLayout zoom = (com.talmedex.lekcher.app.ui.widgets.ExtendedZoomLayout) page;
        // Zooming without animation applies the scale at once; the scale is checked on
        // main_content under the zoom layout's parent.
        zoom.getEngine().zoomTo(2f, false);
        View content = ((View) zoom.getParent()).findViewById(R.id.main_content);
        assertEquals(2f, content.getScaleX(), 0.01f);
    }

    @Test
    public void theAttendeeListFillsAsASecondRunRegisters() throws Exception {
        // A fresh folder for each run. This JVM sees it through the property, and SecondRun passes
        // the same path on the child's command line.
        File rendezvous = java.nio.file.Files.createTempDirectory("rendezvous").toFile();
        System.setProperty("nearby.rendezvous", rendezvous.getPath());
        SecondRun attendee = null;
        try {
            ViewerActivity activity = setUpAndStart("Music");
            click(activity, R.id.presentation_cover_button);
            // The child starts only after the cover is clicked, so the presentation is already
            // live when the child lists it.
            attendee = new SecondRun(LiveAttendee.class, rendezvous);
            // The child replies "joined" plus the class name of its session result, which must be
            // Session.
            assertEquals("joined Session", attendee.ask("join Ann"));

            click(activity, R.id.menu_show_info_button);
            RecyclerView list = activity.findViewById(R.id.attendees_recycler_view);
            // The row appears only after the registration reaches this run.
            waitFor(() -> list.getAdapter().getItemCount() == 1);
            // Laid out by hand so that row 0 has a view holder to read.
            list.measure(0, 0);
            list.layout(0, 0, 600, 600);
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Ann", ((TextView) row.findViewById(R.id.attendee_name_text)).getText().toString());
            // Once an attendee is listed, the popover message is hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.attendee_list_popover_message).getVisibility());
        } finally {
            // Runs even if an assertion fails, so no later test sees the property and no child JVM
            // is left running.
            System.clearProperty("nearby.rendezvous");
            if (attendee != null) attendee.stop();
        }
    }

    @Test
    public void drawingOnASlideIsStoredAsAGraphOfThatSlide() throws Exception {
        ViewerActivity activity = setUpAndStart("Maths");
        click(activity, R.id.presentation_cover_button);
        click(activity, R.id.menu_drawing_mode_button);
        View selector = activity.findViewById(R.id.color_selector);
        waitFor(() -> selector.getVisibility() == View.VISIBLE);
        // The colour selector is drawn over the widened options bar, not dimmed under it.
        ViewGroup frame = (ViewGroup) selector.getParent();
        // A higher child index draws later, so it appears on top.
        assertTrue(frame.indexOfChild(selector) > frame.indexOfChild(activity.findViewById(R.id.floating_right_options_bar)));
        // Drawing boards are tagged one-based, but the graph is stored on slide index 0.
        DrawCanvas canvas = activity.findViewById(R.id.view_pager).findViewWithTag("drawingBoard_1");
        // Drags from (10,10) to the canvas centre.
        drag(canvas, 10, 10, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        SlideSet slide = service.getPresentation().getPresentation().getSlide(0);
        ResourceUrn graph = null;
        // If the slide has more than one Graph item, the last one is kept.
        for (ResourceUrn r : slide.getItems())
            if (r.getType() == ResourceUrn.ResourceType.Graph) graph = r;
        assertNotNull(graph);
        assertTrue(graph.getFile().length() > 0);
        // The bar's close button, beside the selector, ends drawing.
        click(activity, R.id.close_button);
        waitFor(() -> selector.getVisibility() != View.VISIBLE);
    }

    @Test
    public void readingASlideAloudReportsToTheIndicatorAndStops() throws Exception {
        ViewerActivity activity = setUpAndStart("History");
        click(activity, R.id.presentation_cover_button);
        click(activity, R.id.menu_show_options_button);
        click(activity, R.id.speak_now_button);
        // The device's speech engine, with the device language installed, finishes starting up.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        // The init listener is called by hand with SUCCESS to complete the engine start.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        View indicator = activity.findViewById(R.id.text_to_speech_indicator);
        TextView state = indicator.findViewById(R.id.text);
        // getText returns a CharSequence, so contentEquals compares its content.
        waitFor(() -> "Speaking".contentEquals(state.getText()));
        assertTrue(shadowOf(tts).getLastSpokenText().contains("Welcome! This is a small demo."));
        // The indicator hides once the speech ends.
        waitFor(() -> indicator.getVisibility() == View.GONE);

        // Asked again and stopped at once: nothing more is spoken.
        click(activity, R.id.menu_show_options_button);
        activity.findViewById(R.id.speak_now_button).performClick();
        activity.findViewById(R.id.stop_speech_button).performClick();
        // Real time for any background speech to begin before the count is checked.
        Thread.sleep(500);
        waitFor(() -> indicator.getVisibility() == View.GONE);
        // Only the first utterance was spoken; the stopped request added none.
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void terminateFromTheNotificationEndsThePresentation() throws Exception {
        ViewerActivity presenting = setUpAndStart("Art");
        click(presenting, R.id.presentation_cover_button);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The first notification action carries the terminate intent, which is reused to open a
        // second viewer.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(PresentationService.terminateAction, stop.getAction());

        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, stop).setup().get();
        // That viewer asks for confirmation, and the positive button confirms it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(PresentationService.Mode.NONE, service.getMode());
        assertEquals(PresentationService.PresentationState.PRESENTATION_FINISHED, service.getPresenter().getState());
        // Terminating also leaves the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void drawingOnALaterSlideHoldsThatSlideStillAndTheSelectorsCloseEndsIt() throws Exception {
        // A seven-page PDF gives the test a slide beyond the first.
        File pdf = com.talmedex.lekcher.api.nearby.PdfImports.writePdf(app, "seven.pdf", document -> {
            for (int i = 0; i < 7; i++) document.addPage(new com.tom_roush.pdfbox.pdmodel.PDPage());
        });
        // The import fills the reference when it completes.
        AtomicReference<Object> seven = com.talmedex.lekcher.api.nearby.PdfImports.startImport(app,
                new java.io.FileInputStream(pdf), "Seven");
        waitFor(() -> seven.get() != null);
        // Replaced before setUpAndStart, so the viewer opens this presentation.
        presentation = (Presentation) seven.get();
        ViewerActivity activity = setUpAndStart("Geography");
        click(activity, R.id.presentation_cover_button);
        SlideViewPager pager = activity.findViewById(R.id.view_pager);
        // Item 5 is the sixth slide, tagged "slide_num_6"; false skips the smooth scroll, and the
        // idle then builds the page.
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        View zoom = pager.findViewWithTag("slide_num_6");
        click(activity, R.id.menu_drawing_mode_button);
        ViewGroup selector = activity.findViewById(R.id.color_selector);
        waitFor(() -> selector.getVisibility() == View.VISIBLE);
        // The shown slide neither zooms nor pans while it is drawn on.
        assertTrue(!zoom.isEnabled());
        View close = null;
        // The close control is the selector's Button child, the last one if there are several.
        for (int i = 0; i < selector.getChildCount(); i++)
            if (selector.getChildAt(i) instanceof android.widget.Button) close = selector.getChildAt(i);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(close.performClick());
        waitFor(() -> selector.getVisibility() != View.VISIBLE);
        // Closing enables zoom and pan again.
        assertTrue(zoom.isEnabled());
    }

    @Test
    public void viewsKeepWhatTheyAreGivenBeforeTheyAreShown() throws Exception {
        // A plain activity hosts views built directly, outside any layout.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // A ball-style colour selector still has its delete button.
        ViewGroup balls = new ColorSelectorView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.selectorStyle, "10").build());
        boolean delete = false;
        for (int i = 0; i < balls.getChildCount(); i++)
            delete |= balls.getChildAt(i) instanceof android.widget.ImageButton;
        assertTrue(delete);
        // A progress button shows the icon its layout names.
        ViewGroup button = new com.talmedex.lekcher.app.ui.widgets.ProgressButton(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progressButtonIcon, "@drawable/delete").build());
        // The icon is the button's first child.
        assertNotNull(((android.widget.ImageView) button.getChildAt(0)).getDrawable());
        // Attendees given to a list not yet on screen show once it is.
        AttendeeRecyclerView list = new AttendeeRecyclerView(host, null);
        // The attendees are set before the list is attached, and are counted after it is shown.
        list.setAttendees(java.util.Collections.singletonList(
                new com.talmedex.lekcher.api.nearby.Attendee("Ann", "ann@example.com", (byte) 0)));
        host.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void choosingOnlyAnIconKeepsThePresentationsColour() throws Exception {
        // Remembered so that it can be compared after only an icon is chosen.
        int colour = presentation.getColor();
        ViewerActivity activity = open(PresentationService.newAction);
        waitFor(() -> activity.findViewById(R.id.presentation_setup_title) != null);
        View dialogView = openIconChooser(activity);
        pickIcon(dialogView, 2);
        dialogView.findViewById(R.id.confirm_setup_button).performClick();
        waitFor(() -> {
            try {
                // Reloaded until badge 2, the picked position, is stored.
                return reload().getBadge() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        // No swatch was touched, so the stored colour must be unchanged.
        assertEquals(colour, reload().getColor());
        // The chooser's color value, which no drawing swatch has, leaves the drawing color as it is.
        assertNotEquals(android.graphics.Color.WHITE,
                ((ColorSelectorView) activity.findViewById(R.id.color_selector)).getCurrentColor());
    }
}
