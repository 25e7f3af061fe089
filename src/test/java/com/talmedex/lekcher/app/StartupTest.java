/*
 * Checks the app's start under Robolectric: the launcher screen, first-run onboarding and the
 * account in the drawer. launch() resolves the launcher intent, asserts that it names
 * ListActivity, sets that activity up and settles the main looper, and every test begins with it.
 * settle() lets work posted by background threads after a delay reach the main looper.
 * startedOnboarding() drains the activity's queue of started intents while it looks for the
 * onboarding screen, so a second launch in the same test can be checked on its own. The drawer
 * test drives menu items and a confirm dialog, and it reads the views again after signing in.
 */
package com.talmedex.lekcher.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;
import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.TApplication;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.ui.browse.ListActivity;
import com.talmedex.lekcher.app.ui.browse.LiveSearchFragment;
import com.talmedex.lekcher.app.ui.onboarding.OnboardingActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** The app's start: launcher, tabs, first-run onboarding, the drawer's account. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static ActivityController<ListActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without this check the tests would still build ListActivity even if the manifest named
        // another launcher screen.
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than just the activity, so a test can fetch the
        // current activity from it again later.
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** The tabs open from a background thread after 200 ms: wait for it, then run the main looper. */
    private static void settle() throws InterruptedException {
        // Five rounds of 100 ms simulated time plus 100 ms real sleep cover the 200 ms delay with
        // room to spare.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        // This throws ClassCastException if the id is not a TextView, and NullPointerException if
        // the id is not in the current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The onboarding intent among the activities that the activity started, if any. */
    private static Intent startedOnboarding(Activity activity) {
        Intent next;
        // getNextStartedActivity removes each intent it returns. Intents seen before the match are
        // therefore dropped, and a later call only sees activities started afterwards.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && next.getComponent().getClassName().equals(OnboardingActivity2.class.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void launcherIntentOpensListWithTheThreeTabs() throws Exception {
        ListActivity activity = launch().get();

        // This confirms that the application object in use is the manifest's TApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TApplication);
        assertEquals("Watched", text(activity, R.id.watched_presentations_item));
        assertEquals("My presentations", text(activity, R.id.my_presentations_item));
        View live = activity.findViewById(R.id.live_presentations_item);
        assertEquals(View.VISIBLE, live.getVisibility());
        // On the first run the live tab is the one shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof LiveSearchFragment);
        // The highlight is looked up under the live tab's parent, so it belongs to that tab item
        // and not to another view that shares the same id.
        assertEquals(View.VISIBLE, ((View) live.getParent()).findViewById(R.id.bottom_menu_highlight).getVisibility());
    }

    @Test
    public void onboardingOpensOnTheFirstRunOnly() throws Exception {
        // Nothing has marked onboarding as shown yet in this test, so the first launch must start
        // it.
        Intent onboarding = startedOnboarding(launch().get());
        assertNotNull(onboarding);

        // Robolectric does not open started activities by itself, so the onboarding screen is
        // built from the captured intent.
        OnboardingActivity2 intro = Robolectric.buildActivity(OnboardingActivity2.class, onboarding).setup().get();
        assertEquals("Present nearby", text(intro, R.id.title_text));
        intro.findViewById(R.id.button_next).performClick();
        assertEquals("From your PDF files", text(intro, R.id.title_text));
        // Skip on the second page finishes the screen and stores that onboarding was shown, and
        // the second launch below reads that flag.
        intro.findViewById(R.id.button_skip).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(AppPreferences.isOnboardingShown());

        // A fresh launch in the same test, with the flag now set, must not start onboarding.
        assertNull(startedOnboarding(launch().get()));
    }

    @Test
    public void drawerSignInShowsTheProfileNameAndSignOutRemovesIt() throws Exception {
        ActivityController<ListActivity> controller = launch();
        ListActivity activity = controller.get();
        activity.findViewById(R.id.opn_settings_button).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer slides in as the window is drawn.
        View window = activity.getWindow().getDecorView();
        // A single bitmap-backed canvas is reused for every draw, because only the act of drawing
        // matters here and not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty rounds of 50 ms simulated time, one second in all, each followed by a draw, give
        // the drawer animation both the time and the frames it needs to finish opening.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            window.draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_sign_up).isVisible());

        // performIdentifierAction runs the menu item's handler the way a tap would, without
        // touching the drawer views.
        nav.getMenu().performIdentifierAction(R.id.nav_sign_up, 0);
        settle();
        // The activity and the nav view are read from the controller again after signing in, so
        // the later lookups use whatever instance the controller now holds.
        activity = controller.get();
        nav = activity.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("Lekcher Presenter", text(activity, R.id.username_text));
        assertEquals("Lekcher Presenter",
                ((TextView) header.findViewById(R.id.drawer_header_username)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_info_container).getVisibility());
        assertTrue(nav.getMenu().findItem(R.id.nav_logout).isVisible());

        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Sign-out asks for confirmation first. getLatestDialog returns the most recently shown
        // dialog, which is cast to the AppCompat type so its button can be reached.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work posted by the button click before the view checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // Once signed out, the username is empty, the header's profile block is gone and the
        // sign-up item shows again.
        assertEquals("", text(activity, R.id.username_text));
        assertEquals(View.GONE, header.findViewById(R.id.profile_info_container).getVisibility());
        assertTrue(nav.getMenu().findItem(R.id.nav_sign_up).isVisible());
    }
}
