/*
 * Bottom-sheet menu for one quiz question, offering remove, edit, copy, cut and cut-all. Each
 * action reads the question or the quiz back from the arguments set by newInstance and forwards it
 * to the host activity when that activity implements QuestionFragmentListener; otherwise the
 * action only closes the sheet. Removal takes two taps: the remove button flips the ViewFlipper to
 * its confirmation child, and only the confirm button removes the question.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.Slide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class QuizEditMenu extends BottomSheetDialogFragment {

  @Override
  @Nullable
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.context_menu_quiz_editor, container, false);

    final ViewFlipper flipper = (ViewFlipper) root.findViewById(R.id.flipper);
    // The first child appears without animation; later flips slide in from the left and out to the
    // right.
    flipper.setAnimateFirstView(false);
    flipper.setDisplayedChild(0);
    flipper.setInAnimation(
        AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right));
    root.findViewById(R.id.menu_remove_question_button)
        .setOnClickListener((view) -> flipper.showNext());
    root.findViewById(R.id.menu_confirm_remove_question_button)
        .setOnClickListener((view) -> onRemoveConfirmed(view));
    root.findViewById(R.id.menu_edit_question_button)
        .setOnClickListener((view) -> onEditClicked(view));
    root.findViewById(R.id.menu_edit_copy_button).setOnClickListener((view) -> onCopyClicked(view));
    root.findViewById(R.id.menu_edit_cut_button).setOnClickListener((view) -> onCutClicked(view));
    root.findViewById(R.id.menu_edit_cut_all_button)
        .setOnClickListener((view) -> onCutAllClicked(view));
    return root;
  }

  private void onRemoveConfirmed(View view) {
    final FragmentActivity activity = getActivity();
    // The activity is taken before dismiss, and the arguments stay readable afterwards, so the
    // removal still reaches the listener once the sheet is closing.
    dismiss();
    if (getArguments() != null) {
      Question question = (Question) getArguments().getSerializable("question_to_edit");
      if (activity instanceof QuestionFragmentListener) {
        ((QuestionFragmentListener) activity).removeQuestion(question);
      }
    }
  }

  private void onEditClicked(View view) {
    final FragmentActivity activity = getActivity();
    if (getArguments() != null) {
      Question question = (Question) getArguments().getSerializable("question_to_edit");
      if (activity instanceof QuestionFragmentListener) {
        ((QuestionFragmentListener) activity).openQuestionEditor(question);
      }
    }
    // Here, as in copy, cut and cut-all, the listener is called first and the sheet is dismissed
    // after.
    dismiss();
  }

  private void onCopyClicked(View view) {
    final FragmentActivity activity = getActivity();
    if (getArguments() != null) {
      Question question = (Question) getArguments().getSerializable("question_to_edit");
      if (activity instanceof QuestionFragmentListener) {
        ((QuestionFragmentListener) activity).copyToClipboard(question);
      }
    }
    dismiss();
  }

  private void onCutClicked(View view) {
    final FragmentActivity activity = getActivity();
    if (getArguments() != null) {
      Question question = (Question) getArguments().getSerializable("question_to_edit");
      if (activity instanceof QuestionFragmentListener) {
        ((QuestionFragmentListener) activity).cutToClipboard(question);
      }
    }
    dismiss();
  }

  /**
   * Passes the whole quiz slide, not a single question, to cutToClipboard.
   */
  private void onCutAllClicked(View view) {
    final FragmentActivity activity = getActivity();
    if (getArguments() != null) {
      Slide quiz = (Slide) getArguments().getSerializable("quiz_to_edit");
      if (activity instanceof QuestionFragmentListener) {
        ((QuestionFragmentListener) activity).cutToClipboard(quiz);
      }
    }
    dismiss();
  }

  /**
   * The keys match the ones QuestionCardFragment reads, so the card can hand its own values
   * straight to the menu.
   */
  public static QuizEditMenu newInstance(Slide quiz, Question question) {

    Bundle args = new Bundle();
    args.putSerializable("question_to_edit", question);
    args.putSerializable("quiz_to_edit", quiz);
    QuizEditMenu fragment = new QuizEditMenu();
    fragment.setArguments(args);
    return fragment;
  }
}
