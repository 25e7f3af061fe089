/*
 * Hosts a presentation viewer screen. On create it starts PresentationService, forwarding the
 * launching intent's action, and keeps the screen awake. Once the service binds, that action and
 * the intent's "mode" extra choose which viewer fragment to show. Fragments call startSpeech or
 * startSpeechForSlide to read slides aloud. Speech status callbacks then drive an animated
 * indicator that slides in from the bottom of the screen. Setup callbacks from
 * PresentationSetupFragment and the exit requests all end in stopAndExit, either directly or after
 * a confirmation dialog.
 */
package com.talmedex.lekcher.app.ui.render;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.api.nearby.UserInfo;
import com.talmedex.lekcher.api.service.speech.SlideToSpeech;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.BaseActivity;
import com.talmedex.lekcher.app.ui.DialogHelper;
import com.talmedex.libs.ui.utils.UiUtils;

import java.lang.ref.WeakReference;

public class ViewerActivity extends BaseActivity implements PresentationSetupFragment.SetupListener {

    /**
     * Created with the activity, so posts to it run on the thread the activity was built on.
     */
    private Handler handler = new Handler();
    private View speechIndicator;
    /**
     * Id of the utterance this screen last started. Status callbacks for any other id are ignored.
     */
    private String speechUtteranceId;

    private PresentationService.Mode mode;
    private Attendee attendee;
    /**
     * A Question or a SlideSet, kept so that restartSpeech can replay it.
     */
    private Object currentSlide = null;
    /**
     * Held weakly so a remembered fragment does not stay alive only because of this activity.
     */
    private WeakReference<Fragment> viewerFragmentRef = null;
    private PresentationService presentationService;

    protected long presentationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent controllerIntent = new Intent(this, PresentationService.class);
        Intent intent = getIntent();
        // The action is forwarded so the service can react to how the viewer was opened.
        if(intent != null)
            if(intent.getAction() != null)
                controllerIntent.setAction(intent.getAction());
        startService(controllerIntent);

        setContentView(R.layout.activity_viewer);
        setKeepScreenOn(true);

        speechIndicator = findViewById(R.id.text_to_speech_indicator);
        View stopSpeechButton = speechIndicator.findViewById(R.id.stop_speech_button);
        stopSpeechButton.setOnClickListener(this::onStopSpeechClicked);

