/*
 * LockableViewPager for viewing quizzes, with only the constructor used for inflation from XML.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.util.AttributeSet;

import com.talmedex.lekcher.app.ui.widgets.LockableViewPager;

public class QuizViewerPager extends LockableViewPager {

  public QuizViewerPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
