/*
 * Drives the viewer screen for both presenter and audience once PresentationService is bound.
 * onServiceBound picks the role from the mode. A presenter gets a state listener that shows the
 * setup form, start cover, end screen or error; a viewer starts viewing and shows slides once the
 * data is ready. PresentationSetupFragment reports back through the SetupListener methods, and a
 * confirmed setup starts presenting behind a loading overlay. The right button bar animates
 * between full and collapsed widths to reveal the attendee list or the drawing color selector,
 * with currentPanel tracking the open panel.
 */
package com.talmedex.lekcher.app.ui.render;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.PageState;
import com.talmedex.lekcher.api.nearby.Session;
import com.talmedex.lekcher.api.nearby.UserInfo;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.service.PresentationService.Mode;
import com.talmedex.lekcher.app.service.PresentationService.PresentationState;
import com.talmedex.lekcher.app.service.PresentationService.Presenter;
import com.talmedex.lekcher.app.service.PresentationService.Viewer;
import com.talmedex.lekcher.app.ui.render.draw.DrawCanvas;
import com.talmedex.lekcher.app.ui.widgets.ProgressView;
import com.talmedex.libs.ui.utils.UiUtils;

import java.util.List;

public class ViewerFragment extends BaseViewerFragment implements PresentationSetupFragment.SetupListener {

    private View rootView;
    private View attendeePopover;
    private AttendeeRecyclerView attendeeRecyclerView;
    /**
     * Kept as a field so onPresentationDataReceived can detach it and attach it again around a
     * programmatic page jump.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * The logo fades in over 500 ms while the progress view spins indeterminately.
     */
    private void showLoading(View loadingView) {
        loadingView.setVisibility(View.VISIBLE);
        ProgressView progressView = loadingView.findViewById(R.id.progress);
        View logoView = loadingView.findViewById(R.id.logo);
        logoView.setAlpha(0.0f);
        logoView.animate().alpha(1.0f).setDuration(500);
        progressView.startIndeterminate();
    }

    /**
     * Returns null while unbound, so each caller checks the result before using it.
     */
    @Nullable
    private Presenter getPresenter() {
        if (isBound())
            return getPresentationService().getPresenter();
        else
            return null;
    }

    private void onDrawingModeButtonClick(View view) {
        togglePopover(Panel.DRAW);
    }

    private void showPresentationStatus(Session presentation) {
        setupMenuButtons();
        onPresentationDataReceived(presentation);

        // A session in mode 2 gets a cover whose start button calls onStartButtonClick.
        if (presentation.getMode() == 2)
            fillPresentationCover("Click below to start",
                    getString(R.string.start_presentation_button), this::onStartButtonClick);

    }

    private void onInfoButtonClick(View view) {
        togglePopover(Panel.INFO);
    }

    /**
     * Starts the presentation before the slides are shown.
     */
    private void onStartButtonClick(View view) {
        if (getPresenter() != null)
            getPresenter().startPresenting();
        showPresentation();
    }

    private void setStatusText(String message) {
        debugSelfEndpointText.setText(message);
    }

    /**
     * Called from the presenter status listener attached in onServiceBound; each state maps to one
     * screen, and states not listed are ignored.
     */
    private void handleStatusChange(Presenter presenter, PresentationState status) {
        switch (status) {
            case PRESENTATION_READY:
                Session presentation = presenter.getPresentation();
                showPresentationStatus(presentation);
                break;
            case NONE:
                // For NONE the setup form opens, with the same argument keys that
                // PresentationSetupFragment reads for the id and the name.
                Bundle setupArgs = new Bundle();
                setupArgs.putLong("presentation_id", presentationId);
                setupArgs.putString("presentation_name", presentationName);
                PresentationSetupFragment setupFragment;
                setupFragment = new PresentationSetupFragment();
                setupFragment.setArguments(setupArgs);
                showFragment(setupFragment, true, "setupFragment");
                break;
            case PRESENTATION_FINISHED:
                showPresentationCover(getString(R.string.screen_terminated_by_presenter_message));
                break;
            case PRESENTATION_ERROR:
                showError(presenter.getError());
                break;
        }
    }

    private void applyViewingState(Viewer viewer) {
        onPresentationReady(viewer.getPresentationData());
    }

