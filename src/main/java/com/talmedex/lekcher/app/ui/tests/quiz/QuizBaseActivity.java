/*
 * Base for quiz screens that keeps the current quiz and applies question edits and clipboard
 * operations to it. Adds and removes go through PresentationManager, using the quiz's presentation
 * and its resolved slide id. Afterwards the quiz creator fragment, found by the tag
 * "quiz_creator_fragment", is told which question to select if it is attached. Copy and cut store
 * content in the application-wide clipboard. Paste clones that content into the current quiz,
 * removes the originals if they were cut, then empties the clipboard. The visibility listener is
 * shown when content is stored and hidden when the clipboard is cleared. Most operations do
 * nothing while no quiz is set, and PresentationException is printed rather than passed on.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talmedex.lekcher.api.Clipboard;
import com.talmedex.lekcher.api.TApplication;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.app.ui.BaseActivity;

public class QuizBaseActivity extends BaseActivity implements QuestionFragmentListener {
  private QuizItem session;
  /**
   * Told to show itself after a copy or cut and to hide after a clear; dropped in onDestroy so it
   * is not held past the activity.
   */
  private QuestionFragmentListener.VisibilityListener listener;

  @Override public void copyToClipboard(final Clipboard.ClipboardContent content) {
    final TApplication app = TApplication.getInstance();
    // A copy records -1 as its source id, while a cut records the quiz's slide id; paste reads the
    // source id only for a cut.
    app.clipboard.setContent(-1, content, Clipboard.ClipboardAction.COPY);
    if(listener != null) {
      listener.setVisible(true);
    }
  }

  @Override public void addQuestion(final Question question) {
    final QuizItem quiz = getQuiz();
    if(quiz == null) {
      return;
    }
    final FragmentManager fm = getSupportFragmentManager();
    try {
      if(fm.findFragmentByTag("question_editor_fragment") != null) {
        // Pops the top back-stack entry synchronously, so the editor is gone before the creator is
        // asked to select the new question.
        fm.popBackStackImmediate();
      }
      PresentationManager.getInstance().addAnswersToSlide(quiz.presentation, quiz.resolveId(), question);
      final Fragment f = fm.findFragmentByTag("quiz_creator_fragment");
      if(f != null && !f.isDetached()) {
        QuizEditorFragment qef = (QuizEditorFragment)f;
        qef.selectQuestion(question, false);
      }

      // Any input method still open from the editor is hidden through the window token of the
      // activity's own root view, which is there with or without the creator.
      View view = getWindow().getDecorView();
      IBinder token = view.getWindowToken();
      InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(token, 0);

    } catch(PresentationException e) {
      e.printStackTrace();
    }
  }

  @Override public void removeQuestion(final Question question) {
    final QuizItem quiz = getQuiz();
    if(quiz == null) {
      return;
    }
    try {
      PresentationManager.getInstance().removeAnswersFromSlide(quiz.presentation, quiz.resolveId(), question);
      final Fragment f = getSupportFragmentManager().findFragmentByTag("quiz_creator_fragment");
      if(f != null && !f.isDetached()) {
        QuizEditorFragment qef = (QuizEditorFragment)f;
        // Passing null clears the creator's selection, because the removed question can no longer
        // be selected.
        qef.selectQuestion(null, false);
      }
    } catch(PresentationException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setVisibilityListener(VisibilityListener listener) {
    this.listener = listener;

  }


  /**
   * The presentation of the quiz being edited, or null before one is set.
   */
  public Presentation getPresentation() {
    return session == null ? null : session.presentation;
  }

  @Override
  public QuizItem getQuiz() {
    return session;
  }

  @Override
  public void setQuiz(QuizItem quiz) {
    this.session = quiz;

  }

  @Override public void openQuestionEditor(final Question question) {
    final FragmentManager fm = getSupportFragmentManager();
    final Fragment f = fm.findFragmentByTag("quiz_creator_fragment");
    if(f != null && !f.isDetached()) {
      QuizEditorFragment qef = (QuizEditorFragment)f;
      qef.openQuestionEditor(question);
    }
  }

  /**
   * Depends only on the shared clipboard, so it can be true while no quiz is set.
   */
  @Override public boolean hasClipboardQuestion() {
    final TApplication app = TApplication.getInstance();
    return app.clipboard.hasContent();
  }

  public void clearClipboard() {
    final TApplication app = TApplication.getInstance();
    app.clipboard.clear();
    if(listener != null) {
      listener.setVisible(false);
    }
  }

  public void pasteItems() {
    final QuizItem quiz = getQuiz();
    if(quiz == null) {
      return;
    }
    // Paste needs both a current quiz and clipboard content; otherwise it returns without changing
    // anything.
    if(!hasClipboardQuestion()) {
      return;
    }
    final Clipboard clipboard = TApplication.getInstance().clipboard;
    Clipboard.ClipboardContent clip = clipboard.getContent();
    Question[] copied;
    Question[] original;
    // A Slide pastes all of its questions. Any other content is cast to Question, so other content
    // types throw ClassCastException here.
    if(clip instanceof Slide) {
      Question[] questions = ((Slide)clip).getQuestions();
      // A quiz cut whole and then emptied by removing its questions leaves nothing to paste.
      if(questions.length == 0) {
        clearClipboard();
        return;
      }
      copied = new Question[questions.length];
      original = new Question[questions.length];
      for(int i = 0; i < questions.length; i++) {
        Question q = questions[i];
        original[i] = q;
        // Clones go into the current quiz, so a copy's source keeps its own objects; the originals
        // are kept so a cut can remove exactly those.
        copied[i] = q.clone();
      }
    } else {
      Question q = (Question)clip;
      original = new Question[]{q};
      copied = new Question[]{q.clone()};
    }
    final FragmentManager fm = getSupportFragmentManager();

    try {
      if(fm.findFragmentByTag("question_editor_fragment") != null) {
        fm.popBackStackImmediate();
      }
      PresentationManager.getInstance().addAnswersToSlide(quiz.presentation, quiz.resolveId(), copied);
      if(clipboard.getAction() == Clipboard.ClipboardAction.CUT) {
        // The source id recorded by cutToClipboard names the slide the cut questions came
        // from, which can differ from the current quiz.
        int quizNum = clipboard.getSourceId();

        // Removes the originals from the source slide id, not from the paste target, so a cut
        // moves questions between slides.
        PresentationManager.getInstance().removeAnswersFromSlide(quiz.presentation, quizNum, original);

      }
      // Selected once the cut is done, so the creator's slides show the source slide as it is now.
      final Fragment f = fm.findFragmentByTag("quiz_creator_fragment");
      if(f != null && !f.isDetached()) {
        QuizEditorFragment qef = (QuizEditorFragment)f;
        // The first pasted clone is selected; for example, a three-question slide selects
        // copied[0], the clone of its first question.
        qef.selectQuestion(copied[0], false);
      }
      // Runs only after a successful paste, so copied content can be pasted once; if
      // PresentationException is thrown, the clipboard keeps its content.
      clearClipboard();
    } catch(PresentationException e) {
      e.printStackTrace();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    listener = null;


  }


  @Override public void cutToClipboard(final Clipboard.ClipboardContent content) {
    final QuizItem quiz = getQuiz();
    if(quiz == null) {
      return;
    }
    final TApplication app = TApplication.getInstance();
    app.clipboard.setContent(quiz.resolveId(), content, Clipboard.ClipboardAction.CUT);
    if(listener != null) {
      listener.setVisible(true);
    }
  }


}
