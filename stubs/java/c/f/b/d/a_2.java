/*
 * Stand-in for the coach-mark library's circular target shape (see c.f.a.c_2).
 */
package c.f.b.d;

import android.graphics.Path;
import android.graphics.RectF;

public class a_2 extends c.f.a.f_2 {
    @Override
    public void a(Path path, RectF target) {
        float radius = (float) Math.hypot(target.width(), target.height()) / 2;
        path.addCircle(target.centerX(), target.centerY(), radius, Path.Direction.CW);
    }
}
