/*
 * Compact question card that lists answers through AnswerListAdapter in a given QuestionMode. It
 * inflates its layout into itself and configures the answers list. bindQuestion hands the question
 * and mode to the adapter and colours the container from the question's slot. The edit button and
 * options menu button become visible only when showEditButton or setOnMenuClickListener is called.
 * setUserAnswer marks a selection through the adapter.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.app.ui.ColorUtils;

public class SimpleQuestionView extends LinearLayout {
  private AnswerListAdapter answersAdapter;
  private View containerView;
  private View editButton;
  private View rootView;

  public SimpleQuestionView(Context context) {
    super(context);
    initView();
  }

  public SimpleQuestionView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public SimpleQuestionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  private void initView() {
    final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // If no inflater is available, the view stays empty and its fields remain null.
    if(inflater == null) {
      return;
    }
    setOrientation(VERTICAL);
    rootView = inflater.inflate(R.layout.simple_question_view, null);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    addView(rootView, params);

    editButton = rootView.findViewById(R.id.edit_question_button);

    containerView = rootView.findViewById(R.id.question_container);
    final RecyclerView answerRecyclerView = rootView.findViewById(R.id.answers_recycler_view);
        answerRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // View type 1 keeps no holders in the shared pool, so once such a view leaves the 20-view
        // cache it is created anew rather than reused.
        answerRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
        answerRecyclerView.setHasFixedSize(true);
        answerRecyclerView.setItemViewCacheSize(20);
        answerRecyclerView.setDrawingCacheEnabled(true);
        answerRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        answersAdapter = new AnswerListAdapter();
        answersAdapter.setHasStableIds(true);
    answerRecyclerView.setAdapter(answersAdapter);


  }

  public void bindQuestion(final Question question, final QuestionMode mode) {
    // The mode goes to the adapter with the question, so the same card can show a question for
    // editing, answering, read-only display or collecting.
    answersAdapter.setQuestion(question, mode);
    // The slot indexes ColorUtils.slotColors, and the parsed colour fills the container behind the
    // answers.
    String slotColor = ColorUtils.slotColors[question.getSlot()];
    containerView.setBackgroundColor(Color.parseColor(slotColor));
  }

  public void showEditButton() {
    // Nothing here hides the button again, so once shown it stays visible for the life of the
    // view.
    editButton.setVisibility(View.VISIBLE);
  }

  public AnswerListAdapter getAdapter() {
    return answersAdapter;
  }

  public void setOnMenuClickListener(final OnClickListener clickListener) {
    // The button is looked up on each call and made visible whenever a listener is attached.
    View v = rootView.findViewById(R.id.question_editor_options_menu_button);
    v.setVisibility(View.VISIBLE);
    v.setOnClickListener(clickListener);
  }

  public void setUserAnswer(QuizOption selection) {
    // The selection goes straight to the adapter, which decides how the chosen answer is marked.
    answersAdapter.setSelectedAnswer(selection);
  }
}
