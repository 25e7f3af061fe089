/*
 * Modes passed with a question to the answer list adapter for display.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

public enum QuestionMode {
  EDIT, ANSWER, READONLY, COLLECT
}
