/*
 * The stand-in's common base of the HintCase library's shape and content holder animators (see
 * HintCase): each fades a view.
 */
package com.joanfuentes.hintcase;

import android.view.View;

public class Fade {
    private final float from;
    private final float to;

    protected Fade(float from, float to) {
        this.from = from;
        this.to = to;
    }

    /** Fades the view, then runs the end action if there is one. */
    public void run(View view, Runnable end) {
        view.setAlpha(from);
        android.view.ViewPropertyAnimator animator = view.animate().alpha(to).setDuration(200);
        if (end != null) {
            animator.withEndAction(end);
        }
    }
}
