/*
 * Feeds a ViewPager with one QuestionCardFragment per question of a quiz slide, or a single
 * EmptyQuestionFragment page when the slide has no questions or none is set. setQuiz copies the
 * slide's question array into a local list and notifies the pager. Because every page reports
 * POSITION_NONE, each notify makes the pager drop and recreate all its pages from getItem. Each
 * card receives its question and the whole slide as serialized arguments.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.app.ui.browse.items.SimpleEmptyView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Supplies one question card page per question of the quiz, or an empty page when there are none.
 */
class QuestionPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Snapshot of the slide's questions taken in setQuiz; it does not track later edits to the
     * slide until setQuiz runs again.
     */
    private ArrayList<Question> questions = new ArrayList<>();
    private Slide quiz;

    QuestionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    Question getQuestion(int pos) {
        return questions.get(pos);
    }

    /**
     * Linear search by equals that returns the index of the first match, so with duplicate equal
     * questions the earliest page wins.
     */
    public int getQuestionPosition(@NonNull Question q){
        int index = 0;
        for (Question sq : questions) {
            if(sq.equals(q)){
                return index;
            }
            index++;
        }

        // When no question matches, this returns PagerAdapter's default position for an object
        // rather than a list index.
        return super.getItemPosition(q);
    }

    /**
     * A null slide empties the list, so the pager then shows only the empty page.
     */
    public void setQuiz(Slide quiz) {
        this.quiz = quiz;
        questions.clear();
        if (this.quiz != null) {
            Collections.addAll(questions, this.quiz.getQuestions());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty quiz still counts one page so the pager has somewhere to show the empty-state
        // view.
        if (questions.size() == 0) {
            return 1;
        } else {
            return questions.size();
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (questions.size() == 0) {
            return new EmptyQuestionFragment();
        } else {

            Bundle args = new Bundle();
            // The card fragment reads these two keys back from its arguments, so they must stay in
            // step with it.
            args.putSerializable("question_to_edit", getQuestion(position));
            args.putSerializable("quiz_to_edit", this.quiz);
            QuestionCardFragment sourceQuestion = new QuestionCardFragment();
            sourceQuestion.setArguments(args);
            return sourceQuestion;
        }

    }

    /**
     * Reporting every page as gone forces the pager to rebuild all fragments on each
     * notifyDataSetChanged, which is how a new question list becomes visible.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public
    @Nullable
    CharSequence getPageTitle(int position) {
        if (questions.size() == 0) {
            return "";
        } else {
            // Titles are 1-based: position 0 shows "Question 1".
            CharSequence title = "Question " + (position + 1);
            return title;
        }
    }

    @Override
    public float getPageWidth(int position) {
        return 1;
    }

    public static class EmptyQuestionFragment extends Fragment
    {
        /**
         * The empty-state view is built in code rather than inflated, then filled with the
         * no-questions message and icon.
         */
        SimpleEmptyView emptyView;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
        {
            emptyView = new SimpleEmptyView(getContext(), null);
            SimpleEmptyView.EmptyViewState state = new SimpleEmptyView.EmptyViewState();
            state.message = getString(R.string.questions_empty_text);
            state.iconRes = R.drawable.empty_state_no_quiz;
            emptyView.setEmptyViewValues(state);
            return emptyView;
        }
    }
}
