/*
 * Shows a quiz slide's questions as pages, and in ANSWER mode collects one option per question and
 * submits them to the PresentationManager singleton. onCreateView reads the slide and mode from
 * arguments, feeds the slide to QuizPagerAdapter and sets up the progress bar, the continue button
 * and the cover screen. In READONLY mode the pages are swiped freely. In the other modes swiping
 * is off, and onContinueClicked moves page by page until it submits on the last one. Between
 * onStart and onStop the fragment listens for quiz events that can show the cover screen over the
 * questions.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cdflynn.android.library.checkview.CheckView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.AnswerStatus;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.api.protocol.events.QuizEvent;
import com.talmedex.lekcher.api.protocol.events.QuizListener;
import com.talmedex.lekcher.app.ui.render.Selectable;
import com.talmedex.lekcher.app.ui.render.ViewerActivity;

import java.util.HashMap;
import java.util.Map;

/** Viewer and collector fragment for quizes. */
public class QuizViewerFragment extends Fragment implements Selectable, QuizListener {
    private QuizPagerAdapter pagerAdapter;
    private QuizViewerPager pager;
    private View rootView;
    private TextView userText;
    private QuestionMode mode;
    private Slide quiz;
    private int currentPage;
    /**
     * Keyed by question, so answering the same question again overwrites the earlier option; it is
     * filled only in ANSWER mode.
     */
    private Map<Question, QuizOption> answers = new HashMap<>();
    boolean needsPageReset;

