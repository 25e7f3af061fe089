/*
 * Stand-in for one of the coach-mark library's animators (see c.f.a.c_2).
 */
package c.f.b.c;

/** Hides a rectangular hole. */
public class d_2 extends c.f.a.Fade {
    public d_2() {
        super(1f, 0f);
    }
}
