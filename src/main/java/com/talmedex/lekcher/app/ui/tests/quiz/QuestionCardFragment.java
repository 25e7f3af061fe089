/*
 * Shows one quiz question as a card in edit mode, with a menu button that opens a QuizEditMenu for
 * that question and its quiz. onCreate reads both values from the arguments under the same keys
 * QuizEditMenu uses. The menu is built in onCreateView, so it exists before any button press can
 * reach showEditMenu.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.Slide;

public class QuestionCardFragment extends Fragment {

  private QuizEditMenu editMenu;

  private Question question;

  private Slide quiz;

  private void onMenuClicked(View view) {
    showEditMenu();
  }

  private void showEditMenu() {
    // Shown through the child fragment manager under the tag edit_menu, so it belongs to this
    // card.
    editMenu.show(getChildFragmentManager(), "edit_menu");
  }

  /**
   * @param savedInstanceState If the fragment is being re-created from a previous saved state,
   *     this is the state.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      question = (Question) getArguments().getSerializable("question_to_edit");
      quiz = (Slide) getArguments().getSerializable("quiz_to_edit");
    }
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    SimpleQuestionView view = new SimpleQuestionView(inflater.getContext());
    view.bindQuestion(question, QuestionMode.EDIT);
    view.setOnMenuClickListener((menuButton) -> onMenuClicked(menuButton));
    view.showEditButton();
    editMenu = QuizEditMenu.newInstance(quiz, question);
    return view;
  }
}
