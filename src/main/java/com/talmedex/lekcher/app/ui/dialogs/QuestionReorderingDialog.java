/*
 * Lets the user drag a quiz's questions into a new order and, on done, writes that order back to
 * the quiz and sends it as a quiz update for the activity's presentation. The quiz slide travels
 * serialized in the arguments, is read in onAttach, and is handed to the adapter in onResume,
 * after createContentView has built the adapter and attached the drag helper to the list. The host
 * must be a QuizBaseActivity; after sending, the editor fragment tagged "quiz_creator_fragment" is
 * refreshed if present.
 */
package com.talmedex.lekcher.app.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.app.ui.tests.quiz.AnswerTouchCallback;
import com.talmedex.lekcher.app.ui.tests.quiz.QuestionReorderAdapter;
import com.talmedex.lekcher.app.ui.tests.quiz.QuizBaseActivity;
import com.talmedex.lekcher.app.ui.tests.quiz.QuizEditorFragment;

public class QuestionReorderingDialog extends BaseDialogFragment {
    private Slide quiz;
    /**
     * Created in createContentView; onResume and onDoneClick use it without a null check, so they
     * rely on the view having been built.
     */
    QuestionReorderAdapter adapter;

    /**
     * Nothing is sent when the list is empty or when there is no activity or presentation, but the
     * dialog is dismissed in every case. A PresentationException is only printed, and the editor
     * fragment is still refreshed afterwards.
     */
    private void onDoneClick(View v) {
        if (adapter.getItemCount() > 0) {
            // The cast throws ClassCastException when the host activity is not a QuizBaseActivity.
            QuizBaseActivity activity = (QuizBaseActivity) getActivity();

            if (activity != null) {
                PresentationManager manager = PresentationManager.getInstance();
                Presentation p = activity.getPresentation();

                if (p != null) {
                    try {
                        // Replaces the quiz's questions with the adapter's current order before
                        // the update is sent, so the sent slide carries the new order.
                        quiz.setQuestions(adapter.getQuestions());
                        manager.sendQuizUpdate(p, quiz);
                    } catch (PresentationException e) {
                        e.printStackTrace();
                    }

                    QuizEditorFragment fragment = (QuizEditorFragment)
                            activity.getSupportFragmentManager().findFragmentByTag("quiz_creator_fragment");

                    if (fragment != null) {
                        fragment.refresh();
                    }
                }
            }
        }
        dismiss();
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Stores the quiz under "quiz" so onAttach can restore it when the fragment is re-created.
     */
    public static QuestionReorderingDialog newInstance(Slide quiz) {
        QuestionReorderingDialog dialog = new QuestionReorderingDialog();
        Bundle args = new Bundle();
        args.putSerializable("quiz", quiz);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    protected View createContentView(@NonNull LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.question_reordering_dialog_layout, null, false);
        TextView titleView = view.findViewById(R.id.title);
        RecyclerView recyclerView = view.findViewById(R.id.question_reordering_recycler_view);
        // The touch callback is built on the adapter so drags reach it, and the same
        // ItemTouchHelper is both given to the adapter and attached to the list.
        adapter = new QuestionReorderAdapter();
        AnswerTouchCallback callback = new AnswerTouchCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setTouchHelper(touchHelper);
        recyclerView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(recyclerView);
        setDoneListener(this::onDoneClick).setCancelListener(this::onCancelClick);

        return view;
    }

    /**
     * The quiz is read here rather than in onCreate; onAttach runs first, so it is set before
     * onResume hands it to the adapter.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();

        if (args != null) {
            quiz = (Slide) args.getSerializable("quiz");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LekDialog);
    }

    /**
     * Passes the quiz to the adapter each time the dialog resumes, relying on the adapter created
     * earlier in createContentView.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.setSlide(quiz);
    }
}
