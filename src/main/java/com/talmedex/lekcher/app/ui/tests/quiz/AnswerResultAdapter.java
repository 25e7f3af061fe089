/*
 * Shows the options of one quiz question as result rows, each with its share of the answers and a
 * tinted border. setQuestion loads the options and must come before any bind, because every bind
 * reads the question's slot. putAnswerCounts merges per-option counts, which countsFor turns into
 * a count and a total. setHighlightCorrect switches correct options to the primary color and
 * rebinds all rows.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.app.ui.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AnswerResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * When true, correct options get the primary color instead of the question's slot color.
   */
  private boolean highlightCorrect;

  /**
   * Answer counts keyed by option id; stays null until the first putAnswerCounts, so until then
   * every row shows zero of zero.
   */
  @Nullable private LongSparseArray<Integer> answerCounts;

  private int selectedIndex;

  private Question question;

  /**
   * Working copy of the current question's options, cleared and refilled by setQuestion.
   */
  private List<QuizOption> items = new ArrayList<>();

  /** Returns the answer count for the option and the total of all answer counts. */
  private int[] countsFor(long optionId) {

    // An option with no entry gets {0, 0} even when other options have counts; otherwise the total
    // sums every stored count, so counts {A: 3, B: 1} give {3, 4} for A and {1, 4} for B.
    if (null != answerCounts && answerCounts.get(optionId) != null) {
      int possibles = 0;
      for (int i = 0; i < answerCounts.size(); i++) {
        possibles += answerCounts.valueAt(i);
      }
      return new int[] {answerCounts.get(optionId), possibles};
    } else {
      return new int[2];
    }
  }

  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }

  public void setHighlightCorrect(boolean setting) {
    this.highlightCorrect = setting;
    notifyDataSetChanged();
  }

  public void setQuestion(Question question) {
    this.question = question;
    items.clear();
    Collections.addAll(items, question.getOptions());
    notifyDataSetChanged();
  }

  /**
   * Merges into the existing counts: keys already present are overwritten, new keys are added and
   * none are removed. Rows show the new values only when they are next bound, for example after
   * setHighlightCorrect or setQuestion notify.
   */
  public void putAnswerCounts(Map<Long, Integer> counts) {
    if (answerCounts == null) {
      answerCounts = new LongSparseArray<>();
    }

    for (Map.Entry<Long, Integer> entry : counts.entrySet()) {
      answerCounts.append(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public int getItemCount() {
    return (null == items) ? 0 : items.size();
  }

  @Override
  public long getItemId(int position) {
    return items.get(position).getId();
  }

  @Override
  public int getItemViewType(int position) {

    // Every row has the same view type, so onBindViewHolder can cast each holder to
    // AnswerViewHolder.
    return 1;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
    final QuizOption option = items.get(position);
    final AnswerViewHolder answerViewHolder = (AnswerViewHolder) holder;

    int[] counts = countsFor(option.getId());
    answerViewHolder.setProgress(counts[0], counts[1]);

    final Spanned item = Slide.HtmlUtils.toSpanned(items.get(position).getText());
    answerViewHolder.answerText.setText(item);
    Drawable currentBackground;
    int colorValue;
    // Both branches pick a color, so a recycled row never keeps the tint of the option it showed
    // before.
    if (highlightCorrect && option.isCorrect()) {
      colorValue =
          answerViewHolder.itemView.getResources().getColor(R.color.colorPrimary);
      currentBackground = answerViewHolder.border.getBackground();
    } else {
      // The slot is used as an index into ColorUtils.colorNames, so it must lie inside that array.
      String value = ColorUtils.colorNames[question.getSlot()];
      currentBackground = answerViewHolder.border.getBackground();
      colorValue = ColorUtils.toColor(value);
    }
    // SRC_ATOP recolors only the pixels the border drawable already draws, so its shape is kept.
    currentBackground.setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
  }

  @Override
  @NonNull
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    final View view =
        layoutInflater.inflate(R.layout.answer_result_attendee_item_layout, parent, false);
    return new AnswerViewHolder(view);
  }
}