    /** Creates a new instance of the quiz renderer.
     * @param quiz quiz data.
     * @param mode rendering mode. */
    public static QuizViewerFragment newInstance(Slide quiz, QuestionMode mode) {
        Bundle args = new Bundle();
        args.putSerializable("quiz", quiz);
        // The mode is stored by name and restored with valueOf in onCreateView.
        args.putString("render_mode", mode.name());
        QuizViewerFragment fragment = new QuizViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private PresentationManager getQuizSession() {
        return PresentationManager.getInstance();
    }

    private void onContinueClicked(View continueButton) {
        QuestionViewerFragment currentFragment = pagerAdapter.getCurrentFragment();
        // Outside ANSWER mode no selection is needed and nothing is recorded; the click only
        // advances or submits.
        if (currentFragment != null && mode == QuestionMode.ANSWER) {
            QuizOption selectedOption = currentFragment.getSelectedAnswer();
            if (selectedOption == null) {
                // Blocks the step until an option is chosen. The message is hidden again by the
                // pager's scroll listener.
                rootView.findViewById(R.id.quiz_question_error_text).setVisibility(View.VISIBLE);
                return;
            }

            answers.put(currentFragment.getQuestion(), selectedOption);
        }

        // On the last page the collected answers are sent and the thanks cover shown; a 3-question
        // quiz submits when the click comes on page index 2.
        if (pager.getCurrentItem() >= pagerAdapter.getCount() - 1) {
            submitAnswers(pagerAdapter.getQuiz(), answers);
            updateCoverScreen(AnswerStatus.ANSWERED);
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    // Sends the collected answers of the quiz.
    private void submitAnswers(Slide quiz, Map<Question, QuizOption> answers) {
        getQuizSession().submitQuizAnswers(quiz, answers);
    }

    private void updateProgress(int value, int total) {
        View progressBar = rootView.findViewById(R.id.quiz_viewer_progress);
        View progressBarParent = (View) progressBar.getParent();
        int initialValue = progressBar.getMeasuredWidth();
        // Integer width per question times pages reached. With a parent width of 300 and 4
        // questions, page 1 gives 300 / 4 * 2 = 150. A single question sets width 1.
        int finalValue = total == 1 ? 1 :progressBarParent.getLayoutParams().width / total * (value + 1);
        ValueAnimator widthAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        // Rewrites the bar's layout width on every animation frame, growing or shrinking it from
        // its measured width over 300 ms.
        widthAnimator.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
            layoutParams.width = val;
            progressBar.setLayoutParams(layoutParams);
        });
        widthAnimator.setDuration(300);
        widthAnimator.start();

        TextView pageCounterText = rootView.findViewById(R.id.quiz_viewer_counter_text);
        // Page 1 of 4 shows "2/4".
        pageCounterText.setText((value + 1) + "/" + total);
    }

    // Updates the cover screen reflecting the status of the quiz: if it is already answered or invalid.
    private void updateCoverScreen(AnswerStatus validity) {
        View coverScreen = rootView.findViewById(R.id.answer_cover_screen);
        TextView message = coverScreen.findViewById(R.id.quiz_cover_message);
        if (validity == AnswerStatus.FAILED) {
            message.setText(R.string.ended_cannot_answer_quiz);
            coverScreen.setVisibility(View.VISIBLE);
        } else if (validity == AnswerStatus.ANSWERED) {
            message.setText(R.string.thanks_for_answering);
            coverScreen.setVisibility(View.VISIBLE);
            CheckView checkView = coverScreen.findViewById(R.id.respond_check);
            // The check animation plays only the first time it becomes visible, so repeated
            // ANSWERED updates do not replay it.
            if (checkView.getVisibility() != View.VISIBLE) {
                checkView.setVisibility(View.VISIBLE);
                checkView.check();
            }

        } else if (validity == AnswerStatus.VALID) {
            // Statuses other than FAILED, ANSWERED and VALID leave the cover as it was.
            coverScreen.setVisibility(View.GONE);
        }
    }

    // Selectable interface.
    @Override public boolean isSelected() {
        // Any mode except READONLY counts as selected.
        return mode != QuestionMode.READONLY;
    }

    // QuizListener interface.
    @Override
    public void handleQuizEvent(QuizEvent event) {
        if (event.getEventType() == QuizEvent.QUIZ_FINISHED) {
            // The session's current validity decides the cover, so a finished quiz can show the
            // ended message or the thanks screen.
            updateCoverScreen(PresentationManager.getInstance().getQuizValidity(quiz));
        }
    }

    /**
     * Only the progress bar and counter change here; the pager keeps its current page.
     */
    public void setCurrentPage(int page) {
        currentPage = page;
        updateProgress(page, pagerAdapter.getCount());
    }

    private void updateContinueButton() {
        // The visibility hint can arrive before onCreateView has built the views.
        if (rootView == null) {
            return;
        }

        PresentationManager session = getQuizSession();
        View continueButton = rootView.findViewById(R.id.quiz_viewer_continue_button);
        if (mode == QuestionMode.READONLY) {
            continueButton.setVisibility(View.GONE);
            pager.setRespondToTouch(true);
        } else {
            // If not in readonly mode and the quiz can be answered, show the continue button and disable swiping; then update the cover screen.
            AnswerStatus status = AnswerStatus.VALID;
            if (mode == QuestionMode.ANSWER) {
                // Only ANSWER mode asks the session; COLLECT mode is always treated as VALID.
                status = session.getQuizValidity(quiz);
            }
            if (status == AnswerStatus.VALID) {
                continueButton.setVisibility(View.VISIBLE);
                // Swiping is turned off so that moving forward goes through onContinueClicked and
                // its selection check.
                pager.setRespondToTouch(false);
                continueButton.setOnClickListener(this::onContinueClicked);
            }
            updateCoverScreen(status);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quiz_viewer, container, false);
        pager = (QuizViewerPager) rootView.findViewById(R.id.quiz_view_pager);
        userText = rootView.findViewById(R.id.quiz_user_text);

        pagerAdapter = new QuizPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        Bundle args = getArguments();
        // Without a slide in the arguments no view is created.
        if (args == null)
            return null;
        quiz = (Slide) args.getSerializable("quiz");
        if (quiz == null)
            return null;
        mode = QuestionMode.valueOf(args.getString("render_mode"));

        // Under QuizTestActivity there is no viewer and no attendee to show.
        if (getActivity() instanceof ViewerActivity) {
            ViewerActivity activity = (ViewerActivity) getActivity();
            Attendee user = activity.getAttendee();
            if (user != null)
                userText.setText(user.name);
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll hides the missing-answer message raised by onContinueClicked.
                rootView.findViewById(R.id.quiz_question_error_text).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageSelected(int position) {
                setCurrentPage(position);
            }
        });

        // Pages must exist before updateContinueButton, whose continue handler reads the adapter's
        // count and current fragment.
        pagerAdapter.setQuiz(quiz);
        updateProgress(0, quiz.getQuestions().length);
        updateContinueButton();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsPageReset) {
            // Set from outside through setNeedsPageReset; it resets only the progress display to
            // the first page.
            setCurrentPage(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while started, so handleQuizEvent never touches views of a
        // stopped fragment.
        getQuizSession().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getQuizSession().removeListener(this);
    }

    public void setNeedsPageReset(boolean needsPageReset) {
        this.needsPageReset = needsPageReset;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each visibility change re-reads the quiz validity, so the button and cover match the
        // session when the page is shown.
        updateContinueButton();
    }
}
