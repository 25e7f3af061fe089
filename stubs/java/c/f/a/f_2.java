/*
 * Stand-in for the coach-mark library's target shape (see c_2).
 */
package c.f.a;

import android.graphics.Path;
import android.graphics.RectF;

/** The shape of the hole that a hint leaves around its target. */
public abstract class f_2 {
    /** Adds the hole around the target's bounds to the overlay's path. */
    public abstract void a(Path path, RectF target);
}
