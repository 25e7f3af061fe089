/*
 * A FrameLayout that takes every touch event reaching its own onTouchEvent and reports each one to
 * an optional listener, so it can cover other views and turn any touch into a single callback.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TouchableCoverScreen extends FrameLayout {

    private TouchListener touchListener;

    public TouchableCoverScreen(
            @NonNull Context context) {
        super(context);
    }

    public TouchableCoverScreen(
            @NonNull Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableCoverScreen(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(
            MotionEvent event) {
        // Runs the default FrameLayout handling first, but its return value is ignored.
        super.onTouchEvent(event);
        if(touchListener!=null){
            touchListener.onTouch();
        }
        // Returning true claims the gesture, so later events of the same gesture, such as moves
        // and the final lift, also arrive here and call the listener again.
        return true;
    }

    /**
     * Passing null stops notifications, because onTouchEvent checks for null.
     */
    public void setTouchableListener(
            TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface TouchListener{
        public void onTouch();
    }

}
