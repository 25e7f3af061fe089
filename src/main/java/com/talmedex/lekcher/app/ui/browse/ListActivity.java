/*
 * Hosts a screen with a navigation drawer and a bottom menu that switches between three
 * presentation lists: live, watched and local. onCreate initializes the platform services,
 * requests missing permissions and calls bottomMenu.init, which builds one SectionHolder per
 * category. Each holder adds itself to sections and sends its search engine's callbacks, on the UI
 * thread, to its list fragment, to the bottom-menu badge and to an optional global listener for
 * that category. The PresentationSource methods find holders by category, so they work only after
 * that init. onResume rebuilds the drawer header from the sign-in state and binds the preference
 * switches. A bottom-menu tap highlights the item and opens its section 200 ms later, and the
 * choice is remembered for the next launch.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import common.platform.core.startup.PlatformInitializer;
import common.social.invite.share.FriendInviter;
import common.social.mail.dialog.SendMailDialog;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.database.UserData;
import com.talmedex.lekcher.api.nearby.AuthenticationManager;
import com.talmedex.lekcher.api.nearby.FakeDataSource;
import com.talmedex.lekcher.api.nearby.InstrumentLog;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.PresentationManager.ListCategory;
import com.talmedex.lekcher.api.nearby.RemotePresentation;
import com.talmedex.lekcher.api.nearby.TimeSource;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.app.SearchEngine;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.AnimatedCircles;
import com.talmedex.lekcher.app.ui.AnimatedLoadingView;
import com.talmedex.lekcher.app.ui.GoogleDriveBaseActivity;
import com.talmedex.lekcher.app.ui.onboarding.OnboardingActivity2;
import com.talmedex.lekcher.app.ui.render.ViewerActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Activity that answers PresentationSource calls by handing them to the search engine of each
 * category, and that handles drawer menu selections itself.
 */
