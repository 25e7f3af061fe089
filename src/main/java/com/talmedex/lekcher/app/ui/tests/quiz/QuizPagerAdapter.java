/*
 * Supplies one page fragment per question of a quiz slide to a ViewPager. setQuiz copies the
 * slide's question array into the list that getCount and getItem read, and each page is a new
 * QuestionViewerFragment that gets its question through arguments. setPrimaryItem records the page
 * on screen so the owner can read its answer.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.Slide;

import java.util.ArrayList;
import java.util.Collections;

/** Adapter providing the quiz' pages.
 */
class QuizPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Question> questions = new ArrayList<>();
    private QuestionViewerFragment currentFragment;
    private Slide quiz;
    QuizPagerAdapter(FragmentManager fm) {
        // With this behavior only the page on screen is resumed, and pages off screen stop at
        // started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public QuestionViewerFragment getCurrentFragment() {
        return currentFragment;
    }

    Question getQuestion(int index) {
        return questions.get(index);
    }

    public Slide getQuiz() {
        return quiz;
    }

    public void setQuiz(Slide quiz) {
        // A null slide leaves the previous quiz and its pages in place.
        if (quiz == null)
            return;
        this.quiz = quiz;
        questions.clear();
        Collections.addAll(questions, quiz.getQuestions());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putSerializable("question_to_view", getQuestion(position));

        Fragment item = new QuestionViewerFragment();
        item.setArguments(args);
        return item;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 yields "Question 1".
        return "Question " + (position + 1);
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // getCurrentFragment stays null until the first page becomes primary.
        if (getCurrentFragment() != object && object instanceof QuestionViewerFragment) {
            currentFragment = (QuestionViewerFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, so setQuiz
        // never leaves old question fragments on screen.
        return PagerAdapter.POSITION_NONE;
    }
}
