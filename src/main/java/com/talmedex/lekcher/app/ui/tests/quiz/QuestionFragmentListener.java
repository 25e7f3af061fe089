/*
 * Contract between quiz question fragments and their host: fragments ask it to open the editor,
 * move questions through the clipboard, add or remove questions, and read or replace its quiz, and
 * they register one visibility listener with it.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import com.talmedex.lekcher.api.Clipboard;
import com.talmedex.lekcher.api.nearby.Question;

public interface QuestionFragmentListener {
    public void openQuestionEditor(Question q);

    public void copyToClipboard(Clipboard.ClipboardContent content);

    public void cutToClipboard(Clipboard.ClipboardContent content);

    void addQuestion(Question newQ);

    void removeQuestion(Question q);

    /**
     * QuizEditorFragment passes its paste-button listener here on attach and null on detach.
     */
    void setVisibilityListener(VisibilityListener listener);

    QuizItem getQuiz();

    void setQuiz(QuizItem quiz);

    boolean hasClipboardQuestion();

    public static interface VisibilityListener {
        public void setVisible(boolean visible);
    }
}
