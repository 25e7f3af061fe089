/*
 * ViewPager whose swipe handling can be switched off: while respondToTouch is false, it neither
 * intercepts touches from its children nor consumes touches itself.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class QuizCreatorPager extends ViewPager {
  /**
   * Starts true, so the pager swipes normally until setRespondToTouch(false) is called.
   */
  private boolean respondToTouch = true;

  public QuizCreatorPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    if(!respondToTouch) {
      return false;
    }
    return super.onInterceptTouchEvent(ev);
  }


  @Override public boolean onTouchEvent(MotionEvent ev) {
    if(!respondToTouch) {
      return false;
    }
    return super.onTouchEvent(ev);
  }

  public void setRespondToTouch(boolean flag) {
    this.respondToTouch = flag;
  }
}
