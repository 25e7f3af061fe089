/*
 * Runs the nearby live-presentation search screen: a button starts or stops the search, and the
 * layout switches between an idle state and a searching state. search() first checks that a
 * location provider is on, then delegates to the base search. The global listener set up in
 * LiveSearchCallbacks resets the bottom-menu live button when a search finishes or fails, and
 * moves the layout into its results form on updates. Tapping open on a found presentation shows a
 * registration dialog, and a successful registration joins that presentation and marks the live
 * section inactivated. onPause and onResume move the live section between background and
 * foreground unless it is inactivated. The UI methods read views from rootView, which is assigned
 * in onCreateView.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.TApplication;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.RemotePresentation;
import com.talmedex.lekcher.app.SearchEngine;
import com.talmedex.lekcher.app.ui.ActivityLauncher;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.browse.items.BrowseItem;
import com.talmedex.lekcher.app.ui.browse.items.SimpleEmptyView;
import com.talmedex.lekcher.app.ui.dialogs.AttendeeRegistrationDialog;
import com.talmedex.libs.ui.utils.UiUtils;

import java.util.Collection;

public class LiveSearchFragment extends BaseListFragment<RemotePresentation> {
    /**
     * Set to true the first time setSearching(true) runs and never cleared here. The searching
     * state is posted before this flag is checked, so it does not stop that state from being shown
     * again.
     */
    private boolean searchStarted;
    private View rootView;
    /**
     * Header of the results layout. While it is not VISIBLE, scheduleLayoutUpdate still switches
     * the screen into the results layout.
     */
    private TextView titleView;
    /**
     * Dimmed to 0.4 alpha by updateTitleLayout and restored to 1.0 by updateEmptyView when the
     * list is empty.
     */
    private ViewGroup backgroundContainer;

    /**
     * Visibility is checked when the relayout is scheduled, not when it runs. Several update
     * events within the 500 ms delay can therefore each post a relayout. onResume passes false,
     * which relayouts on the next post with a delay of 0.
     */
    private void scheduleLayoutUpdate(boolean animate) {
        if (titleView.getVisibility() != View.VISIBLE) {
            int delay;
            if (animate)
                delay = 500;
            else
                delay = 0;
            UiUtils.postDelayed(() -> updateTitleLayout(animate), delay);
        }
    }

    /**
     * Does nothing without an activity. UI changes are posted through UiUtils rather than applied
     * inline.
     */
    private void setSearching(boolean status) {
        if (getActivity() == null)
            return;
        if (status) {
            UiUtils.post(this::showSearchingState);
            if (searchStarted)
                return;
            searchStarted = true;
        } else {
            UiUtils.post(this::showIdleState);
        }
    }

    /**
     * Returns before anything starts when no location provider is on. Otherwise the base search
     * runs first, then the bottom menu animates, the alert scales out with its text unchanged
     * (message 0), and the searching state is posted. The cast assumes the host activity is a
     * ListActivity.
     */
    @Override
    void search()
    {
        if (!isLocationAvailable())
            return;
        super.search();
        ((ListActivity)getActivity()).getBottomMenu().animateLiveOn();
        animateAlert(false, 0);
        setSearching(true);
    }

    /**
     * Any action code other than 11 is ignored.
     */
    @Override
    public void onItemClick(int selAction, BrowseItem tag) {
        // 11 is sent by the open button of a presentation item
        if (selAction == 11)
            showRegistrationDialog(tag);
    }

    /**
     * The listener captures the activity and the presentation. Registering joins the presentation
     * and then dismisses the dialog; cancelling only dismisses it. The dialog is shown in the
     * child fragment manager under the tag "attendee_registration".
     */
    private void showRegistrationDialog(BrowseItem tag) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        RemotePresentation presentation = (RemotePresentation) tag.getItem();
        AttendeeRegistrationDialog dialog = AttendeeRegistrationDialog.newInstance(presentation);
        dialog.setListener(new AttendeeRegistrationDialog.RegistrationListener() {
            @Override
            public void onRegistered(Attendee attendee) {
                joinPresentation(activity, presentation, attendee);
                dialog.dismiss();
            }

            @Override
            public void onCanceled() {
                dialog.dismiss();
            }
        });
        ActivityLauncher.showDialogFragmentInManager(activity, getChildFragmentManager(), dialog, "attendee_registration");
    }

    /**
     * With no context, location counts as unavailable. Providers are checked only on Android 10
     * (Q) and later; earlier versions always pass.
     */
    private boolean isLocationAvailable() {
        Context context = getContext();
        if (context == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {
            return checkLocationProviders(context);
        }
        return true;
    }

    private void dimContainer(){
        backgroundContainer.animate().alpha(0.4f);
    }
    private void restoreContainer(){
        backgroundContainer.animate().alpha(1.0f);
    }

    /**
     * Each provider query is wrapped on its own, so an exception counts only that provider as off.
     * If both are off, a dialog offers the location settings and false is returned, so the user
     * must start the search again after enabling a provider.
     */
    private boolean checkLocationProviders(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        boolean ok = true;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ignored) {}
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ignored) {}
        if (!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(R.string.gps_network_not_enabled_message);
            dialog.setTitle(R.string.gps_network_not_enabled_title);
            dialog.setPositiveButton(R.string.open_location_settings, (paramDialogInterface, paramInt) -> {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(myIntent);
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
            ok = false;
        }
        return ok;
    }

    /**
     * Runs from a delayed post, so it returns if the fragment is being removed, is detached or has
     * no activity. It switches from the intro layout to the results layout, moves the center
     * container to the bottom and dims the background.
     */
    private void updateTitleLayout(boolean animate) {
        if (isRemoving() || isDetached())
            return;
        Activity activity = getActivity();
        if (activity == null)
            return;
        CoordinatorLayout container = rootView.findViewById(R.id.container);
        TextView subtitle = rootView.findViewById(R.id.live_search_explanation_textview);
        TextView title = rootView.findViewById(R.id.live_search_title_textview);

        if (animate) {
            // When animated, the intro texts only fade to alpha 0 and keep their space. The
            // non-animated branch sets them GONE instead.
            ObjectAnimator.ofFloat(subtitle, "alpha", 0.f).start();
            ObjectAnimator.ofFloat(title, "alpha", 0.f).start();

            UiUtils.makeVisible(titleView);
            // Enabling CHANGING lets the gravity change below animate. This assumes the container
            // layout has a LayoutTransition.
            container.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        } else {
            subtitle.setVisibility(View.GONE);
            title.setVisibility(View.GONE);

            titleView.setVisibility(View.VISIBLE);
        }

        View bottomContainer = activity.findViewById(R.id.center_screen_container);
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) bottomContainer.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The layout params are set again so the new gravity (bottom, horizontally centred) takes
        // effect in a new layout pass.
        bottomContainer.setLayoutParams(lp);

        dimContainer();
    }

    /**
     * Fades the intro texts, shows the cancel icon, shows the stop label on the button and shows
     * the ripples. showIdleState does not undo the alpha fade.
     */
    private void showSearchingState() {
        TextView explanationText = rootView.findViewById(R.id.live_search_explanation_textview);
        ObjectAnimator.ofFloat(explanationText, "alpha", 0.f).start();
        TextView titleText = rootView.findViewById(R.id.live_search_title_textview);
        ObjectAnimator.ofFloat(titleText, "alpha", 0.f).start();
        ImageView cancelIcon = rootView.findViewById(R.id.live_search_cancel_icon);
        TextView searchButtonText = rootView.findViewById(R.id.live_search_button_textview);
        cancelIcon.setVisibility(View.VISIBLE);
        searchButtonText.setText(R.string.stop_search_nearby_label);
        rootView.findViewById(R.id.page_ripples).setVisibility(View.VISIBLE);
    }

    private void showIdleState() {
        ImageView cancelIcon = rootView.findViewById(R.id.live_search_cancel_icon);
        TextView searchButtonText = rootView.findViewById(R.id.live_search_button_textview);
        cancelIcon.setVisibility(View.GONE);
        searchButtonText.setText(R.string.start_search_nearby_label);
        rootView.findViewById(R.id.page_ripples).setVisibility(View.GONE);
    }

    private void onSearchButtonClicked(View v) {
        PresentationSource<RemotePresentation> source = getSearchInterface();
        // hasSectionItems tells whether the live search runs (SearchEngine.isAvailable): then the
        // button stops it. Otherwise it starts a search.
        if (source.hasSectionItems(listType)) {
            // Stopping unregisters the search first and then posts the idle state.
            unregisterSearch();
            setSearching(false);
        } else
            search();
    }

    /**
     * For error code 7 with message "timeout", the body becomes the error text + " (7) " + a
     * newline + "timeout". A null exception leaves the body empty. The window is sized to wrap its
     * width, fill the height and sit at the bottom.
     */
    private void showSearchError(PresentationException exception) {
        String body = "";
        if (exception != null) {
            if (exception.getMessage() != null)
                body = "\n" + exception.getMessage();
            body = getString(R.string.error_searching_for_presentations) + " (" + exception.getErrorCode() + ") " + body;
        }

        Context context = getContext();
        if (context == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(body);
        builder.setTitle(R.string.problemTitle);
        builder.setCancelable(true);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
    }

    private void joinPresentation(Activity activity, RemotePresentation p, Attendee client) {
        // With the live section inactivated, onPause and onResume stop switching it between
        // background and foreground, and onResume shows the refresh alert instead.
        getSearchInterface().setSectionFilter(SearchEngine.EngineState.inactivated, getListType());
        // The presentation is stored in the application instance before the attending viewer
        // starts with its id, the attendee and the watch action.
        TApplication.getInstance().currentPresentation = p;
        ActivityLauncher.startAttendingViewer(activity, p.presentationId, client, PresentationService.watchAction);
    }

    /**
     * Ignored once the fragment is no longer added or is detached. Otherwise the error dialog is
     * posted.
     */
    protected void onSearchFailed(PresentationException exception) {
        if (!isAdded() || isDetached())
            return;
        UiUtils.post(() -> showSearchError(exception));
    }

    /**
     * With items, the base empty view handling applies. With none, the "nothing nearby" alert pops
     * in and the background dim is undone.
     */
    @Override
    protected void updateEmptyView() {
        if (adapter.getItemCount() > 0) {
            super.updateEmptyView();
        } else {
            animateAlert(true, R.string.live_search_nothing_nearby_message);
            restoreContainer();
        }
    }

    /**
     * A message of 0 keeps the current text. Showing scales the alert from 0 to 1; hiding scales
     * it to 0 and then makes it INVISIBLE, so it keeps its space. The interpolator pulls back
     * briefly and then passes the target before settling.
     */
    private void animateAlert(boolean animate, @StringRes int message) {
        View alertView = rootView.findViewById(R.id.search_live_alert);
        if (message != 0) {
            TextView messageTextView = rootView.findViewById(R.id.search_live_message);
            messageTextView.setText(message);
        }
        AnimatorSet s;
        if (animate) {
            alertView.setScaleX(0.0f);
            alertView.setScaleY(0.0f);

            alertView.setVisibility(View.VISIBLE);

            s = new AnimatorSet();

            s.setInterpolator(new AnticipateOvershootInterpolator());
            s.playTogether(ObjectAnimator.ofFloat(alertView, "scaleX", 1.0f), ObjectAnimator.ofFloat(alertView, "scaleY", 1.0f));
        } else {
            s = new AnimatorSet();

            s.setInterpolator(new AnticipateOvershootInterpolator());
            s.playTogether(ObjectAnimator.ofFloat(alertView, "scaleX", 0.0f), ObjectAnimator.ofFloat(alertView, "scaleY", 0.0f));
            s.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    alertView.setVisibility(View.INVISIBLE);
                }
            });
        }
        s.start();
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_live_list;
    }

    @Override
    PresentationManager.ListCategory getListType() {
        return PresentationManager.ListCategory.live;
    }

    @Override
    ListCallbacks<RemotePresentation> createCallbacks() {
        return new LiveSearchCallbacks();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If the base view is null, the method returns early and titleView and backgroundContainer
        // stay unset.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        rootView = v;
        if (rootView == null)
            return null;

        View liveSearch = rootView.findViewById(R.id.live_search_animated_button);

        liveSearch.setOnClickListener(this::onSearchButtonClicked);

        PresentationSource<RemotePresentation> source = getSearchInterface();
        // When the live section already has items, the searching state is posted and those items
        // are loaded. The views this uses come from rootView, so assigning titleView afterwards
        // does not affect it.
        if (source.hasSectionItems(PresentationManager.ListCategory.live)) {
            setSearching(true);
            adapter.setItems(getSearchInterface().getSectionItems(PresentationManager.ListCategory.live));
        }
        titleView = rootView.findViewById(R.id.title);
        backgroundContainer = rootView.findViewById(R.id.live_background_container);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The section moves to background only if it is not inactivated.
        if (getSearchInterface().getSectionFilter(getListType()) != SearchEngine.EngineState.inactivated)
            getSearchInterface().setSectionFilter(SearchEngine.EngineState.background, getListType());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stored items trigger an immediate relayout and are loaded. When the section is
        // inactivated, for example after joining a presentation, the list shows loading and the
        // refresh alert appears instead of resuming in the foreground.
        Collection<RemotePresentation> s = getSearchInterface().getSectionItems(getListType());
        if (s != null && !s.isEmpty()) {
            scheduleLayoutUpdate(false);
            adapter.setItems(s);
        }

        if (getSearchInterface().getSectionFilter(getListType()) != SearchEngine.EngineState.inactivated)
            getSearchInterface().setSectionFilter(SearchEngine.EngineState.foreground, getListType());
        else {
            adapter.setLoading(true);
            animateAlert(true, R.string.refresh_live_search);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentManager childManager = getChildFragmentManager();
        // Pops the child fragment back stack once on every start.
        childManager.popBackStack();
    }


    public class LiveSearchCallbacks extends ListCallbacks<RemotePresentation> {
        /**
         * Cleared to false by the first onDataChanged or onStateChanged call.
         */
        private boolean initialLoad = true;

        LiveSearchCallbacks() {
            super();

            // With a maximum of 0, recycled holders of view type 0 are not kept in the pool for
            // reuse.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            // One global listener is registered for the live category per callbacks instance. Its
            // events are ignored while the activity is missing, finishing or destroyed.
            getSearchInterface().registerGlobalListener(new SearchEngine.SearchListener() {
                @Override
                public void onEvent(SearchEngine.EngineEvent event) {
                    ListActivity activity = (ListActivity)getActivity();
                    if (activity == null || activity.isFinishing() || activity.isDestroyed())
                        return;
                    // Finished resets the live button and posts the idle state; update schedules
                    // the animated relayout into the results layout.
                    if (event == SearchEngine.EngineEvent.finished) {
                        activity.getBottomMenu().resetLiveButton();
                        setSearching(false);
                    } else if (event == SearchEngine.EngineEvent.update)
                        scheduleLayoutUpdate(true);
                }

                @Override
                public void onError(PresentationException exception) {
                    ListActivity activity = (ListActivity)getActivity();
                    if (activity == null || activity.isFinishing() || activity.isDestroyed())
                        return;
                    activity.getBottomMenu().resetLiveButton();
                }
            }, PresentationManager.ListCategory.live);
        }

        private void clearState() {
        }

        @Override
        public void onResume() {
            clearState();
            getSearchInterface().hasSectionItems(listType);
        }

        /**
         * The empty view is disabled while the live section has items.
         */
        @Override
        public SimpleEmptyView.EmptyViewState createEmptyView(SimpleEmptyView emptyView) {
            SimpleEmptyView.EmptyViewState s = new SimpleEmptyView.EmptyViewState();
            if (getSearchInterface().hasSectionItems(listType))
                s.enabled = false;

            return s;
        }

        @Override
        public void onDataChanged(SearchEngine<RemotePresentation> source, @Nullable PresentationException exception) {
            initialLoad = false;
            // Only a failure (a non-null exception) is shown to the user.
            if (exception != null)
                onSearchFailed(exception);
        }

        @Override
        public void onStateChanged(SearchEngine<RemotePresentation> source, SearchEngine.EngineEvent event) {
            initialLoad = false;
            if (event == SearchEngine.EngineEvent.started){
            }
            else if (event == SearchEngine.EngineEvent.finished) {
            }
        }
    }
}