        // Speech is wired up only on Lollipop or later, matching the @RequiresApi methods below.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            initSpeech();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        setKeepScreenOn(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so that later calls to getIntent in onServiceBound and
        // loadViewerFragment see the newest launch.
        setIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void setKeepScreenOn(boolean on) {
        Window window = getWindow();
        if(on)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initSpeech() {

        PresentationManager manager = getPresentationManager();
        SlideToSpeech slideToSpeech = manager.getSlideToSpeech();
        ImageView voiceIcon = speechIndicator.findViewById( R.id.voice_icon);
        TextView textView = speechIndicator.findViewById( R.id.text);
        TextView detailsView = speechIndicator.findViewById(R.id.details_text);

        if(slideToSpeech != null)
            slideToSpeech.setListener((request, status) -> {
                onSpeechStateChanged(detailsView, textView, voiceIcon, request, status);
            });
    }

    private void onStopSpeechClicked(View view) {
        PresentationManager sessionManager = getPresentationManager();
        SlideToSpeech slideToSpeech = sessionManager.getSlideToSpeech();
        if(slideToSpeech != null)
            slideToSpeech.stop(speechUtteranceId);
    }

    private void setSpeechIndicatorVisible(boolean visible) {

        // Nothing happens if the indicator is already in the requested state, so repeated status
        // updates do not restart the slide animation.
        if(visible == (speechIndicator.getVisibility() == View.VISIBLE))
            return;

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int translationY = UiUtils.dpToPx(getApplicationContext(), 80);

        ViewPropertyAnimator anim;
        AnimatorListenerAdapter listener;

        if(visible) {
            // Starts off-screen, a full screen height plus 80dp down, then slides up to its
            // resting place.
            speechIndicator.setTranslationY(size.y + translationY);
            speechIndicator.setVisibility(View.VISIBLE);
            anim = speechIndicator.animate().translationY(0);
            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    speechIndicator.setTranslationY(0);
                }
            };
        } else {
            // Slides down 80dp, then becomes GONE and resets its offset so the next show starts
            // from a known state.
            anim = speechIndicator.animate().translationY(translationY);
            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    speechIndicator.setVisibility(View.GONE);
                    speechIndicator.setTranslationY(0);
                }
            };
        }

        anim.setListener(listener);

    }

    /**
     * The confirm dialog's yes path; requestExit(true) skips straight to stopping.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        requestExit(true);
    }

    private void onTerminateConfirmed(DialogInterface dialog, int which) {
        stopAndExit();
    }

    private void exitViewer() {
        finish();
    }

    private void stopAndExit() {

        // The session is ended through the bound service or through the singleton manager,
        // depending on isDifferentSession. The activity is finished in both cases.
        if(isDifferentSession()) {
            getBoundService().terminate();
        }
        else {
            getPresentationManager().terminate();
        }
        finish();
    }

    public PresentationManager getPresentationManager() {
        return PresentationManager.getInstance();
    }

    private void updateSpeechUi(SlideToSpeech.SpeechStatus status, TextView detailsView, TextView textView, ImageView voiceIcon, SlideToSpeech.SpeechRequest request) {
        switch(status) {
            case PREPARING: {
                detailsView.setVisibility(View.GONE);
                textView.setText(R.string.tts_analysing_message);
                setSpeechIndicatorVisible(true);
                voiceIcon.setBackgroundResource(R.drawable.analysing_animation_bg);
            } break;
            case STARTED: {
                setSpeechIndicatorVisible(true);
                textView.setText(R.string.tts_speaking_message);
                detailsView.setText( request.getLanguageName());
                detailsView.setVisibility(View.VISIBLE);
                voiceIcon.setBackgroundResource(R.drawable.voice_speech_animation_bg);
            }
            break;
            // An error shows its message, if there is one, and then hides the indicator just as
            // FINISHED does.
            case ERROR:
                if(request.error != null)
                    showProblemDialog(request.error.getMessage(), -1);
                // falls through to hide the indicator
            case FINISHED: {
                detailsView.setVisibility(View.GONE);
                setSpeechIndicatorVisible(false);
            } break;
        }

        // Whatever background the voice icon has is started as a frame animation. It is not
        // started if the background is null.
        AnimationDrawable frameAnimation = (AnimationDrawable) voiceIcon.getBackground();
        if(frameAnimation != null)
            frameAnimation.start();
    }

    private void onSpeechStateChanged(TextView detailsView, TextView textView, ImageView voiceIcon, SlideToSpeech.SpeechRequest request, SlideToSpeech.SpeechStatus status) {
        // Callbacks may come from other threads. Only the active utterance is shown, and the UI
        // change is posted to the handler.
        if(speechUtteranceId != null && speechUtteranceId.equals(request.id))
            handler.post(() -> updateSpeechUi(status, detailsView, textView, voiceIcon, request));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startSpeech(Question question, @Nullable Fragment fragment, boolean forceSpeak) {
        // The slide and fragment are recorded even when dictation is off, so a later restartSpeech
        // can still force speech.
        currentSlide = question;
        viewerFragmentRef = new WeakReference<>(fragment);

        if (!forceSpeak && !AppPreferences.isDictateSlideContents()) return;

        // The running utterance is stopped first so two readings never overlap.
        if(speechUtteranceId != null)
            getPresentationManager().getSlideToSpeech().stop(speechUtteranceId);

        // The preference chooses between translated and raw slide text.
        speechUtteranceId = getPresentationManager().getSlideToSpeech().startQuestion(question, this, fragment, AppPreferences.isRealtimeTranslateSlides() ? SlideToSpeech.TextMode.TRANSLATED_TEXT : SlideToSpeech.TextMode.RAW_TEXT);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startSpeechForSlide(SlideSet slideSet, @Nullable Fragment fragment, boolean forceSpeak) {
        currentSlide = slideSet;
        viewerFragmentRef = new WeakReference<>(fragment);

        if (!forceSpeak && !AppPreferences.isDictateSlideContents()) return;

        if (speechUtteranceId != null)
            getPresentationManager().getSlideToSpeech().stop(speechUtteranceId);

        speechUtteranceId = getPresentationManager().getSlideToSpeech().startSlide(slideSet, this, fragment, AppPreferences.isRealtimeTranslateSlides() ? SlideToSpeech.TextMode.TRANSLATED_TEXT : SlideToSpeech.TextMode.RAW_TEXT);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void restartSpeech() {
        // Replays the last slide with forceSpeak true. The fragment may already be gone, in which
        // case null is passed.
        if(currentSlide != null) {
            if(currentSlide instanceof Question) {
                startSpeech((Question) currentSlide, viewerFragmentRef.get(), true);
            }
            else if(currentSlide instanceof SlideSet) {
                startSpeechForSlide((SlideSet) currentSlide, viewerFragmentRef.get(), true);
            }
        }
    }

    @Override
    protected void onServiceBound(PresentationService service) {

        presentationService = service;

        // A missing action means the service bound without a known launch reason, and no fragment
        // is loaded.
        Intent intent = getIntent();
        if(intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        // The terminate action still shows the viewer, then asks for confirmation. Answering no
        // only closes the dialog.
        if (action.equals(PresentationService.terminateAction)) {
            loadViewerFragment();

            DialogHelper.showConfirmDialog(this, getString(R.string.terminate_presentation_dialog_title),
                    getString(R.string.terminate_presentation_confirm_question),
                    getString(R.string.yes_label),
                    this::onExitConfirmed,
                    getString(R.string.no_label), (dialog, which) -> {
                    }, false, dialog_ -> {});

        }
        else if (action.equals(PresentationService.newAction) ||
                action.equals(PresentationService.resumeAction) ||
                action.equals(PresentationService.viewAction) ||
                action.equals(PresentationService.watchAction)) {
            loadViewerFragment();
        }

    }

    private void loadViewerFragment() {

        Intent intent = getIntent();
        if(intent == null) {
            exitViewer();
            return;
        }

        BaseViewerFragment viewerFragment;
        // -1 when the extra is missing.
        presentationId = intent.getLongExtra("presentation_id", -1);
        String presentationName = intent.getStringExtra("presentation_name");
        String modeStr = intent.getStringExtra("mode");
        int slideIndex;
        if(modeStr == null) {
            exitViewer();
            return;
        }

        // valueOf throws IllegalArgumentException for any string that is not a Mode name.
        PresentationService.Mode mode = PresentationService.Mode.valueOf(modeStr);
        this.mode = mode;

        switch (mode) {
            case PRESENTING:
            case VIEWING:
            case VIEWING_WATCHED:
                slideIndex = intent.getIntExtra("slideIndex", 0);
                viewerFragment = ViewerFragment.newInstance(presentationId, presentationName, this.mode.name(), slideIndex);
                break;
            case ATTENDING:
                // The attendee is also kept in a field so fragments can read it through
                // getAttendee.
                attendee = (Attendee) intent.getSerializableExtra("attendee");
                viewerFragment = AttendeeFragment.newInstance(presentationId, this.mode.name(), attendee);
                break;
            default:
                return;
        }
        // Added under the tag "viewerFragment", which the setup callbacks use to find it.
        showFragment(viewerFragment, true, "viewerFragment", false);
    }

    @Override
    public void onSetupConfirmed(String presentationName, UserInfo owner, boolean clearOldState, boolean enableRegistration, boolean testMode, String place) {

        // The setup fragment is removed before the viewer is told the setup choices.
        Fragment setupFragment = getSupportFragmentManager().findFragmentByTag("setupFragment");
        if(setupFragment != null)
            removeFragment(getSupportFragmentManager(), setupFragment, null);

        Fragment viewerFragment = getSupportFragmentManager().findFragmentByTag("viewerFragment");
        if(viewerFragment != null && viewerFragment instanceof ViewerFragment) {
            ((ViewerFragment) viewerFragment).onSetupConfirmed(presentationName, owner, clearOldState, enableRegistration, testMode, place);
        }
    }

    @Override
    public void onSetupCancelled() {
        requestExit(true);
    }

    @Override
    public void onSetupShown() {

        Fragment viewerFragment = getSupportFragmentManager().findFragmentByTag("viewerFragment");
        if(viewerFragment != null && viewerFragment instanceof ViewerFragment) {
            ((ViewerFragment) viewerFragment).onSetupShown();
        }
    }

    public void requestExit(boolean confirmed) {

        // Exits without asking when the exit is already confirmed, when only viewing, or when
        // presenting but the presenter never left the NONE state. Any other case asks first.
        if(confirmed || mode == PresentationService.Mode.VIEWING || mode == PresentationService.Mode.VIEWING_WATCHED || (mode == PresentationService.Mode.PRESENTING && getBoundService().getPresenter().getState() == PresentationService.PresentationState.NONE)) {
            stopAndExit();
            return;
        }

        DialogHelper.showConfirmDialog(this, getString(R.string.terminate_presentation_dialog_title),
            getString(R.string.terminate_presentation_confirm_question),
            getString(R.string.yes_label),
                this::onTerminateConfirmed,
            getString(R.string.no_label), (dialog, which) -> {
            }, false, dialog_ -> {
            });
    }

    public Attendee getAttendee() {
        return attendee;
    }
}
