/*
 * Shows one question to attendees. Position 0 is a header with the question text, and each later
 * position is one of the question's options, so the option index is position minus one.
 * setQuestion loads the options and a QuestionMode; in ANSWER mode it clears every option's
 * correct flag first, so the attendee's radio pick is the only flag set. COLLECT mode hides the
 * radio and keeps the progress bar and counter, while the other modes hide those and keep the
 * radio. The question's slot colour tints the header text and the option borders.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.api.nearby.Slide.HtmlUtils;
import com.talmedex.lekcher.app.ui.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnswerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<QuizOption> answers = new ArrayList<>();
    /**
     * Holds every option holder created, filled in onCreateViewHolder, so a pick can uncheck and
     * redraw the others.
     */
    private List<AnswerViewHolder> answerViews = new ArrayList<>();
    private boolean answersChecked;
    private QuizOption selectedAnswer;
    private Question question;
    private QuestionMode mode;

    /**
     * Unchecks every other created row and redraws each indicator, then moves the correct flag to
     * the picked option, so after a pick only that option is flagged.
     */
    private void onAnswerChecked(AnswerViewHolder holder, QuizOption answer, View view) {
        for (AnswerViewHolder viewHolder : answerViews) {
            if (holder != viewHolder) {
                viewHolder.radio.setChecked(false);
            }
            viewHolder.updateIndicator();
        }

        for (QuizOption option : answers) {
            option.setCorrect(false);
        }
        answer.setCorrect(true);

        for (QuizOption option : answers) {
            Log.d("Adapter", option.getText() + ", checked: " + option.isCorrect());
        }
    }


    List<QuizOption> getAnswers() {
        return answers;
    }

    public void setQuestion(Question question, QuestionMode answerMode) {

        this.question = question;
        // Clearing first makes a repeat call replace the options rather than append to them.
        answers.clear();
        this.mode = answerMode;
        boolean answering = mode == QuestionMode.ANSWER;

        // In ANSWER mode every option starts unpicked; other modes keep the flags as given, which
        // lets READONLY show the right option checked.
        if (answering) {
            QuizOption[] options = question.getOptions();
            for (QuizOption option : options) {
                option.setCorrect(false);
            }
        }
        this.answersChecked = !answering;
        Collections.addAll(answers, question.getOptions());
        notifyDataSetChanged();

    }

    /**
     * Sets the option whose text bind draws in blue; it is matched with equals.
     */
    void setSelectedAnswer(QuizOption option) {
        this.selectedAnswer = option;
    }

    @Override
    public int getItemCount() {
        // Adds one extra row for the question header.
        return answers.size() + 1;
    }

    /**
     * The stable ids SimpleQuestionView asks for: the question's id for the header and each
     * option's own id, so a row scrolled back in is never another option's row.
     */
    @Override
    public long getItemId(int position) {
        // Position 0 takes the question's id; position 3 takes the id of answers.get(2).
        return position == 0 ? question.getId() : answers.get(position - 1).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the header type and 1 the option type; onCreateViewHolder picks the layout by these
        // same values.
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        // The question's slot indexes ColorUtils.colors, and the colour string is parsed again at
        // each use.
        String color = ColorUtils.colors[question.getSlot()];
        if (vh.getItemViewType() == 0) {
            QuizQuestionViewHolder holder = (QuizQuestionViewHolder) vh;
            Spanned fromHtml = HtmlUtils.toSpanned(question.getText());
            holder.questionText.setText(fromHtml);
            holder.questionText.setTextColor(ColorUtils.parseColor(color));
            holder.titleText.setTextColor(ColorUtils.parseColor(color));
        } else {
            QuizOption answer = answers.get(position - 1);
            AnswerViewHolder holder = (AnswerViewHolder) vh;
            int val = position - 1;
            holder.border.getBackground().setColorFilter(ColorUtils.parseColor(color), PorterDuff.Mode.SRC_ATOP);
            // Builds the letter label from the index: 0 gives A and 2 gives C.
            holder.counterText.setText(String.valueOf((char) ('A' + val)));
            holder.radio.setOnClickListener(view -> onAnswerChecked(holder, answer, view));
            // COLLECT rows show results instead of a radio; in every other mode the result views
            // are hidden.
            if (mode == QuestionMode.COLLECT) {
                holder.radio.setVisibility(View.GONE);
            } else {
                holder.progress.setVisibility(View.GONE);
                holder.counter.setVisibility(View.GONE);
            }
            Spanned fromHtml = HtmlUtils.toSpanned(answers.get(val).getText());
            Spannable spannable = new SpannableString(fromHtml);
            // Draws the chosen option's whole text in blue over its HTML styling.
            if (selectedAnswer != null && selectedAnswer.equals(answer)) {
                spannable.setSpan(new ForegroundColorSpan(Color.BLUE), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.answerText.setText(spannable);
            // Set on every bind, so a row bound to another option never keeps the radio of the one
            // before; in ANSWER mode the flag is the attendee's own pick.
            holder.radio.setChecked(answer.isCorrect());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_text_item_layout, parent, false);
            return new QuizQuestionViewHolder(questionView);
        } else {
            View answerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.answer_attendee_item_layout, parent, false);
            AnswerViewHolder viewHolder = new AnswerViewHolder(answerView);
            answerViews.add(viewHolder);
            return viewHolder;
        }
    }

}