    private void handleViewingStatus(Viewer viewer, PresentationState status) {
        switch (status) {
            case PRESENTATION_READY:
                // Only applyViewingState is posted to the UI thread; setupMenuButtons and
                // showPresentation run on the thread that delivered the status.
                UiUtils.runOnUiThread(() -> applyViewingState(viewer));
                setupMenuButtons();
                showPresentation();
                break;
            case PRESENTATION_ERROR:
                // An error shows its message and then leaves the viewer.
                showError(viewer.getError());
                exitViewer(true);
                break;
        }
    }

    /**
     * Tapping the button of the panel already open closes it; any other panel is opened.
     */
    private void showOrHidePopover(Panel button) {
        if (button == currentPanel)
            hidePopover(button);
        else
            showPopover(button);
    }

    /**
     * Packs the launch values into the fragment arguments, which Android keeps when it recreates
     * the fragment.
     */
    public static ViewerFragment newInstance(long presentationId, String presentationName, String mode, int firstSlideNumber) {

        Bundle args = new Bundle();
        args.putLong("presentation_id", presentationId);
        args.putString("presentation_name", presentationName);
        args.putInt("open_at_slide", firstSlideNumber);
        args.putString("mode", mode);
        ViewerFragment fragment = new ViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void onInfoPopoverClose(View view) {
        hidePopover(currentPanel);
    }

    private void setDrawingMode(boolean on) {
        colorSelector.setVisibility(on ? View.VISIBLE : View.GONE);
        // Pager touch is turned off while drawing so strokes are not read as swipes.
        viewPager.setRespondToTouch(!on);
        colorSelector.animateShow(on);
        DrawCanvas canvas = getDrawingBoard();
        // With a drawing board the selector is linked to it and its current color is applied when
        // drawing starts; without one, only the selector and the pager change.
        if (canvas != null) {
            canvas.setActive(on);
            if (on)
                canvas.setColor(colorSelector.getCurrentColor());
            colorSelector.setDrawCanvas(canvas);
        }
    }

    private void onDrawPopoverClose(View view) {
        hidePopover(currentPanel);
    }

    private void setupColorSelector() {
        if (getActivity() == null) return;

        // Only the close action is handled here, and it leaves drawing mode; selection and delete
        // do nothing in this listener.
        colorSelector.addListener(new ColorSelectorView.ColorSelectionListener() {
            @Override
            public void onColorSelected(View button, String color, int position) {
            }

            @Override
            public void onCloseClicked() {
                setDrawingMode(false);
            }

            @Override
            public void onDeleteClicked() {
            }
        });

    }

    private void showLoadingOverlay() {
        View loadingView = rootView.findViewById(R.id.loading_animation_container);
        showLoading(loadingView);
    }

    /**
     * The reverse of showPopover: the bar animates back to its full width, and the menu buttons
     * reappear when the animation ends.
     */
    @Override
    void hidePopover(Panel button) {
        super.hidePopover(button);
        View buttonBar = getRightOptionsBar();
        if (button == Panel.INFO) {
            int collapsedWidth = buttonSize + margin;
            // Example: with buttonSize 48, margin 8 and buttonCount 4, the bar grows from 48 + 8 =
            // 56 to 4 * 48 + 8 = 200.
            int fullWidth = buttonCount * buttonSize + margin;
            View popover = attendeePopover;
            AnimatorListenerAdapter popoverAnimatorListener;
            popoverAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animatePopover(popover, Gravity.END, false, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    updateMenuVisibility(true);
                }
            };
            animateWidth(buttonBar, collapsedWidth, fullWidth, popoverAnimatorListener);
        } else if (button == Panel.DRAW) {
            int fullWidth = buttonSize * buttonCount + buttonCount;
            AnimatorListenerAdapter popoverAnimatorListener;
            popoverAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    updateMenuVisibility(true);
                    setDrawingMode(false);
                }
            };
            animateWidth(buttonBar, popoverWidth, fullWidth, popoverAnimatorListener);
        }
    }

    @Override
    protected void setupMenuButtons() {
        super.setupMenuButtons();
        Mode presentationMode = getPresentationMode();
        View buttonBar = getRightOptionsBar();
        ViewGroup.LayoutParams barParams = buttonBar.getLayoutParams();
        // Only the presenter gets the draw and info buttons, so the bar widens by two buttons.
        // Example: with base 3, buttonSize 48 and margin 8 there are 5 buttons and the bar is 5 *
        // 48 + 8 = 248 wide.
        if (presentationMode == Mode.PRESENTING) {
            buttonCount = baseButtonCount + 2;
            int width = buttonSize * buttonCount + margin;

            barParams.width = width;
            drawingModeButton.setOnClickListener((view) -> {
                onDrawingModeButtonClick(view);
            });
            infoButton.setOnClickListener((view) -> {
                onInfoButtonClick(view);
            });
        }

        // Runs in every mode, so the bar always ends up in its closed-menu layout.
        updateMenuVisibility(true);
    }

    @Override
    void togglePopover(Panel button) {
        boolean needsHide;
        // When a different panel is open it is closed first, and the new one is toggled 600 ms
        // later through the recycler view's message queue so the close animation can play;
        // otherwise it toggles at once.
        if (currentPanel != Panel.NONE && currentPanel != button) {
            hidePopover(currentPanel);
            needsHide = true;
        } else
            needsHide = false;

        Runnable showTask = () -> showOrHidePopover(button);
        if (needsHide)
            attendeeRecyclerView.postDelayed(showTask, 600);
        else
            showTask.run();
    }

    @Override
    public void onBackPressed() {
        // An open panel takes the back press; only a later press reaches the setup-form check and
        // the base handling.
        if (currentPanel != Panel.NONE) {
            hidePopover(currentPanel);
            return;
        }

        FragmentActivity mainActivity = getActivity();
        FragmentManager mainFm = mainActivity.getSupportFragmentManager();
        List<Fragment> mainFragments = mainFm.getFragments();
        // If the setup form is the last fragment in the activity's manager, it is popped before
        // super.onBackPressed runs.
        Fragment topFragment = mainFragments.get(mainFragments.size() - 1);
        if (topFragment instanceof PresentationSetupFragment) {
            mainFm.popBackStack();
        }
        super.onBackPressed();
    }

    protected void handleSlideSelected(int position) {
        // Page types come from the pager adapter. On type 20 the session records the page and the
        // presenter, when there is one, ends the presentation, and both bars are shown. On type 21
        // both bars are hidden, and other types leave them as they are.
        int type = pagerAdapter.getPageType(position);
        if (type == 20) {
            Session presentation = presentationService.getPresentation();
            if (presentation != null)
                presentation.setPage(position);

            if (getPresenter() != null)
                getPresenter().endPresentation();

            setRightBarVisible(true);
            setOptionsBarVisible(true);
        } else if (type == 21) {
            setRightBarVisible(false);
            setOptionsBarVisible(false);
        }
    }

    @Override
    public void onSetupConfirmed(String presentationTitle, final UserInfo owner, boolean clearOldState,
                                 boolean enableRegistration, boolean testMode, String place) {
        // Ignored while the service is not bound, so a confirmation that arrives after an unbind
        // starts nothing.
        if (isBound()) {
            showLoadingOverlay();
            getPresentationService().startPresenting(presentationId, presentationTitle, owner,
                    clearOldState, enableRegistration, testMode, place);
        }
    }

    /**
     * The setup form's shown and cancelled events need no action here.
     */
    @Override
    public void onSetupShown() {
    }

    @Override
    public void onSetupCancelled() {
    }

    @Override
    protected void loadPresentation(Mode mode) {
        // Only resets the color selector: it is hidden and its close listener is registered.
        if (colorSelector != null) {
            colorSelector.animateShow(false);
            setupColorSelector();
        }
    }

    @Override
    protected void onServiceBound(PresentationService service) {
        if (getPresentationMode() == Mode.PRESENTING) {
            Presenter presenter = presentationService.getPresenter();
            // Chat messages from the presenter are shown in the status text view.
            presenter.setChatListener((message) -> {
                setStatusText(message);
            });
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                // When the activity was launched with PresentationService.newAction and the last
                // presentation has finished, the service state is cleared before the status
                // listener is attached.
                if (intent.getAction() != null && intent.getAction().equals(PresentationService.newAction)) {
                    if (presenter.getState() == PresentationState.PRESENTATION_FINISHED)
                        presentationService.clearState();
                }
            }
            presenter.attachListener((status) -> {
                handleStatusChange(presenter, status);
            });
        } else if (getPresentationMode() == Mode.VIEWING || getPresentationMode() == Mode.VIEWING_WATCHED) {
            Viewer viewer = presentationService.startViewing(presentationId, getPresentationMode());
            setupMenuButtons();
            viewer.setListener((status) -> {
                handleViewingStatus(viewer, status);
            }, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may return no view, and then none of the lookups below happen.
        if (rootView == null)
            return null;

        attendeePopover = rootView.findViewById(R.id.attendee_list_popover);
        attendeeRecyclerView = rootView.findViewById(R.id.attendees_recycler_view);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                handleSlideSelected(position);
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        return rootView;
    }

    @Override
    protected void onPresentationDataReceived(Session presentation) {
        super.onPresentationDataReceived(presentation);
        // Mode 3 sessions carry a tracked page. The pager jumps there with the page listener
        // detached, so this programmatic move does not run handleSlideSelected, which on a type 20
        // page would end the presentation.
        if (presentation.getMode() == 3) {
            PageState tracking = presentation.getInfo();
            viewPager.removeOnPageChangeListener(pageChangeListener);
            viewPager.setCurrentItem(tracking.page, false);
            viewPager.addOnPageChangeListener(pageChangeListener);
            if (tracking.hasQuizTag()) {
                // The tag is split on ':' and the second part is read as a page id; for example
                // "quiz:42" looks up the page with id 42. This second jump runs with the listener
                // attached and animates.
                String[] tagParts = tracking.quizTag.split(":");
                if (tagParts[0].startsWith("quiz")) {
                    long quizKey = Long.parseLong(tagParts[1]);
                    int quizPosition = pagerAdapter.getIndexForId(quizKey);
                    // -1 means the adapter has no page with that id, and then the pager stays
                    // where it is.
                    if (quizPosition != -1)
                        viewPager.setCurrentItem(quizPosition);
                }
            }
        }
    }

    @Override
    void updateMenuVisibility(boolean close) {
        super.updateMenuVisibility(close);
        // The color selector is hidden on every call; setDrawingMode is what shows it again.
        colorSelector.setVisibility(View.GONE);
        Mode mode = getPresentationMode();
        // close true shows the presenter's draw and info buttons and false hides them; in other
        // modes these buttons are left alone.
        if (close) {
            if (mode == Mode.PRESENTING) {
                drawingModeButton.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.VISIBLE);
            }
        } else if (mode == Mode.PRESENTING) {
            drawingModeButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
        }
    }

    @Override
    void showPopover(Panel button) {
        super.showPopover(button);
        View buttonBar = getRightOptionsBar();
        // For INFO the bar shrinks from full width to one button. As it starts, the attendee
        // popover slides in with a loading message, and once the popover is in, the attendees are
        // fetched.
        if (button == Panel.INFO) {
            int fullWidth = buttonCount * buttonSize + margin;
            int collapsedWidth = buttonSize + margin;
            AnimatorListenerAdapter popoverAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    TextView messageLabel = rootView.findViewById(R.id.attendee_list_popover_message);
                    messageLabel.setVisibility(View.VISIBLE);
                    messageLabel.setText(R.string.attendee_list_loading_message);
                    animatePopover(attendeePopover, Gravity.END, true, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            PresentationService.Session session = presentationService.getPresenter();
                            // Stops quietly if there is no presenter or no session to ask.
                            if (session == null) return;
                            Session presentation = session.getPresentation();
                            if (presentation == null) return;
                            // new Handler() uses the looper of the thread running this animation
                            // callback. An empty list shows the empty message, and any other list
                            // hides the label.
                            presentation.fetchAttendees(new Session.AttendeeListener() {
                                @Override
                                public void onAttendees(List<Attendee> attendees) {
                                    attendeeRecyclerView.setAttendees(attendees);
                                    if (attendees.isEmpty()) {
                                        messageLabel.setVisibility(View.VISIBLE);
                                        messageLabel.setText(R.string.attendee_list_empty_message);
                                    } else {
                                        messageLabel.setVisibility(View.GONE);
                                    }
                                }
                            }, new Handler());
                        }
                    });
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    updateMenuVisibility(false);
                }
            };
            animateWidth(buttonBar, fullWidth, collapsedWidth, popoverAnimatorListener);
            // The shared close button is bound again for each panel, so it always closes whichever
            // panel opened last.
            closeButton.setOnClickListener((view) -> {
                onInfoPopoverClose(view);
            });
        } else if (button == Panel.DRAW) {
            int fullWidth = buttonSize * buttonCount + buttonCount;
            int drawWidth = popoverWidth;
            AnimatorListenerAdapter popoverAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    updateMenuVisibility(false);
                    setDrawingMode(true);
                }
            };
            animateWidth(buttonBar, fullWidth, drawWidth, popoverAnimatorListener);
            closeButton.setOnClickListener((view) -> {
                onDrawPopoverClose(view);
            });
        }
    }

}
