/*
 * Stand-in for the coach-mark library's show and hide animators (see c_2): each fades a view.
 */
package c.f.a;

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
