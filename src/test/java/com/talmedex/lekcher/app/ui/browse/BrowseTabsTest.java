/*
 * Drives ListActivity's three tabs under Robolectric while real background threads do their
 * loading and importing. @Before marks onboarding as done and signs in. open() stores which tab to
 * show, sets up the activity and settles it. Each step then waits through waitFor(), which
 * alternates 50 ms real sleeps with 50 ms of main-looper time until a condition holds or the round
 * limit runs out. Helpers find rows, badges and texts by walking the views. importFile() answers
 * the document picker that the create menu opens, and importShowsProgress() watches the local
 * list's root for a progress overlay that is added and later removed. The live test advertises a
 * session from a ConnectionsClient in the same process and then joins it from the list.
 */
package com.talmedex.lekcher.app.ui.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.widget.EditText;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.AuthenticationManager;
import com.talmedex.lekcher.api.nearby.Session;
import com.talmedex.lekcher.app.ui.dialogs.AttendeeRegistrationDialog;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.ui.browse.DetailsActivity;
import com.talmedex.lekcher.app.ui.render.ViewerActivity;
import com.talmedex.lekcher.app.ui.widgets.PresentationGeneratorProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The three tabs of ListActivity, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTabsTest {
    /**
     * Set by open(). Tests use it to drive later lifecycle steps, such as destroy and restart, on
     * that same activity.
     */
    private ActivityController<ListActivity> controller;
    private ListActivity activity;

    @Before
    public void firstRunDone() {
        // This lets the list screen open directly, signed in, without first starting the
        // onboarding screen.
        AppPreferences.setOnboardingShown(true);
        AuthenticationManager.getCurrent().signIn();
    }

    /** Opens the list screen on the given tab and waits until its fragment shows. */
    private void open(String tab) {
        // The stored last-open search type decides which tab ListActivity shows when it starts;
        // the tests pass "local" or "live".
        AppPreferences.setLastOpenSearchType(tab);
        controller = Robolectric.buildActivity(ListActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets the menu's 200 ms delay, background loads and the main looper run. */
    private void settle() {
        // A condition that is never true makes waitFor run all 20 rounds: about one second of real
        // sleep and one second of looper time.
        waitFor(() -> false, 20);
    }

    /** Runs the main looper and gives background work real time, until done or about ten seconds. */
    private void waitFor(BooleanSupplier done, int rounds) {
        // The condition is checked before each round, so one that is already true returns at once.
        // A timeout simply returns, and the caller's asserts then report the failure.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked, so the lambdas and callers need not
                // declare it.
                throw new RuntimeException(e);
            }
            // This advances the simulated clock by 50 ms and runs what is due, including results
            // that background threads posted during the sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void waitForRows(int count) {
        // At most 200 rounds, about ten seconds of real time. list() is null until the tab's
        // fragment has inflated, which is why it is checked first.
        waitFor(() -> list() != null && list().getAdapter().getItemCount() == count, 200);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    private View row(int i) {
        // This throws NullPointerException when the row has no bound view holder, for example
        // before layout.
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * A depth-first search that returns the first TextView whose text starts with the prefix, or
     * null when there is none.
     */
    private TextView findText(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String badge(int containerId) {
        // Each tab item container holds its own badge view, so searching inside the container
        // tells the tabs apart. A badge that is not visible reads as null.
        TextView badge = activity.findViewById(containerId).findViewById(R.id.bottom_menu_notification_text);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /**
     * Writes a file into the cache directory: either a PDF header followed by junk, or a copy of
     * the bundled demo PDF. Both paths replace any earlier file with the same name.
     */
    private File asset(String name, boolean damaged) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        if (damaged) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("%PDF-1.4 this is no document".getBytes());
            }
        } else {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("demo_en_us.pdf")) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return file;
    }

    /** Picks the file in the document picker that the create menu opens; null leaves it empty-handed. */
    private void importFile(File file) {
        // The create menu is opened first so that its choose-file button can be tapped.
        activity.findViewById(R.id.nav_create_button).performClick();
        activity.findViewById(R.id.choose_file_create_button).performClick();
        settle();
        // getNextStartedActivityForResult removes the picker request from the queue, so each
        // import consumes only its own request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        if (file == null) {
            // RESULT_CANCELED with no data is what the activity receives when the user backs out
            // of the picker.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        // This runs the result handling on the main looper. The import itself continues in the
        // background, and callers wait for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup localRoot() {
        // The progress overlay is added as a sibling of the local list content, so the content's
        // parent is where it appears.
        return (ViewGroup) activity.findViewById(R.id.local_list_content_container).getParent();
    }

    private boolean progressShown() {
        for (int i = 0; i < localRoot().getChildCount(); i++) {
            if (localRoot().getChildAt(i) instanceof PresentationGeneratorProgress) {
                return true;
            }
        }
        return false;
    }

    /** Imports the file; true when the progress overlay came up and went away again. */
    private boolean importShowsProgress(File file) {
        // A one-element array lets the anonymous listener set a flag that this method reads
        // afterwards.
        boolean[] shown = new boolean[1];
        localRoot().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // The |= keeps the flag true once it is set, so a later child of another type
                // cannot clear it.
                shown[0] |= child instanceof PresentationGeneratorProgress;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        importFile(file);
        // Waits, for at most 200 rounds, until the overlay has been seen and is gone again. The
        // result is checked again on the next line because waitFor may also end by timing out.
        waitFor(() -> shown[0] && !progressShown(), 200);
        return shown[0] && !progressShown();
    }

    @Test
    public void myPresentationsShowsEmptyState() {
        // Marking the demo as already created keeps the list from adding the demo presentation, so
        // it opens empty.
        AppPreferences.setDemoPresentationCreated(true);
        open("local");
        assertEquals(0, list().getAdapter().getItemCount());
        View empty = activity.findViewById(R.id.recycler_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertNotNull(findText(empty, "You have no presentations"));
    }

    @Test
    public void demoIsCreatedOnceWithBadgeAndHintsShownOnce() {
        // The demo flag is not set here, so the first open of the local tab creates the demo
        // presentation as its only row.
        open("local");
        waitForRows(1);
        // The hints show after the rows, and settle gives the hint overlay time to appear.
        settle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Demo presentation", ((TextView) row(0).findViewById(R.id.name_text_view)).getText().toString());
        // The badge counts the one new presentation.
        assertEquals("1", badge(R.id.my_presentations_item_container));

        View decor = activity.getWindow().getDecorView();
        TextView welcome = findText(decor, "Welcome");
        assertNotNull(welcome);
        // A tap closes the hint; the next one of the sequence follows.
        ViewGroup overlay = (ViewGroup) welcome.getParent().getParent();
        shadowOf(overlay).getOnTouchListener();
        // A down and then an up at (5, 5), both with zero times, make a single tap on the overlay.
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        assertNull(findText(decor, "Welcome"));
        assertNotNull(findText(decor, "New presentation"));

        // Destroying and reopening checks the stored state: the demo is not created a second time
        // and the welcome hint does not come back.
        controller.pause().stop().destroy();
        open("local");
        assertEquals(1, list().getAdapter().getItemCount());
        assertNull(findText(activity.getWindow().getDecorView(), "Welcome"));
    }

    @Test
    public void importAddsPresentationAndDamagedFileShowsError() throws Exception {
        AppPreferences.setDemoPresentationCreated(true);
        open("local");
        // Importing a valid PDF shows the overlay, then opens the details screen for the new
        // presentation.
        assertTrue(importShowsProgress(asset("slides.pdf", false)));
        assertEquals(DetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back from the details screen, the list holds the new presentation.
        controller.pause().stop().restart().resume();
        waitForRows(1);
        assertEquals("slides", ((TextView) row(0).findViewById(R.id.name_text_view)).getText().toString());

        // A cancelled pick still shows and removes the overlay, but adds no row.
        assertTrue(importShowsProgress(null));
        assertEquals(1, list().getAdapter().getItemCount());

        // The damaged file ends in a showing error dialog instead of a new row.
        assertTrue(importShowsProgress(asset("broken.pdf", true)));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNotNull(findText(error.getWindow().getDecorView(), "Could not import"));
    }

    @Test
    public void rowOpensViewerOrDetailsAndLongPressDeletes() {
        // The demo flag is left unset here, so the demo presentation is the single row.
        open("local");
        waitForRows(1);
        // Present opens the viewer and edit opens details. Each started intent is removed as it is
        // read, so the second check sees only the second start.
        row(0).findViewById(R.id.present_button).performClick();
        assertEquals(ViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row(0).findViewById(R.id.edit_button).performClick();
        assertEquals(DetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals("1", badge(R.id.my_presentations_item_container));
        // A long press asks for confirmation, and confirming removes the row and hides the badge.
        row(0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list().getAdapter().getItemCount());
        assertNull(badge(R.id.my_presentations_item_container));
    }

    /** The name a presenter advertises its session under (Session's own encoding). */
    private static String advertisedName(String title) throws Exception {
        // The parameter types must match the declared signature exactly, otherwise
        // getDeclaredMethod throws NoSuchMethodException.
        Method encode = Session.class.getDeclaredMethod("encodeName", int.class, String.class, int.class,
                int.class, String.class, boolean.class, String.class, String.class);
        // setAccessible allows the call even if encodeName is not public. The null receiver passed
        // below means the method has to be static.
        encode.setAccessible(true);
        // The presenter name passed here is the one the live row must show later, and "Physics" is
        // the title it must list.
        return (String) encode.invoke(null, 0, title, 3, Color.BLUE, "S-1", false, "Room B", "Ada");
    }

    @Test
    public void liveFindsSessionAndRegistrationChecksFieldsBeforeJoining() throws Exception {
        // The nearby.rendezvous property is pointed at a new temp directory before any advertising
        // starts, and it stays set after this test.
        System.setProperty("nearby.rendezvous", Files.createTempDirectory("nearby").toString());
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled in the shadow LocationManager before the live tab opens.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Another device nearby presents through the Nearby stand-in.
        ConnectionsClient presenter = new ConnectionsClient(RuntimeEnvironment.getApplication());
        // The service id is the app's package name. The callbacks are empty, so connections
        // reaching the advertising side do nothing here.
        presenter.startAdvertising(advertisedName("Physics"), RuntimeEnvironment.getApplication().getPackageName(),
                new ConnectionLifecycleCallback() {
                    @Override
                    public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
                    }

                    @Override
                    public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
                    }

                    @Override
                    public void onDisconnected(String endpointId) {
                    }
                }, new AdvertisingOptions.Builder().build());
        // The finally block stops advertising even when an assert fails.
        try {
            open("live");
            activity.findViewById(R.id.live_search_animated_button).performClick();
            waitForRows(1);
            assertEquals("Physics", ((TextView) row(0).findViewById(R.id.name_text_view)).getText().toString());
            assertEquals("Ada", ((TextView) row(0).findViewById(R.id.presenter_text)).getText().toString());
            // The live tab's badge counts the one session that was found.
            assertEquals("1", badge(R.id.live_presentations_item_container));

            row(0).findViewById(R.id.open_presentation_button).performClick();
            settle();
            AttendeeRegistrationDialog dialog = (AttendeeRegistrationDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag("live").getChildFragmentManager().findFragmentByTag("attendee_registration");
            View form = dialog.getView();
            EditText name = form.findViewById(R.id.attendee_name_text);
            EditText email = form.findViewById(R.id.attendee_email_text);
            View done = form.findViewById(R.id.done_button);
            // Done is tapped three times. An empty name and then a malformed email each leave an
            // error on their field, and the dialog stays. Only the third tap, with valid input,
            // removes it.
            name.setText("");
            done.performClick();
            assertEquals("Please enter a name", String.valueOf(name.getError()));
            name.setText("Ann Lee");
            email.setText("ann.example");
            done.performClick();
            assertEquals("This email address is not valid", String.valueOf(email.getError()));
            email.setText("ann@example.com");
            done.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isAdded());

            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // The registered attendee reaches the viewer as a serializable extra under "attendee",
            // carrying the email that was entered last.
            Attendee attendee = (Attendee) viewer.getSerializableExtra("attendee");
            assertEquals("ann@example.com", attendee.email);
        } finally {
            presenter.stopAdvertising();
        }
    }

    @Test
    public void watchedListsAttendedSessionsAndOpensThem() throws Exception {
        // The local tab is opened first so that the demo presentation exists under
        // presentations_self.
        open("local");
        waitForRows(1);
        // This device attended the demo's session: its copy stands in the watched storage.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // listFiles()[0] takes the single presentation directory, which is the demo's.
        Path own = new File(files, "presentations_self").listFiles()[0].toPath();
        Path watched = new File(files, "presentations_watched").toPath().resolve(own.getFileName());
        Files.createDirectories(watched.getParent());
        // Files.walk visits the directory itself before its entries. Relativizing it gives an
        // empty path, so the watched directory is created before its files are copied in.
        // Files.copy throws if a target already exists.
        try (Stream<Path> paths = Files.walk(own)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, watched.resolve(own.relativize(path).toString()));
            }
        }

        activity.findViewById(R.id.watched_presentations_item).performClick();
        // Switching tabs is complete once the fragment tagged "watched" exists and the list shows
        // the one copied presentation.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("watched") != null
                && list() != null && list().getAdapter().getItemCount() == 1, 200);
        assertEquals("Demo presentation", ((TextView) row(0).findViewById(R.id.name_text_view)).getText().toString());
        settle();
        row(0).findViewById(R.id.slide_thumb_touch).performClick();
        assertEquals(ViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hintSeenInAnEarlierRunLetsTheNextOnesFollow() {
        // The welcome hint was seen before the app closed, the one after it was not.
        AppPreferences.markHintChannelShown("welcome_hint_channel");
        open("local");
        waitForRows(1);
        View decor = activity.getWindow().getDecorView();
        waitFor(() -> findText(decor, "New presentation") != null, 100);
        assertNotNull(findText(decor, "New presentation"));
        assertNull(findText(decor, "Welcome"));
    }

    @Test
    public void unreadableFileShowsErrorAndLeavingDuringImportIsSafe() throws Exception {
        AppPreferences.setDemoPresentationCreated(true);
        open("local");
        // The chosen file is gone by the time it is read.
        assertTrue(importShowsProgress(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.pdf")));
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertNotNull(findText(error.getWindow().getDecorView(), "Could not import"));
        error.dismiss();

        // The user leaves the list while a slow document is still coming in; the import ends after that.
        PipedOutputStream feed = new PipedOutputStream();
        Uri slow = Uri.parse("content://documents/slides.pdf");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(slow, new PipedInputStream(feed));
        activity.findViewById(R.id.choose_file_create_button).performClick();
        settle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(slow));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed while the import is still waiting on the pipe.
        controller.pause().stop().destroy();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("demo_en_us.pdf")) {
            // transferTo writes the whole asset into the pipe while the import's thread reads it,
            // and closing feed then ends the stream for the reader.
            in.transferTo(feed);
        }
        feed.close();
        File self = new File(RuntimeEnvironment.getApplication().getFilesDir(), "presentations_self");
        // This waits until presentations_self holds one presentation directory with exactly one
        // entry whose name contains "_dat_", which shows the import finished after the activity
        // was gone.
        waitFor(() -> self.listFiles() != null && self.listFiles().length == 1
                && self.listFiles()[0].list((dir, name) -> name.contains("_dat_")).length == 1, 200);
        settle();
        // A fresh list screen must show the document under its file name without the extension.
        open("local");
        waitForRows(1);
        assertEquals("slides", ((TextView) row(0).findViewById(R.id.name_text_view)).getText().toString());
    }
}
