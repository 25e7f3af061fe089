/*
 * Shows one question in answer mode. onCreate reads the serialized question from the
 * "question_to_view" argument, onCreateView binds it to a new SimpleQuestionView, and onResume
 * asks a hosting ViewerActivity to speak it. getSelectedAnswer reads that view, so it works only
 * after onCreateView.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.app.ui.render.ViewerActivity;

/**
 * Fragment showing a single question of a quiz.
 */
public class QuestionViewerFragment extends Fragment {
    private Question question;
    private SimpleQuestionView questionView;

    /**
     * Get the answer the user picked for this question in this fragment.
     *
     * @return The QuizOption the user picked, which the answer list marks correct.
     */
    @Nullable
    public QuizOption getSelectedAnswer() {
	// Returns the first answer whose isCorrect is true, or null if none is set.
	for (QuizOption option : questionView.getAdapter().getAnswers()) {
	    if (option.isCorrect())
		return option;
	}
	return null;
    }

    @Nullable
    public Question getQuestion() {
	return question;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		// Without arguments the question stays null, and null is what gets bound and spoken.
		if (args!=null)
        	question = (Question) args.getSerializable("question_to_view");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        questionView = new SimpleQuestionView(inflater.getContext());
        questionView.bindQuestion(question, QuestionMode.ANSWER);
        
        return questionView;
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// Speech starts only on API 21 or newer, and only when the host is a ViewerActivity. It
		// runs again on each resume.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			if (getActivity() instanceof ViewerActivity)
				((ViewerActivity) getActivity()).startSpeech(question, this, false);
		}
	}
}
