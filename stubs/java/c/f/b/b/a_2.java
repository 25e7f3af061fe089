/*
 * Stand-in for the coach-mark library's content block (see c.f.a.c_2).
 */
package c.f.b.b;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Builds the view shown with a hint. */
public abstract class a_2 {
    public abstract View a(Context context, c.f.a.c_2 hint, ViewGroup container);

    /** Layout params that place the block in the hint's overlay. */
    protected FrameLayout.LayoutParams c(int width, int height, int gravity, int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
        params.setMargins(left, top, right, bottom);
        return params;
    }
}
