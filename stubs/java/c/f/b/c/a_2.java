/*
 * Stand-in for one of the coach-mark library's animators (see c.f.a.c_2).
 */
package c.f.b.c;

/** Reveals a circular hole. */
public class a_2 extends c.f.a.Fade {
    public a_2() {
        super(0f, 1f);
    }
}
