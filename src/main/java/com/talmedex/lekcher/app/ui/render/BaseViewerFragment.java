/*
 * Hosts a presentation viewer: a ViewPager of slide and quiz pages, a slide counter, a floating
 * right menu bar that widens and shrinks around options and thumbnail popovers, a translucent
 * cover that dismisses popovers, a presentation cover, a reconnecting alert and an error dialog.
 * onCreate reads the arguments, and onCreateView needs them because the pager adapter is built
 * with the presentation mode; onCreateView then asks the subclass to load the presentation, and
 * the subclass hands the data back through onPresentationDataReceived and onPresentationReady.
 * Page changes flow through onSlideSelected, which updates the counter and thumbnails.
 * currentPanel records which popover is open and drives togglePopover, while lastInteractionTime
 * records the last time the panels were shown. Resource events arrive only between onStart and
 * onStop, while the fragment is registered with the PresentationManager.
 */
package com.talmedex.lekcher.app.ui.render;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import common.core.logging.android.util.Logger;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Session;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.api.nearby.UserInfo;
import com.talmedex.lekcher.api.protocol.events.ResourceEvent;
import com.talmedex.lekcher.api.protocol.events.ResourceListener;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.AnimatedCircles;
import com.talmedex.lekcher.app.ui.BaseActivity;
import com.talmedex.lekcher.app.ui.DialogHelper;
import com.talmedex.lekcher.app.ui.browse.TouchableCoverScreen;
import com.talmedex.lekcher.app.ui.preview.SlidesThumbGalleryView;
import com.talmedex.lekcher.app.ui.render.draw.DrawCanvas;
import com.talmedex.lekcher.app.ui.tests.quiz.QuizViewerFragment;
import com.talmedex.libs.ui.utils.UiUtils;

/**
 * Fragments with presentations may extend this Fragment. It has a main menu
 * "popover" with options for thumbnails panel and for presentation options
 */