public class ListActivity extends GoogleDriveBaseActivity implements PresentationSource, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = ListActivity.class.getSimpleName();
    /**
     * Created with the activity but empty until init runs from onCreate, because it needs the
     * inflated layout.
     */
    protected BottomMenu bottomMenu = new BottomMenu();
    /**
     * Hidden by the first bottom-menu click, and by every later click that picks a different item.
     */
    private View toolbarSeparator;
    /**
     * Holds at most one listener per category, so a second registerGlobalListener call for the
     * same category replaces the first. Holders read this map when each event is delivered, so a
     * listener registered after the holder was built still receives events.
     */
    private Map<ListCategory, SearchEngine.SearchListener> globalListeners = new HashMap<>();

    private NavigationView navigationView;
    /**
     * One slot shared by the contact dialog and the issue dialog, so opening either one first
     * dismisses whichever is visible.
     */
    private SendMailDialog mailDialog;

    /**
     * Collects each permission that is not granted and for which ActivityCompat reports no
     * rationale to show, then asks for all of them in one request with code 1001. This activity
     * overrides shouldShowRequestPermissionRationale to return false, so on API 23 and later every
     * denied permission lands in the set.
     */
    private void requestMissingPermissions() {
        HashSet<String> reqPermissions = new HashSet<>();

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                reqPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                reqPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                reqPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                reqPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CHANGE_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CHANGE_WIFI_STATE)) {
                reqPermissions.add(Manifest.permission.CHANGE_WIFI_STATE);
            }
        }
        // When every permission is already granted the set is empty and no request is made.
        if (!reqPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, reqPermissions.toArray(new String[0]),
                    1001);
        }
    }

    /**
     * Binds the drawer's two switches to AppPreferences, and does nothing when navigationView is
     * null. It runs on every resume, and setting a listener replaces the previous one, so
     * listeners don't pile up.
     */
    private void setupMenuSwitches() {
        if (navigationView != null) {
            Menu nm = navigationView.getMenu();
            navigationView.setNavigationItemSelectedListener(this);
            SwitchCompat ssl = nm.findItem(R.id.debug_presenter_only_switch).getActionView().findViewById(R.id.ssl_switcher);
            // The listener is attached before setChecked, so if the stored flag differs from the
            // switch state, setChecked fires the listener and writes the same value back.
            ssl.setOnCheckedChangeListener((compoundButton, b) -> AppPreferences.setDebugConnectToPresenterOnly(b));
            ssl.setChecked(AppPreferences.isDebugConnectToPresenterOnly());

            MenuItem mi = nm.findItem(R.id.backup_active_switch);
            SwitchCompat backupSwitch = mi.getActionView().findViewById(R.id.backup_switcher);
            // Keeps the backup switch and its menu title in step with the stored flag. It runs
            // once when bound and again after each toggle. After a toggle the switch already holds
            // the new value, so setChecked changes nothing and does not fire the listener again.
            Runnable updateBackupUI = () -> {
                if (AppPreferences.isBackupEnabled()) {
                    backupSwitch.setChecked(true);
                    mi.setTitle("Activated");
                } else {
                    backupSwitch.setChecked(false);
                    mi.setTitle("Deactivated");
                }
            };
            backupSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                AppPreferences.setBackupEnabled(b);
                updateBackupUI.run();
            });
            updateBackupUI.run();
        }
    }

    /**
     * Refreshes the drawer header, the drawer menu items and the toolbar name and avatar from the
     * current sign-in state. It also makes the toolbar name, the avatar and the settings button
     * open or close the drawer. Called from onResume and onRefresh.
     */
    private void updateNavigationHeader() {
        Menu nm = navigationView.getMenu();
        if (navigationView != null) {
            TextView usernameText = findViewById(R.id.username_text);
            ImageView personAvatar = findViewById(R.id.person_avatar_toolbar_button);
            View v = navigationView.getHeaderView(0);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            View.OnClickListener toggleDrawer = view -> {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            };

            findViewById(R.id.opn_settings_button).setOnClickListener(toggleDrawer);
            usernameText.setOnClickListener(toggleDrawer);
            personAvatar.setOnClickListener(toggleDrawer);

            AuthenticationManager am = AuthenticationManager.getCurrent();
            boolean signedIn = am.isSignedIn();
            // Signed in: shows the profile block and offers logout instead of sign-up.
            if (signedIn) {
                v.findViewById(R.id.profile_info_separator).setVisibility(View.VISIBLE);
                v.findViewById(R.id.profile_info_container).setVisibility(View.VISIBLE);

                nm.findItem(R.id.nav_sign_up).setVisible(false);
                nm.findItem(R.id.nav_logout).setVisible(true);

                UserData user = am.loadProfile();
                // If the profile can't be loaded, the method returns here. The menu click
                // handlers, the version text and the first-item visibility below are then not set
                // during this pass.
                if (user == null) {
                    return;
                }
                usernameText.setText(user.name);
                TextView name = v.findViewById(R.id.drawer_header_username);
                TextView email = v.findViewById(R.id.drawer_header_email);
                name.setText(user.name);
                email.setText(user.email);
                ImageView pp = v.findViewById(R.id.drawer_header_picture);

                // A fetched photo is shown in both the toolbar avatar and the drawer header
                // picture.
                am.fetchPhoto(new AuthenticationManager.PhotoCallback() {
                    @Override
                    public void onPhotoLoaded(Bitmap bitmap) {
                        personAvatar.setImageBitmap(bitmap);
                        pp.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        pp.post(() -> {
                            personAvatar.setImageResource(R.drawable.person_avatar);
                        });
                        personAvatar.setImageResource(R.drawable.outline_account_circle_black_24);
                    }
                });

            } else {
                v.findViewById(R.id.profile_info_separator).setVisibility(View.GONE);
                v.findViewById(R.id.profile_info_container).setVisibility(View.GONE);

                nm.findItem(R.id.nav_sign_up).setVisible(true);
                nm.findItem(R.id.nav_logout).setVisible(false);
                usernameText.setText("");
                personAvatar.setImageResource(R.drawable.outline_account_circle_black_24);
            }

            nm.findItem(R.id.nav_invite_friend).setOnMenuItemClickListener(this::inviteFriend);
            nm.findItem(R.id.nav_send_email).setOnMenuItemClickListener(this::sendEmail);
            nm.findItem(R.id.nav_notify_bug).setOnMenuItemClickListener(this::notifyBug);
            // The donate item uses up the click without doing anything else.
            nm.findItem(R.id.nav_donate).setOnMenuItemClickListener(menuItem -> true);


            TextView versionText = nm.findItem(R.id.nav_version_text).getActionView()
                    .findViewById(R.id.nav_menu_version_text);
            // The label is the version_string resource followed directly by the literal build
            // string, with nothing between them.
            versionText.setText(String.format("%s%s",
                    getString(R.string.version_string), "1.17.250721"));

            // The first drawer menu item is shown only to signed-in users.
            nm.getItem(0).setVisible(signedIn);
        }
    }

    /**
     * Like sendEmail and notifyBug, this returns true to mark the menu click as handled.
     */
    private boolean inviteFriend(MenuItem menuItem) {
        FriendInviter.invite(this);
        return true;
    }

    private boolean sendEmail(MenuItem menuItem) {
        showContactDialog();
        return true;
    }


    private boolean notifyBug(MenuItem menuItem) {
        showFoundIssueDialog();
        return true;
    }


    /**
     * Its signature matches DialogInterface.OnClickListener so it can serve as the logout dialog's
     * positive button. After sign-out, onRefresh redraws the header and the local list's sign-in
     * state.
     */
    private void onSignOutConfirmed(DialogInterface dialog, int i) {
        AuthenticationManager.getCurrent().signOut();
        onRefresh();
    }


    public BottomMenu getBottomMenu() {
        return bottomMenu;
    }

    /**
     * This method and the PresentationSource methods below look up the holder for the category and
     * call its engine directly. They assume bottomMenu.init has already added a holder for that
     * category.
     */
    @Override
    public boolean hasSectionItems(ListCategory category) {
        return sections.get(category).presenter.isAvailable();
    }

    @Override
    public void reloadSection(ListCategory category) {
        // Reloading a section restarts its engine's search.
        sections.get(category).presenter.start();
    }

    @Override
    public void hideSection(ListCategory category) {
        sections.get(category).presenter.deactivate();
    }

    @Override
    public SearchEngine.EngineState getSectionFilter(ListCategory category) {
        return sections.get(category).presenter.getState();
    }

    @Override
    public void setSectionFilter(SearchEngine.EngineState state, ListCategory category) {
        // The state passed in is handed straight to the engine, which decides whether a new search
        // is needed.
        sections.get(category).presenter.setState(state);
    }

    @Override
    public Collection<?> getSectionItems(ListCategory category) {
        return sections.get(category).presenter.getResults();
    }

    @Override
    public void registerGlobalListener(SearchEngine.SearchListener listener, ListCategory category) {
        globalListeners.put(category, listener);
    }


    /**
     * The issue dialog and the contact dialog differ only in their subject, and both use the same
     * fragment tag.
     */
    protected void showFoundIssueDialog() {
        if (mailDialog != null && mailDialog.isVisible()) {
            mailDialog.dismiss();
        }
        mailDialog = SendMailDialog.newInstance("Found issue", "support@helpdesk.example");
        mailDialog.show(getSupportFragmentManager(), "send_mail_menu");
    }

    protected void showContactDialog() {
        if (mailDialog != null && mailDialog.isVisible()) {
            mailDialog.dismiss();
        }
        mailDialog = SendMailDialog.newInstance("Contact", "support@helpdesk.example");
        mailDialog.show(getSupportFragmentManager(), "send_mail_menu");
    }

    /**
     * Returns false for every permission. requestMissingPermissions relies on this through
     * ActivityCompat when it decides what to request.
     */
    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION);
        return false;
    }

    /**
     * Pairs one list fragment with one SearchEngine for a category. The constructor gets the
     * fragment from the subclass's createFragment, passes the category name as the "list_mode"
     * argument and adds the holder to sections. Building a holder is therefore its registration,
     * and the anonymous holders in setUpMenuItems are reachable only through that map.
     */
    abstract class SectionHolder<T extends TimeSource> {
        final BaseListFragment<T> fragment;
        final SearchEngine<T> presenter;

        SectionHolder(ListCategory category) {
            fragment = createFragment();
            Bundle args = new Bundle();
            args.putString("list_mode", category.name());
            fragment.setArguments(args);
            presenter = new SearchEngine<T>(category);
            // Engine callbacks may arrive on any thread. Both public methods move onto the UI
            // thread before they touch the fragment, the badge or the global listener.
            SearchEngine.SearchListener listener = new SearchEngine.SearchListener() {

                // A fragment that is not resumed misses the error, but the global listener for the
                // category still gets it.
                private void deliverResult(PresentationException e,
                        ListCategory code){
                    if (fragment.isResumed()) {
                        fragment.onLoadResult(presenter, e);
                    }
                    SearchEngine.SearchListener l = globalListeners.get(code);
                    if (l != null) {
                        l.onError(e);
                    }
                }

                // The badge refresh and the global listener run whether or not the fragment is
                // resumed. With zero results the badge is hidden.
                private void deliverEvent(SearchEngine.EngineEvent state,
                        ListCategory code){
                    if (fragment.isResumed()) {
                        fragment.onStateChanged(presenter, state);
                    } else {
                        Log.e(TAG, "Fragment not in resumed state");
                    }
                    // upd numbers on bottom menu
                    int resultSize = presenter.getResults().size();
                    if (resultSize > 0) {
                        // For example, 3 results set the badge text to "3".
                        String countResult = String.valueOf(resultSize);
                        getBottomMenu().setBadge(countResult, code);
                    } else {
                        Log.e(TAG, "Search resulted nothing");
                        getBottomMenu().setBadge(null, code);
                    }
                    SearchEngine.SearchListener l = globalListeners.get(code);
                    if (l != null) {
                        l.onEvent(state);
                    } else {
                        Log.e(TAG, "No globalListeners found for this search type");
                    }
                }

                @Override
                public void onError(PresentationException e) {
                    runOnUiThread(() -> {
                        deliverResult(e, category);
                    });
                }

                @Override
                public void onEvent(SearchEngine.EngineEvent state) {
                    // When InstrumentLog.enabled is true, this passes the stack-trace element of
                    // this frame, which is onEvent itself. Otherwise it passes null and builds no
                    // exception.
                    InstrumentLog.logCall(InstrumentLog.enabled
                            ? new Exception().getStackTrace()[0] : null);
                    runOnUiThread(() -> {
                        deliverEvent(state, category);
                    });
                }
            };
            presenter.setListener(listener);
            sections.put(category, this);
        }
        abstract BaseListFragment<T> createFragment();

    }

    /**
     * Runs the bottom navigation: the category items, the highlight animation, the badge for each
     * category and the live button's ripple animation. init must run after setContentView and
     * after toolbarSeparator is assigned, because it looks up views and fires a click straight
     * away.
     */
    public class BottomMenu {

        /**
         * A looper thread on which the delayed section switches run. It is started in
         * setUpMenuItems.
         */
        private HandlerThread menuThread;

        /**
         * The ripple behind the live button. Its color follows whether the live item is the
         * selected one.
         */
        private AnimatedCircles liveRipple;

        void init() {
            setUpMenuItems();
        }

        private void setUpMenuItems() {

            // The thread is created and started before the click handler is wired, because the
            // simulated click at the end posts work to its looper.
            menuThread = new HandlerThread("MenuOpenerThread");
            menuThread.start();
            liveRipple = findViewById(R.id.bottom_navigation_live_search_ripple);
            new SectionHolder<RemotePresentation>(ListCategory.live) {
                @Override
                BaseListFragment<RemotePresentation> createFragment() {
                    return new LiveSearchFragment();
                }
            };
            new SectionHolder<Presentation>(ListCategory.watched) {
                @Override
                BaseListFragment<Presentation> createFragment() {
                    return new WatchedListFragment();
                }
            };
            new SectionHolder<Presentation>(ListCategory.local) {
                @Override
                BaseListFragment<Presentation> createFragment() {
                    return new LocalListFragment();
                }
            };

            // One handler is shared by all three items. selectedId keeps the id of the last tapped
            // item between clicks, and -1 means nothing has been selected yet.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                int selectedId = -1;

                // Maps the tapped view's id to a category. Any other id is ignored, so nothing
                // opens.
                private void selectCategory(View v) {
                    ListCategory sc;
                    int id = v.getId();
                    if (id == R.id.live_presentations_item) {
                        sc = ListCategory.live;
                    } else if (id == R.id.watched_presentations_item) {
                        sc = ListCategory.watched;
                    } else if (id == R.id.my_presentations_item) {
                        sc = ListCategory.local;
                    } else {
                        return;
                    }
                    ListActivity.this.openSection(sc);
                }

                @Override
                public void onClick(View v) {

                    // Tapping the item that is already selected does nothing, so its section is
                    // not reopened or animated again.
                    if (v.getId() == selectedId) {
                        return;
                    }

                    toolbarSeparator.setVisibility(View.GONE);

                    // The live outer button and the ripple take the activated color only when the
                    // live item is tapped. Tapping any other item sets them back to the normal
                    // color.
                    int color;
                    AppCompatImageButton button = findViewById(R.id.live_presentations_outer);
                    Drawable drawable = button.getDrawable();
                    if (v.getId() == R.id.live_presentations_item) {
                        color = getResources().getColor(R.color.colorControlActivated);
                        liveRipple.setColor(color);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    } else {
                        color = getResources().getColor(R.color.colorControlNormal);
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        liveRipple.setColor(color);

                    }
                    // The old item is unhighlighted before the new one is highlighted. The first
                    // click skips this step because selectedId is still -1.
                    if (selectedId != -1) {
                        View oldVal = findViewById(selectedId);
                        highlightItem(oldVal, false);
                    }
                    View selectedVal = findViewById(v.getId());
                    highlightItem(selectedVal, true);
                    this.selectedId = v.getId();
                    // The section opens 200 ms later on menuThread's looper, not on the UI thread.
                    // For example, tapping watched highlights it at once, and openSection(watched)
                    // is called 200 ms later.
                    Handler h = new Handler(menuThread.getLooper());
                    final View view = v;
                    h.postDelayed(() ->
                            selectCategory(view), 200);
                }
            };

            findViewById(R.id.my_presentations_item).setOnClickListener(onClickListener);
            findViewById(R.id.watched_presentations_item).setOnClickListener(onClickListener);
            findViewById(R.id.live_presentations_item).setOnClickListener(onClickListener);

            // Restores the last opened section. A null value or "live" picks the live item, and
            // the watched or local name picks its own item. Any other stored value opens no
            // section. callOnClick runs onClick right away, so the highlight and the delayed open
            // behave as for a real tap.
            final String lastOpenSearch = AppPreferences.getLastOpenSearchType();
            View trigger = null;
            if (lastOpenSearch == null || lastOpenSearch.equals(ListCategory.live.name())) {
                trigger = findViewById(R.id.live_presentations_item);
            } else if (lastOpenSearch.equals(ListCategory.watched.name())) {
                trigger = findViewById(R.id.watched_presentations_item);
            } else if (lastOpenSearch.equals(ListCategory.local.name())) {
                trigger = findViewById(R.id.my_presentations_item);
            }
            if (trigger != null) {
                trigger.callOnClick();
            }

        }

        /**
         * Animates the bottom_menu_highlight view inside the item's parent and recolors the item's
         * label and icon. If the layout has no highlighter or no label, that part is skipped.
         */
        private void highlightItem(View viewToMove, boolean highlight) {

            View containerLayout = (View) viewToMove.getParent();
            View highlighter = containerLayout.findViewById(R.id.bottom_menu_highlight);
            if (highlighter != null) {
                ObjectAnimator animation;
                // When highlighting, the scale is reset to 0 and grows to full width over 180 ms.
                if (highlight) {
                    highlighter.setScaleX(0);
                    highlighter.setVisibility(View.VISIBLE);
                    animation = ObjectAnimator.ofFloat(highlighter, "scaleX", 1f).setDuration(180);
                } else {
                    // When removing the highlight, the highlighter is hidden once its 180 ms
                    // animation ends.
                    animation = ObjectAnimator.ofFloat(highlighter, "scaleX", 1f);
                    animation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            highlighter.setVisibility(View.GONE);
                        }
                    });
                    animation.setDuration(180);
                }
                animation.start();
            }
            int color = getResources()
                    .getColor(highlight ? R.color.colorControlActivated : R.color.colorControlNormal);


            TextView label = containerLayout.findViewById(R.id.bottom_menu_label);
            if (label != null) {
                label.setTextColor(color);
            }

            // An image button has its drawable tinted. A text button has its top compound drawable
            // tinted (index 1 of left, top, right, bottom) and its text recolored.
            if (viewToMove instanceof AppCompatImageButton) {
                AppCompatImageButton ib = findViewById(viewToMove.getId());
                Drawable drawable = ib.getDrawable();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else if (viewToMove instanceof AppCompatButton) {
                AppCompatButton bt = findViewById(viewToMove.getId());
                Drawable drawableTop = bt.getCompoundDrawables()[1];
                drawableTop.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                bt.setTextColor(color);
            }

        }

        /**
         * Returns the live button to its idle look and undoes animateLiveOn. It puts back the
         * plain icon but keeps the tint, stops the ripple and loading animations, hides the ripple
         * and fades the outer button back in.
         */
        void resetLiveButton() {
            ImageButton v = findViewById(R.id.live_presentations_item);
            ColorFilter colorFilter = null;
            // getColorFilter exists only from API 21. setImageResource replaces the drawable, so
            // the filter captured here is put back on the new one. Below API 21 the captured value
            // is null, and the new icon is left untinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                colorFilter = v.getDrawable().getColorFilter();
            }
            v.setImageResource(R.drawable.ic_live_presentations);
            v.getDrawable().setColorFilter(colorFilter);
            AnimatedLoadingView albv = findViewById(R.id.bottom_navigation_animated_live_loading_view);
            AnimatedCircles circles = findViewById(R.id.bottom_navigation_live_search_ripple);
            circles.stopAnimation();
            View outer = findViewById(R.id.live_presentations_outer);
            outer.animate().alpha(1.0f);
            circles.setVisibility(View.GONE);
            albv.stopAnimation();
        }

        /**
         * Shows the text in the category's badge, or hides the badge when the text is null. If the
         * container or the badge is not found, nothing happens.
         */
        void setBadge(@Nullable String text, ListCategory target) {
            int menuItem = 0;
            switch (target) {
                case live:
                    menuItem = R.id.live_presentations_item_container;
                    break;
                case watched:
                    menuItem = R.id.watched_presentations_item_container;
                    break;
                case local:
                    menuItem = R.id.my_presentations_item_container;
            }
            View container = findViewById(menuItem);
            if (container != null) {
                TextView badge = container.findViewById(R.id.bottom_menu_notification_text);
                if (badge != null) {
                    badge.setText(text);
                    badge.setVisibility(text == null ? View.GONE : View.VISIBLE);
                }
            }
        }


        /**
         * Switches the live icon to its "on" version while keeping the tint, then flips the outer
         * button 180 degrees about the Y axis over 500 ms. When the flip ends, the rotation is
         * reset, the ripple is shown and started, and the outer button fades out.
         */
        void animateLiveOn() {
            AnimatedCircles circles = findViewById(R.id.bottom_navigation_live_search_ripple);
            ImageButton v = findViewById(R.id.live_presentations_item);
            ColorFilter colorFilter = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                colorFilter = v.getDrawable().getColorFilter();
            }
            v.setImageResource(R.drawable.ic_live_presentations_on);
            v.getDrawable().setColorFilter(colorFilter);
            View outer = findViewById(R.id.live_presentations_outer);
            ObjectAnimator oa = ObjectAnimator.ofFloat(outer, "rotationY", 180f);

            oa.setDuration(500);
            oa.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    outer.setRotationY(0.0f);
                    circles.setVisibility(View.VISIBLE);
                    outer.animate().alpha(0.0f);
                    circles.startAnimation();
                }
            });
            oa.start();

        }
    }


    /**
     * Shows the category's fragment, tagged with the category name. It also stores that name as
     * the last open section, which setUpMenuItems reads the next time the activity is created. A
     * category with no holder is ignored.
     */
    private void openSection(ListCategory category) {
        SectionHolder holder = sections.get(category);
        if (holder != null) {
            showFragment(holder.fragment, true, category.name(), false);
            AppPreferences.setLastOpenSearchType(category.name());
        }
    }

    /**
     * Runs from onStart. It is empty here and can be overridden.
     */
    public void onStartupHook(){

    }

    /**
     * When the drawer is open, back only closes it. When the drawer is closed, finish is called
     * and then the default back handling also runs. Without a drawer, only the default handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return;
            } else {
                finish();
            }
        }
        super.onBackPressed();
    }

    /**
     * Filled only by SectionHolder constructors during bottomMenu.init. A category that has no
     * holder yet returns null here.
     */
    private Map<ListCategory, SectionHolder<?>> sections = new HashMap<>();


    /**
     * Showing the local section means restarting the local engine's search.
     */
    @Override
    protected void showLocalSection() {
        reloadSection(ListCategory.local);
    }

    /**
     * Fake data, the platform, Firebase and the layout are set up before any view is used. The
     * view fields are assigned before bottomMenu.init, because its simulated click uses
     * toolbarSeparator.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FakeDataSource.initFakeData();
        PlatformInitializer.init(getApplicationContext());
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_list);

        navigationView = findViewById(R.id.nav_view);
        toolbarSeparator = findViewById(R.id.toolbar_separator);
        navigationView.setNavigationItemSelectedListener(this);
        requestMissingPermissions();

        bottomMenu.init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }


    /**
     * Logout asks for confirmation first. Sign-up signs in, shuts down the PresentationManager
     * instance, refreshes and recreates the activity. For every item the drawer is closed and true
     * is returned.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.nav_logout) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(getString(R.string.alert_signout_title))
                    .setMessage(getString(R.string.alert_signout_message));
            b.setPositiveButton(R.string.default_label_confirm, this::onSignOutConfirmed)
                    .setNegativeButton(R.string.default_label_close, (dialog, which) -> {
                    }).show();
        } else if (itemId == R.id.nav_sign_up) {
            signIn();
            PresentationManager.getInstance().terminate();
            onRefresh();
            this.recreate();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }


    /**
     * The header and the switches are rebuilt on every resume. The onboarding activity is started
     * on every resume for as long as the preference says it has not been shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateNavigationHeader();
        setupMenuSwitches();
        if (!AppPreferences.isOnboardingShown()) {
            startActivity(new Intent(this, OnboardingActivity2.class));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        onStartupHook();
    }

    /**
     * After the base refresh, the local list updates its sign-in state only when its fragment is
     * added. The header is then redrawn.
     */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        SectionHolder<?> localList = sections.get(ListCategory.local);
        if (localList != null && localList.fragment != null && localList.fragment.isAdded()) {
            if (localList.fragment instanceof LocalListFragment) {
                ((LocalListFragment)localList.fragment).refreshAuthState();
            }
        }
        updateNavigationHeader();
    }

    /**
     * Opens ViewerActivity with resumeAction only when the service is in PRESENTING or ATTENDING
     * mode. In any other mode this screen stays as it is.
     */
    @Override
    protected void openViewerIfPresenting(PresentationService service) {
        Intent i;
        PresentationService.Mode mode = service.getMode();
        if (mode == PresentationService.Mode.PRESENTING
                || mode == PresentationService.Mode.ATTENDING) {
            i = new Intent();
            i.setClass(this, ViewerActivity.class);
            i.setAction(PresentationService.resumeAction);
            startActivity(i);
        }
    }
}
