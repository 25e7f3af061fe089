/*
 * Card that shows one question's results. It inflates its layout into itself and sets up an
 * answers list backed by AnswerResultAdapter. bindQuestion fills the title, text and colours from
 * the question's slot. The remaining setters pass response counts, an expected count and a
 * highlight flag straight to the adapter.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.ui.ColorUtils;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.Slide;

import java.util.Map;

public class ResultQuestionView extends LinearLayout {
  private TextView titleView;
  private TextView questionText;
  private AnswerResultAdapter answersAdapter;
  private CardView cardView;

  public ResultQuestionView(Context context) {
    super(context);
    initView();
  }

  public ResultQuestionView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public ResultQuestionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  /**
   * If no inflater is available, the view stays empty and its fields remain null.
   */
  private void initView() {
    final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if(inflater == null) {
      return;
    }
    setOrientation(VERTICAL);
    final View rootView = inflater.inflate(R.layout.result_question_view, null);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    addView(rootView, params);

    titleView = rootView.findViewById(R.id.question_title);
    questionText = rootView.findViewById(R.id.quiz_question_text);
    cardView = rootView.findViewById(R.id.question_container);
    final RecyclerView answerRecyclerView = rootView.findViewById(R.id.answers_recycler_view);
        answerRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // View type 1 keeps no holders in the shared pool, so once such a view leaves the 20-view
        // cache it is created anew rather than reused.
        answerRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
        answerRecyclerView.setHasFixedSize(true);
        answerRecyclerView.setItemViewCacheSize(20);
        answerRecyclerView.setDrawingCacheEnabled(true);
        answerRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        answersAdapter = new AnswerResultAdapter();
        // Stable ids let the list match answers across updates, which depends on the adapter's
        // getItemId.
        answersAdapter.setHasStableIds(true);
    answerRecyclerView.setAdapter(answersAdapter);

  }

  public void bindQuestion(final Question question, int order) {
    // order is zero-based, so order 0 is titled with the label followed by 1.
    titleView.setText(getContext().getString(R.string.label_question) + " " + (order + 1));
    // The question's slot indexes ColorUtils.slotColors, and the colour string is parsed for the
    // card background; the title and text use its contrast colour to stay readable.
    String slotColor = ColorUtils.slotColors[question.getSlot()];
    titleView.setTextColor(ColorUtils.getContrastColor(slotColor));

    questionText.setText(Slide.HtmlUtils.toSpanned(question.getText()));
    questionText.setTextColor(ColorUtils.getContrastColor(slotColor));
    answersAdapter.setQuestion(question);
    cardView.setCardBackgroundColor(Color.parseColor(slotColor));
  }

  public void setResponses(final Map<Long, Integer> responseCounts) {
    answersAdapter.putAnswerCounts(responseCounts);
  }

  public AnswerResultAdapter getAdapter() {
    return answersAdapter;
  }

  public void setExpectedResponsesCount(int expected) {
    // Passes the expected count to the adapter's setSelectedIndex.
    answersAdapter.setSelectedIndex(expected);
  }

  public void setHighlightCorrects(boolean flag) {
    answersAdapter.setHighlightCorrect(flag);
  }
}