public abstract class BaseViewerFragment extends ServiceBoundFragment
        implements ResourceListener {

    private static final String TAG = BaseViewerFragment.class.getSimpleName();

    /**
     * Read from the fragment arguments in onCreate; stays 0 when no arguments were given.
     */
    long presentationId;
    SlidesThumbGalleryView thumbsGallery;
    /**
     * Buttons shown in the right bar when it is fully expanded; the bar width is this count times
     * buttonSize plus margin.
     */
    static final int baseButtonCount = 2;
    /**
     * Used by setupMenuButtons and hidePopover to size the expanded right bar, so changing it
     * alters the bar width the next time either runs.
     */
    int buttonCount = baseButtonCount;
    AppCompatImageButton closeButton;
    String presentationName;

    private PresentationService.Mode presentationMode;
    SlideViewPager viewPager;
    TextView debugSelfEndpointText;
    SlidePagerAdapter pagerAdapter;
    AppCompatImageButton thumbsButton;
    AppCompatImageButton optionsButton;

    private ViewGroup rightOptionsBar;
    private View optionsPopover;
    private View thumbsPopover;
    int margin;
    private View leftOptionsBar;
    AppCompatImageButton infoButton;

    private TextView slideCounterText;
    private int currentSlide;
    private int openAtSlide;
    /**
     * Starts at NONE; togglePopover compares against it, so it must always name the popover that
     * is actually open.
     */
    Panel currentPanel = Panel.NONE;
    AppCompatImageButton drawingModeButton;
    ColorSelectorView colorSelector;
    private TouchableCoverScreen coverScreen;
    /**
     * Time in milliseconds of the last call that showed the panels; 0 means there is nothing to
     * auto-hide.
     */
    private long lastInteractionTime;
    private boolean paused;

    /**
     * Polls once a second on rootView; when more than 15000 ms have passed since the panels were
     * shown, it clears the timestamp and hides the panels instead of rescheduling. Example: panels
     * shown at t, run at t+16000 gives 16000 > 15000, so they hide and polling stops.
     */
    private Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            // Stops the polling loop for good when paused, interrupted, detached or hidden,
            // because returning here does not repost the task.
            if (paused || Thread.interrupted() || !isAdded() || !isVisible()) {
                return;
            }

            // While lastInteractionTime is 0 the first branch is skipped, so the task keeps
            // reposting itself every second until an interaction is recorded.
            if (lastInteractionTime > 0
                    && System.currentTimeMillis() - lastInteractionTime > 15000) {
                lastInteractionTime = 0;

                setPanelsVisible(false);
            } else {
                rootView.postDelayed(autoHideTask, 1000);
            }
        }
    };

    /**
     * Fills in the counter only for slide set pages; any other page type leaves the counter as it
     * was.
     */
    private void updateSlideCounter() {
        int pageType = pagerAdapter.getPageType(currentSlide);

        // 20: slide set page
        if (pageType != 20) {
            return;
        }

        // Safe to cast here only because the page type check above has ensured this entry holds a
        // SlideSet.
        ListItem item = pagerAdapter.getPageEntry(currentSlide);
        SlideSet pageSet = (SlideSet) item.getValue();
        // The placeholder gets the set's page count and the adapter's total size, in that order.
        String value = getResources().getString(
                R.string.slide_counter_placeholder, pageSet.getPageCount(),
                pagerAdapter.getTotalSize());

        slideCounterContainer.setVisibility(View.VISIBLE);
        slideCounterText.setText(value);

        // The slide is only read aloud on API 21 and above, matching the SDK guard around
        // the other ViewerActivity calls here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The host must be a ViewerActivity; any other host activity makes this cast throw.
            ViewerActivity activity = (ViewerActivity) getActivity();
            if (activity != null) {
                activity.startSpeechForSlide((SlideSet) item.getValue(), this, false);
            }
        }
    }

    private void onThumbsButtonClick(View v) {
        togglePopover(Panel.THUMB);
    }

    private void onOptionsButtonClick(View v) {
        togglePopover(Panel.OPTIONS);
    }

    /**
     * Any touch on the cover layer shows the panels again and restarts the auto-hide clock;
     * returning false leaves the event unconsumed so it can reach other handlers.
     */
    private boolean onCoverTouch(View view, MotionEvent event) {
        setPanelsVisible(true);
        return false;
    }

    private void hideCurrentPopover() {
        hidePopover(currentPanel);
    }

    /**
     * Both confirming and cancelling the problem dialog leave the viewer, so the user cannot stay
     * on a failed presentation.
     */
    private void onProblemOk(DialogInterface dialog, int which) {
        exitViewer(true);
    }

    private void onProblemCancel(DialogInterface dialog) {
        exitViewer(true);
    }

    private void showProblemDialog(PresentationException e) {

        // A null exception gives a dialog with an empty message rather than failing.
        String text = e != null ? e.getMessage() : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(text);
        builder.setTitle(R.string.problemTitle);

        builder.setCancelable(true);
        builder.setPositiveButton(
                "Ok",
                (dialog, which) -> BaseViewerFragment.this.onProblemOk(dialog,
                        which));
        builder.setOnCancelListener(
                dialog -> BaseViewerFragment.this.onProblemCancel(dialog));
        builder.setCancelable(true);

        AlertDialog alert = builder.create();

        // The window can be null, so the layout and gravity are applied only when it exists; the
        // dialog is pinned to the bottom, wrapping its width and filling the height.
        Window window = alert.getWindow();

        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
        }

        alert.show();
    }

    private void onThumbsPopoverClose(View v) {
        hidePopover(currentPanel);
    }

    private void onOptionsPopoverClose(View v) {
        hidePopover(currentPanel);
    }

    /**
     * Showing the panels stamps the interaction time that autoHideTask measures; hiding leaves the
     * stamp as it is.
     */
    private void setPanelsVisible(boolean visible) {
        if (visible) {
            lastInteractionTime = System.currentTimeMillis();
        }

        if (visible) {
            Logger.debug(TAG, "onShowPanels()");
            showPanels();
        } else {
            Logger.debug(TAG, "onHidePanels()");
            hidePanels();
        }
    }

    /**
     * The panels are represented here by the slide counter alone, so hiding fades only that
     * container to alpha 0.
     */
    private void hidePanels() {
        fadeSlideCounter(false);
    }

    private View slideCounterContainer;

    /**
     * Pager callbacks can arrive when the fragment is not attached; the isAdded guard stops the
     * resource and adapter work below in that state.
     */
    private void onSlideSelected(int position) {
        if (!isAdded()) {
            return;
        }

        // Stored before the type check so updateSlideCounter and getItem read the new position.
        currentSlide = position;

        int pageType = pagerAdapter.getPageType(position);

        // 20: slide set page, 21: quiz page
        if (pageType == 20) {
            updateSlideCounter();
            thumbsGallery.setCurrentSlide(position);
        } else if (pageType == 21) {
            slideCounterContainer.setVisibility(View.GONE);

            // A quiz page is flagged to reset each time it is selected, so returning to it starts
            // it over.
            Fragment fragment = pagerAdapter.getItem(currentSlide);
            if (fragment instanceof QuizViewerFragment) {
                ((QuizViewerFragment) fragment).setNeedsPageReset(true);
            }
        }
    }

    private void showPanels() {
        fadeSlideCounter(true);
    }

    /**
     * Animates only alpha, so the counter keeps its visibility and layout space while faded out.
     */
    private void fadeSlideCounter(boolean visible) {
        if (visible) {
            lastInteractionTime = System.currentTimeMillis();
        }

        float alpha = visible ? 1 : 0;
        ObjectAnimator.ofFloat(slideCounterContainer, "alpha", alpha).start();
    }

    /**
     * Hide the current popover menu
     */
    void hidePopover(Panel panel) {
        // Cleared before the animations start, so a togglePopover call during the animation treats
        // the panel as already closed.
        currentPanel = Panel.NONE;

        switch (panel) {
        case NONE:
            break;
        case OPTIONS:
            // Widens the bar back to full size; with buttonCount 2, buttonSize 47 and margin 6
            // this goes from 53 to 100. The start callback shrinks the popover while the bar
            // grows, and the end callback restores the thumbs and options buttons.
            animateWidth(getRightOptionsBar(),
                    buttonSize + margin, buttonSize * buttonCount + margin,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            updateMenuVisibility(true);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            animatePopover(optionsPopover, Gravity.END, false,
                                    null);
                        }
                    });
            break;
        case INFO:
            break;
        case THUMB:
            animateWidth(getRightOptionsBar(),
                    buttonSize + margin, buttonSize * buttonCount + margin,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            updateMenuVisibility(true);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            animatePopover(thumbsPopover, Gravity.END, false,
                                    null);
                        }
                    });
            break;
        case DRAW:
            break;
        }
    }

    /**
     * Shows the presentation cover with the given message and a close button
     */
    void showPresentationCover(String message) {
        // Skips the cover when the fragment is leaving, since the cover's views and string
        // resources belong to it.
        if (isDetached() || isRemoving()) {
            return;
        }

        View.OnClickListener listener = view -> onCoverCloseClick(view);

        fillPresentationCover(message,
                getString(R.string.default_label_close), listener);
    }

    /**
     * Must run after onCreateView has set buttonSize, margin and the buttons; it sets the bar's
     * initial width without animating. Example: 2 buttons of 47 plus margin 6 gives width 100.
     */
    protected void setupMenuButtons() {
        View popover = getRightOptionsBar();
        popover.getLayoutParams().width = buttonCount * buttonSize + margin;

        thumbsButton.setOnClickListener(view -> onThumbsButtonClick(view));
        optionsButton.setOnClickListener(view -> onOptionsButtonClick(view));
    }

    int buttonSize;

    /**
     * Does nothing when detached; otherwise the host must be a ViewerActivity, which performs the
     * exit.
     */
    protected void exitViewer(boolean animation) {
        Activity activity = getActivity();

        if (activity != null) {
            ViewerActivity viewerActivity = (ViewerActivity) activity;
            viewerActivity.requestExit(animation);
        }
    }

    /**
     * Does nothing until the service is bound; once bound it clears the service state before
     * finishing the activity.
     */
    private void onCoverCloseClick(View view) {
        if (!isBound()) {
            return;
        }

        PresentationService presentationService = getPresentationService();
        presentationService.clearState();

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Looks up the drawing view by tag, using the adapter's current position plus one; position 0
     * gives the tag "drawingBoard_1". Returns null when there is no pager or no view carries that
     * tag.
     */
    DrawCanvas getDrawingBoard() {
        if (viewPager == null) {
            return null;
        }

        int position = pagerAdapter.getCurrentPosition() + 1;
        String tag = "drawingBoard_" + position;
        return viewPager.findViewWithTag(tag);
    }

    /**
     * Picking the open panel again closes it; any other panel goes straight to showPopover, which
     * replaces currentPanel.
     */
    void togglePopover(Panel panel) {
        if (panel == currentPanel) {
            hidePopover(panel);
        } else {
            showPopover(panel);
        }
    }

    protected PresentationService.Mode getPresentationMode() {
        return presentationMode;
    }

    int getButtonCount() {
        return buttonCount;
    }

    /**
     * Returns the shared PresentationManager instance, which onStart and onStop use to register
     * and unregister this fragment.
     */
    public PresentationManager getPresentationManager() {
        return PresentationManager.getInstance();
    }

    View getRightOptionsBar() {
        return rightOptionsBar;
    }

    /**
     * NONE means no popover is open; INFO and DRAW are accepted by showPopover and hidePopover but
     * do nothing there.
     */
    enum Panel {
        THUMB, DRAW, INFO, OPTIONS, NONE
    }

    private View polyModelsListPopover;

    /**
     * Switches from the cover to the slides: the counter becomes visible, the cover is hidden if
     * the layout has one, and both menu bars are asked to show.
     */
    void showPresentation() {
        slideCounterContainer.setVisibility(View.VISIBLE);

        View view = rootView.findViewById(R.id.presentation_cover);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        setOptionsBarVisible(true);
        setRightBarVisible(true);
    }

    /**
     * Hides the reconnecting popover
     */
    void hideReconnectingAlert() {
        // Hides the alert layer and stops its ripple animation, undoing showReconnectingAlert.
        View floatingLayer = rootView
                .findViewById(R.id.reconnecting_alert_container);

        floatingLayer.setVisibility(View.GONE);
        AnimatedCircles ripple = floatingLayer
                .findViewById(R.id.reconnecting_alert_ripple);
        ripple.stopAnimation();
    }

    @Override
    public void handleResource(ResourceEvent resourceEvent) {
        UiUtils.runOnUiThread(() -> resourceEvent.getEventType());
    }

    protected abstract void loadPresentation(PresentationService.Mode mode);

    /**
     * Does nothing when detached; the host must be a BaseActivity, and the fragment goes into the
     * setup container through this fragment's FragmentManager.
     */
    public void showFragment(Fragment fragment, boolean addToBackstack,
            String fragmentTag) {

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        activity.replaceFragment(getFragmentManager(),
                R.id.presenter_presentation_setup_fragment_container,
                fragment, addToBackstack, fragmentTag, true);
    }

    /**
     * Fills the adapter first, because the jump below and the counter both read pages from it.
     */
    protected void onPresentationReady(Presentation presentation) {
        pagerAdapter.updateSlides(presentation);

        // Only a positive start slide jumps, without smooth scrolling; 0 or a missing argument
        // stays on the first page.
        if (openAtSlide > 0) {
            viewPager.setCurrentItem(openAtSlide, false);
        }

        // Runs even when no jump happened, so the first page also gets a counter; it reads
        // currentSlide, which onSlideSelected sets when the pager reports a page.
        updateSlideCounter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default and presentationMode stays null.
        if (getArguments() != null) {
            presentationId = getArguments().getLong("presentation_id");
            openAtSlide = getArguments().getInt("open_at_slide");
            presentationName = getArguments().getString("presentation_name");
            // The "mode" argument must be the name of a Mode constant; Enum.valueOf throws on a
            // null or unknown name.
            presentationMode = PresentationService.Mode
                    .valueOf(getArguments().getString("mode"));
        }
    }

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params are set here to fill the container.
        rootView = inflater.inflate(R.layout.fragment_viewer_base, null, false);
        rootView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Pixel sizes derived from dp values; buttonSize and margin feed every right-bar width
        // calculation.
        popoverWidth = UiUtils.dpToPx(inflater.getContext(), 280);
        buttonSize = UiUtils.dpToPx(inflater.getContext(), 47);
        margin = UiUtils.dpToPx(inflater.getContext(), 6);

        thumbsPopover = rootView.findViewById(R.id.thumbs_grid_popover);

        optionsPopover = rootView.findViewById(R.id.options_popover);

        closeButton = rootView.findViewById(R.id.close_button);
        thumbsButton = rootView.findViewById(R.id.menu_show_thumbs_button);
        optionsButton = rootView.findViewById(R.id.menu_show_options_button);

        drawingModeButton = rootView
                .findViewById(R.id.menu_drawing_mode_button);
        infoButton = rootView.findViewById(R.id.menu_show_info_button);

        colorSelector = rootView.findViewById(R.id.color_selector);
        // The color selector starts hidden, and updateMenuVisibility keeps it hidden.
        colorSelector.hide();

        thumbsGallery = rootView
                .findViewById(R.id.slide_thumbs_gallery_view);

        viewPager = rootView.findViewById(
                R.id.view_pager);
        slideCounterText = rootView.findViewById(
                R.id.slide_counter);

        slideCounterContainer = rootView
                .findViewById(R.id.slide_counter_container);

        coverScreen = rootView.findViewById(
                R.id.shadow_touchable_background_view);

        rightOptionsBar = rootView.findViewById(
                R.id.floating_right_options_bar);

        leftOptionsBar = rootView.findViewById(
                R.id.floating_left_options_bar);

        polyModelsListPopover = rootView
                .findViewById(R.id.poly_models_list_popover);

        rootView.findViewById(R.id.connections_debug_container);

        openPolyButton = rootView
                .findViewById(R.id.menu_open_poly_button);

        debugSelfEndpointText = rootView.findViewById(
                R.id.debug_self_endpoint_text);
        debugSelfEndpointText.setVisibility(View.GONE);

        // Built with presentationMode, so onCreate must already have read the arguments.
        pagerAdapter = new SlidePagerAdapter(getChildFragmentManager(),
                presentationMode);
        viewPager.setAdapter(pagerAdapter);

        Switch translateSwitch = rootView.findViewById(
                R.id.register_users_switch);
        // The translate switch can only be used while both preferences are on. The shared
        // runnable keeps the switch in step whichever preference changes.
        Runnable checkTranslateSwitchAvailability = () -> translateSwitch
                .setEnabled(AppPreferences.isRealtimeTranslateSlides()
                        && AppPreferences.isDictateSlideContents());

        Switch dictateSlideContentSwitch = rootView.findViewById(
                R.id.clear_slides_drawings_switch);
        // The dictate switch stores its preference and then updates the translate switch's enabled
        // state.
        dictateSlideContentSwitch.setOnCheckedChangeListener((buttonView,
                isChecked) -> {
            AppPreferences.setDictateSlideContents(isChecked);
            checkTranslateSwitchAvailability.run();
            // This is applied after the availability check, so the dictate switch alone decides
            // the enabled state of the translate switch here.
            translateSwitch.setEnabled(isChecked);
        });

        // The translate switch stores its preference and re-checks its own enabled state, which
        // becomes false when dictation is off.
        translateSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    AppPreferences.setRealtimeTranslateSlides(isChecked);
                    checkTranslateSwitchAvailability.run();
                });

        // Sets the translate switch's initial enabled state from the stored preferences.
        checkTranslateSwitchAvailability.run();

        // The listener is already attached, so if this changes the checked state it fires and
        // writes the same value back, which re-evaluates the translate switch.
        dictateSlideContentSwitch.setChecked(
                AppPreferences.isDictateSlideContents());

        View speakNowButton = rootView.findViewById(
                R.id.speak_now_button);
        speakNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the options popover before restarting speech, which happens only on API
                // 21 and above.
                hidePopover(Panel.OPTIONS);

                ViewerActivity activity = (ViewerActivity) getActivity();
                if (activity != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        activity.restartSpeech();
                    }
                }
            }
        });

        // The cover layer's touches show the panels again; see onCoverTouch.
        rootView.findViewById(R.id.presentation_cover_layer).setOnTouchListener(
                (view, event) -> onCoverTouch(view, event));

        thumbsGallery.setIOnItemClick(
                new SlidesThumbGalleryView.OnSlideActionListener() {

                    @Override
                    public void onSlideSelected(int position, ListItem entry) {

                    }

                    private void hideThumbsPopover() {
                        hidePopover(Panel.THUMB);
                    }

                    // Jumps to the tapped slide without animation, then closes the thumbnail
                    // popover 400 ms later.
                    @Override
                    public void onSlideActivated(int position, ListItem entry) {
                        viewPager.setCurrentItem(position, false);
                        viewPager.postDelayed(() -> hideThumbsPopover(), 400);
                    }
                });

        // Only onPageSelected does work; the scroll callbacks are left empty.
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                            int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        onSlideSelected(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

        // The presentation is loaded only when arguments exist, since the mode passed here comes
        // from them.
        if (getArguments() != null) {
            loadPresentation(presentationMode);
        }

        return rootView;
    }

    /**
     * Expects a session whose presentation is ready; after the pages are filled, it hides the
     * loading animation that lives in the host activity's layout.
     */
    protected void onPresentationDataReceived(Session session) {
        onPresentationReady(session.getPresentation());

        Activity activity = getActivity();
        if (activity != null) {
            activity.findViewById(R.id.loading_animation_container)
                    .setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while the fragment is started, so handleResource receives events in that
        // window alone.
        getPresentationManager().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        getPresentationManager().removeListener(this);
    }

    /**
     * Scales a popover in or out from a corner. Gravity.START anchors it at the left edge and any
     * other gravity at the right, always at the bottom; the cover is faded in or out alongside.
     */
    void animatePopover(final View quickMenuPopover, int gravity,
            boolean visible, @Nullable AnimatorListenerAdapter listener) {

        if (gravity == Gravity.START) {
            quickMenuPopover.setPivotX(0f);
        } else {
            quickMenuPopover.setPivotX(quickMenuPopover.getMeasuredWidth());
        }
        quickMenuPopover.setPivotY(quickMenuPopover.getMeasuredHeight());

        ObjectAnimator verticalAnimation = null;

        TouchableCoverScreen.TouchListener coverTouchListener;

        // Showing starts from scale 0 and makes the view visible first, so the growth animation is
        // seen from nothing.
        if (visible) {
            quickMenuPopover.setScaleX(0);
            quickMenuPopover.setScaleY(0);
            quickMenuPopover.setVisibility(View.VISIBLE);

            ObjectAnimator horizontalAnimation = ObjectAnimator.ofFloat(
                    quickMenuPopover, "scaleX", 1);
            horizontalAnimation.start();

            verticalAnimation = ObjectAnimator.ofFloat(quickMenuPopover,
                    "scaleY", 1);
            verticalAnimation
                    .addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }
                    });

            // An optional listener is attached to the vertical animation only, so it reports the
            // scaleY timing.
            if (listener != null) {
                verticalAnimation.addListener(listener);
            }

            verticalAnimation.start();
            // While a popover is open, touching the cover closes whichever popover currentPanel
            // names.
            coverTouchListener = () -> hideCurrentPopover();

        } else {
            ObjectAnimator horizontalAnimation = ObjectAnimator.ofFloat(
                    quickMenuPopover, "scaleX", 0);
            horizontalAnimation.start();

            verticalAnimation = ObjectAnimator.ofFloat(quickMenuPopover,
                    "scaleY", 0);
            verticalAnimation
                    .addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The popover turns INVISIBLE only after scaling ends, so the shrink
                            // stays visible, and the view keeps its layout space.
                            quickMenuPopover.setVisibility(View.INVISIBLE);
                        }

                    });

            verticalAnimation.start();
            // A null listener means cover touches do nothing once the popover is closing.
            coverTouchListener = null;
        }

        // fadeCover chooses its direction from the cover's own visibility, not from the visible
        // flag, so each show must be paired with a hide to keep the cover in step with the
        // popover.
        fadeCover(coverTouchListener);
    }

    /**
     * Toggles options bar visibility
     */
    synchronized void setOptionsBarVisible(final boolean visible) {
        // Returns early when the bar is already in the requested state.
        if (visible == (leftOptionsBar.getVisibility() == View.VISIBLE)) {
            return;
        }

        if (presentationMode == PresentationService.Mode.ATTENDING) {
            leftOptionsBar.setVisibility(visible ? View.GONE : View.GONE);
            return;
        }

        if (visible) {
            PresentationService presentationService = getPresentationService();
            if (presentationService.getCurrentInfo() != null) {
                try {
                    leftOptionsBar
                            .setVisibility(visible ? View.GONE : View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            leftOptionsBar.setVisibility(visible ? View.GONE : View.GONE);
        }
    }

    private View openPolyButton;

    int popoverWidth;

    /**
     * Starts by hiding all menu buttons and then shows only the set that matches the mode.
     * largeMenu true shows thumbs and options and hides close; false shows only close. Drawing,
     * info and the color selector stay hidden in both cases.
     */
    void updateMenuVisibility(boolean largeMenu) {

        drawingModeButton.setVisibility(View.GONE);
        infoButton.setVisibility(View.GONE);
        colorSelector.setVisibility(View.GONE);

        thumbsButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);

        if (largeMenu) {
            thumbsButton.setVisibility(View.VISIBLE);
            optionsButton.setVisibility(View.VISIBLE);

            closeButton.setVisibility(View.GONE);
        } else {
            thumbsButton.setVisibility(View.GONE);
            optionsButton.setVisibility(View.GONE);

            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The touch listener is replaced before the direction is chosen, so the cover calls the new
     * listener even while it fades out.
     */
    synchronized void fadeCover(TouchableCoverScreen.TouchListener touchListener) {
        coverScreen.setTouchableListener(touchListener);

        ObjectAnimator fadeAnimator;

        // The direction comes from visibility alone: a GONE or INVISIBLE cover fades in, and a
        // visible one fades out.
        boolean fadeIn = coverScreen.getVisibility() != View.VISIBLE;

        if (fadeIn) {
            // Alpha is set to 0 before the cover becomes visible, so it does not flash at full
            // opacity.
            coverScreen.setAlpha(0f);
            coverScreen.setVisibility(View.VISIBLE);

            fadeAnimator = ObjectAnimator.ofFloat(coverScreen, "alpha", 1f);
        } else {
            fadeAnimator = ObjectAnimator.ofFloat(coverScreen, "alpha", 0f);
            fadeAnimator
                    .addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE after the fade ends, so the cover no longer takes part in
                            // layout or receives touches.
                            coverScreen.setVisibility(View.GONE);
                        }
                    });
        }

        fadeAnimator.start();
    }

    /**
     * Does nothing when the layout has no cover view. It shows the cover with the given message
     * and the button wired to the callback.
     */
    void fillPresentationCover(String message, String buttonText,
            View.OnClickListener buttonCallback) {
        View cover = rootView.findViewById(R.id.presentation_cover);
        if (cover == null) {
            return;
        }

        TextView presentationNameText = rootView
                .findViewById(R.id.presentation_cover_name);
        TextView statusText = rootView
                .findViewById(R.id.presentation_cover_message);
        Button button = rootView
                .findViewById(R.id.presentation_cover_button);
        TextView profileNameText = rootView
                .findViewById(R.id.presentation_profile_name);

        // With no session, the presentation name is cleared but the profile name keeps whatever
        // text it had.
        Session session = getPresentationService().getPresentation();
        if (session != null) {
            UserInfo sessionInfo = session.getSessionInfo();

            presentationNameText.setText(session.getPresentation().getName());
            profileNameText.setText(sessionInfo.getName());
        } else {
            presentationNameText.setText("");
        }

        statusText.setText(message);
        cover.setVisibility(View.VISIBLE);
        button.setText(buttonText);
        button.setOnClickListener(buttonCallback);
    }

    /**
     * Silently does nothing when the fragment is not attached; otherwise the dialog is built
     * through UiUtils.runOnUiThread.
     */
    void showError(PresentationException ex) {
        if (!isAdded() || isDetached()) {
            return;
        }

        UiUtils
                .runOnUiThread(() -> showProblemDialog(ex));
    }

    void showPopover(Panel panel) {
        // Set before the animation starts, so a toggle during the animation already sees this
        // panel as open.
        currentPanel = panel;

        switch (panel) {
        case NONE:
            break;
        case OPTIONS:
            View rightOptionsBar = getRightOptionsBar();

            int toValue = buttonSize + margin;
            int fromValue = buttonCount * buttonSize + buttonCount;

            // Shrinks the bar down to one button plus margin. The start callback grows the
            // popover, and the end callback switches to the close-only menu.
            animateWidth(rightOptionsBar, fromValue, toValue,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            updateMenuVisibility(false);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            animatePopover(optionsPopover, Gravity.END, true,
                                    null);
                        }
                    });

            // The single visible close button is rewired on each show so it closes the panel that
            // was just opened.
            closeButton.setOnClickListener(
                    (view) -> onOptionsPopoverClose(view));
            break;
        case INFO:
            break;
        case DRAW:
            break;
        case THUMB:
            rightOptionsBar = getRightOptionsBar();

            toValue = buttonSize + margin;
            fromValue = buttonCount * buttonSize + buttonCount;

            animateWidth(rightOptionsBar, fromValue, toValue,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            updateMenuVisibility(false);

                            // When the shrink ends, the gallery gets the service's current
                            // presentation, if there is one.
                            if (thumbsGallery != null) {
                                Presentation presentation = getPresentationService()
                                        .getCurrentInfo();

                                if (presentation != null) {
                                    thumbsGallery.setPresentation(presentation);
                                }
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            animatePopover(thumbsPopover, Gravity.END, true,
                                    null);
                        }
                    });

            closeButton.setOnClickListener((view) -> onThumbsPopoverClose(view));
            break;
        }
    }

    /**
     * Each call re-shows the layer, restarts the ripple and installs a new click listener on the
     * alert button.
     */
    void showReconnectingAlert() {
        View floatingLayer = rootView
                .findViewById(R.id.reconnecting_alert_container);

        floatingLayer.setVisibility(View.VISIBLE);
        AnimatedCircles ripple = floatingLayer
                .findViewById(R.id.reconnecting_alert_ripple);
        ripple.startAnimation();

        View reconnectingAlertButton = rootView
                .findViewById(R.id.reconnecting_alert_button);

        reconnectingAlertButton.setOnClickListener(new View.OnClickListener() {

            private void onExit(DialogInterface dialog, int which) {
                exitViewer(true);
            }

            @Override
            public void onClick(View v) {
                String msg = "You lost connection with the presenter";
                // "Keep trying" and cancelling the dialog do nothing beyond dismissing it; "Exit
                // presentation" leaves the viewer with animation.
                DialogHelper.showTwoButtonDialog(getContext(), "Reconnecting",
                        msg, "Keep trying",
                        (dialog, which) -> {

                        }, "Exit presentation", (dialog, which) -> {
                            onExit(dialog, which);
                        }, true, (dialog) -> {

                        });
            }
        });
    }

    /**
     * Animates the layout width over 200 ms from fromWidth to toWidth, setting new layout params on
     * every frame, which triggers a relayout each time. The listener's start and end callbacks are
     * what order the popover and menu updates.
     */
    void animateWidth(final View view, int fromWidth, int toWidth,
            Animator.AnimatorListener listener) {
        ValueAnimator rightMenuAnimator = ValueAnimator.ofInt(fromWidth, toWidth);

        rightMenuAnimator.addUpdateListener(animation -> {
            // ValueAnimator.ofInt produces Integer values, so the cast matches.
            int val = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            Log.d("Press", "val: " + val);
            // The existing LayoutParams object is changed and then set again, so the view lays
            // itself out with the new width.
            layoutParams.width = val;
            view.setLayoutParams(layoutParams);
        });
        rightMenuAnimator.addListener(listener);
        rightMenuAnimator.setDuration(200);
        rightMenuAnimator.start();
    }

    /**
     * Returns early when the bar already matches; hiding uses GONE, so the bar also gives up its
     * layout space.
     */
    synchronized void setRightBarVisible(final boolean visible) {
        if (visible == (rightOptionsBar.getVisibility() == View.VISIBLE)) {
            return;
        }

        rightOptionsBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
