/*
 * Stand-in for the coach-mark library's rectangular target shape (see c_2).
 */
package c.f.a;

import android.graphics.Path;
import android.graphics.RectF;

public class e_2 extends f_2 {
    @Override
    public void a(Path path, RectF target) {
        path.addRect(target, Path.Direction.CW);
    }
}
