/*
 * Holds one attendee answer row: a letter label, the option text, a radio, a selection indicator,
 * and a progress bar with a count for results. Tapping the row's answer button, where the layout
 * has one, runs the radio's click listener and then checks the radio. updateIndicator swaps the
 * indicator's background and mark to match the radio, and setProgress turns a vote count into a
 * share of the bar.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;

class AnswerViewHolder extends RecyclerView.ViewHolder {

    private ImageView indicator;
    TextView answerText;
    TextView counter;
    RadioButton radio;
    ProgressBar progress;
    TextView counterText;
    View border;

    /**
     * callOnClick runs the radio's click listener, which the adapter sets to record the pick,
     * before the radio itself is checked and the indicator redrawn.
     */
    private void onItemClicked(View view) {
        radio.callOnClick();
        radio.setChecked(true);
        updateIndicator();
    }

    /**
     * Derives the indicator from the radio state, so it must be called again after any change to
     * the radio.
     */
    void updateIndicator() {
        if (radio.isChecked()) {
            indicator.setBackgroundResource(R.drawable.quiz_answers_result_selected_rounded_bg);
            indicator.setImageResource(R.drawable.quiz_answer_selected_mark);
        } else {
            indicator.setBackgroundResource(R.drawable.quiz_answers_result_start_rounded_bg);
            indicator.setImageDrawable(null);
        }
    }

    final View itemView;

    AnswerViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.answerText = itemView.findViewById(R.id.answer_readonly_text);
        this.radio = itemView.findViewById(R.id.option_radio);
        this.progress = itemView.findViewById(R.id.answer_overall_progress);
        this.counter = itemView.findViewById(R.id.user_answer_counter);
        Button answerButton = itemView.findViewById(R.id.answer_button);
        this.counterText = itemView.findViewById(R.id.answer_counter_text);
        this.indicator = itemView.findViewById(R.id.answer_indicator);
        this.border = itemView.findViewById(R.id.border);
        // The button is wired only when the layout includes it.
        if (answerButton != null) {
            answerButton.setOnClickListener(this::onItemClicked);
        }
        // A maximum of 100 lets setProgress pass a percentage.
        this.progress.setMax(100);
    }

    void setProgress(int counted, int max) {
        // A max of 0 skips the division and shows 0, leaving the bar where it was.
        if (max == 0) {
            this.counter.setText("0");
        } else {
            // The percentage is integer division rounded down, so 2 of 3 gives 66.
            int percent = counted * 100 / max;
            progress.setProgress(percent);
            counter.setText(String.valueOf(counted));
        }
    }
}
