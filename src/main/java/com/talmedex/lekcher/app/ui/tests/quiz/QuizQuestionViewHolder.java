package com.talmedex.lekcher.app.ui.tests.quiz;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;

/**
 * A view holder for a quiz question item.
 */
class QuizQuestionViewHolder extends RecyclerView.ViewHolder {
    TextView questionText;
    TextView titleText;

    /**
     * Constructor.
     *
     * @param itemView A view.
     */
    QuizQuestionViewHolder(View itemView) {
	super(itemView);
	
	// Both views are looked up once here, so binding does not search the view tree again.
	questionText = itemView.findViewById(R.id.quiz_question_text);
	titleText = itemView.findViewById(R.id.quiz_title_text);
    }
    
}
