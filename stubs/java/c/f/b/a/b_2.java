/*
 * Stand-in for one of the coach-mark library's animators (see c.f.a.c_2).
 */
package c.f.b.a;

/** Fades a hint's content out. */
public class b_2 extends c.f.a.Fade {
    public b_2() {
        super(1f, 0f);
    }
}
