/*
 * Edits a quiz one slide at a time: a thumbnail gallery picks a slide, and a pager underneath
 * shows that slide's questions as cards. The host activity supplies the quiz through
 * QuestionFragmentListener and must also be a QuizBaseActivity, since the add, paste, fake and
 * open-editor actions cast to it. showQuestionAt is the central path; gallery page changes,
 * selectQuestion and refresh all go through it to update the toolbar subtitle, the gallery and the
 * pager. Attach must come before view creation because onCreateView reads the listener, and detach
 * unregisters the paste-button visibility callback.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.FakeDataSource;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.SlideRenderer;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.app.ui.ActivityLauncher;
import com.talmedex.lekcher.app.ui.BaseActivity;
import com.talmedex.lekcher.app.ui.BaseFragment;
import com.talmedex.lekcher.app.ui.hint.HintChannels;
import com.talmedex.lekcher.app.ui.preview.SlidesThumbGalleryView;
import com.talmedex.lekcher.app.ui.dialogs.QuestionReorderingDialog;

public class QuizEditorFragment extends BaseFragment {
    protected QuizCreatorPager questionPager;
    private QuestionFragmentListener questionListener;
    private View addQuestionButton;
    private View pasteQuestionButton;
    private SlidesThumbGalleryView thumbGallery;
    private QuestionPagerAdapter pagerAdapter;
    private TextView toolbarSubtitle;
    private TextView toolbarTitle;
    private QuestionReorderingDialog reorderDialog;

    @Nullable
    private SlideSet currentQuestion;

    public QuizEditorFragment() {

    }

    /**
     * position is 1-based and overrides the quiz's own resolveId value only when it is positive.
     * For example, moving to gallery page 2 gives position 3, so the subtitle shows 3 and the
     * slide at index 2 is loaded. Passing -1 falls back to resolveId.
     */
    private void showQuestionAt(int position, Question selectQuestion, boolean fromThumbGallery) {
        QuizItem quiz = questionListener.getQuiz();
        int questionsCount = quiz.resolveId();
        if(position > 0) {
            questionsCount = position;
        }

        toolbarTitle.setText(R.string.toobar_quiz_editor_title);
        toolbarSubtitle.setText(getString(R.string.toobar_quiz_editor_subtitle, questionsCount));
        thumbGallery.setPresentation(quiz.presentation);
        if(fromThumbGallery) {
            // The gallery is only moved when the request came from the gallery side; a page change
            // from the gallery itself is already at the right place.
            thumbGallery.setPosition(questionsCount - 1);
        }
        // getSlide may return null, in which case the pager falls back to its single empty page.
        currentQuestion = quiz.presentation.getSlide(questionsCount - 1);

        pagerAdapter.setQuiz(currentQuestion != null ? currentQuestion.getState() : null);
        if (selectQuestion != null) {
            // The found page index is passed straight to the pager, including the base adapter's
            // default value when the question is not on this slide.
            int pos = pagerAdapter.getQuestionPosition(selectQuestion);
            questionPager.setCurrentItem(pos);
        }
    }

    /**
     * Called by the host to show or hide the paste button; registered in onAttach, so it can fire
     * before onCreateView has set the button.
     */
    private QuestionFragmentListener.VisibilityListener visibilityListener = new QuestionFragmentListener.VisibilityListener() {
        @Override
        public void setVisible(boolean visible) {
            pasteQuestionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Adds a generated question through the activity and then tells the pager to rebuild its
     * pages.
     */
    private void onFakeItClick(View btn) {
        FakeDataSource ds = new FakeDataSource();
        Question question = ds.createQuestion();
        QuizBaseActivity act = (QuizBaseActivity) getActivity();
        if (act != null) {
            act.addQuestion(question);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void onCloseClick(View btn) {
        FragmentActivity act = getActivity();
        if (act != null) {
            act.getSupportFragmentManager().popBackStack();
        }
    }

    private void onReorderClick(View btn) {
        // With no current slide there is nothing to reorder, so the click is ignored.
        if(currentQuestion == null){
            return;
        }

        // The dialog is kept in a field so onStop can dismiss it.
        reorderDialog = QuestionReorderingDialog.newInstance(currentQuestion.getState());
        ActivityLauncher.showDialogFragment(getActivity(), reorderDialog, "conversion_failure_dialog");
    }

    private void onAddQuestionClick(View btn) {
        QuizBaseActivity act = (QuizBaseActivity) getActivity();
        if (act != null) {
            // A new question opens an editor with no arguments, unlike openQuestionEditor, which
            // passes the question under the key "question_to_edit".
            QuestionEditorFragment qe = new QuestionEditorFragment();
            act.replaceFragment(qe, false, "question_editor_fragment", true);
        }
    }

    private void onPasteQuestionClick(View btn) {
        QuizBaseActivity act = (QuizBaseActivity) getActivity();
        if (act != null) {
            act.pasteItems();
        }
    }

    /**
     * Gallery pages are 0-based while showQuestionAt expects a 1-based position, hence the +1.
     */
    private void onPageChanged(int lastPage, int page){
        showQuestionAt(page + 1, null, false);
    }

    /**
     * Passes -1 so the slide index comes from the quiz's resolveId, then selects q's page if it is
     * given.
     */
    public void selectQuestion(Question q, boolean fromThumbGallery){
        showQuestionAt(-1, q, fromThumbGallery);
    }

    @Override
    public void goBack(){
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    void openQuestionEditor(Question q) {
        Fragment ft = new QuestionEditorFragment();
        Bundle args = new Bundle();
        args.putSerializable("question_to_edit", q);
        ft.setArguments(args);
        QuizBaseActivity act = (QuizBaseActivity) getActivity();
        if (act != null) {
            act.replaceFragment(ft, false, "question_editor_fragment", true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails fast with a
        // RuntimeException.
        if (context instanceof QuestionFragmentListener) {
            questionListener = (QuestionFragmentListener) context;
            ((QuestionFragmentListener) context).setVisibilityListener(visibilityListener);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnQuestionFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_creator, container,
                false);
        questionPager = view.findViewById(R.id.quiz_creator_questions_pager);
        pagerAdapter = new QuestionPagerAdapter(getChildFragmentManager());
        questionPager.setAdapter(pagerAdapter);

        thumbGallery = view.findViewById(R.id.quiz_slide_thumb_view);
        thumbGallery.setScale(SlideRenderer.PreviewMode.PREVIEW_SMALL);
        thumbGallery.setRespondToTouch(false);

        toolbarTitle = view.findViewById(R.id.quiz_editor_toolbar_title);
        toolbarSubtitle = view.findViewById(R.id.quiz_editor_toolbar_subtitle);

        View btn = view.findViewById(R.id.quiz_editor_fake_it_button);
        btn.setOnClickListener(v -> onFakeItClick(v));

        btn = view.findViewById(R.id.quiz_editor_close_button);
        btn.setOnClickListener(v -> onCloseClick(v));

        btn = view.findViewById(R.id.quiz_reorder_button);
        btn.setOnClickListener(v -> onReorderClick(v));

        addQuestionButton = view.findViewById(R.id.add_question_button);
        addQuestionButton.setOnClickListener(v -> onAddQuestionClick(v));

        pasteQuestionButton = view.findViewById(R.id.paste_question_button);
        // The initial paste button state comes from the host's clipboard; later changes arrive
        // through visibilityListener.
        pasteQuestionButton.setVisibility(
                questionListener.hasClipboardQuestion() ? View.VISIBLE : View.GONE);
        pasteQuestionButton.setOnClickListener(v -> onPasteQuestionClick(v));

        // The first display runs before the gallery's page listener is set, so any callback the
        // gallery raises here cannot reach onPageChanged.
        selectQuestion(null, true);
        thumbGallery.setOnPageChangedListener((l, p) -> onPageChanged(l, p));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering first keeps the host from calling into this fragment's listener after
        // detach.
        questionListener.setVisibilityListener(null);
        questionListener = null;
    }
                              
    @Override
    public void onResume() {
        super.onResume();
        // The window's decor view is the root for the hint anchored at the add-question button;
        // the activity must be a BaseActivity.
        BaseActivity activity = (BaseActivity)getActivity();
        View root = activity.getWindow().getDecorView();
        HintChannels.show(getActivity(), "add_question_hint_channel", root, addQuestionButton).start();
        Log.i("Quiz", "On resume");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing on stop means a reorder dialog never outlives the visible editor.
        if(reorderDialog != null){
            reorderDialog.dismiss();
            reorderDialog = null;
        }
    }

    /**
     * Redisplays the slide given by the quiz's resolveId without selecting a question.
     */
    public void refresh(){
        showQuestionAt(-1, null, false);
    }
}
