/*
 * Stand-in for one of the HintCase library's animators (see com.joanfuentes.hintcase.HintCase).
 */
package com.joanfuentes.hintcaseassets.contentholderanimators;

import com.joanfuentes.hintcase.Fade;

/** Fades a hint's content in. */
public class FadeInContentHolderAnimator extends Fade {
    public FadeInContentHolderAnimator() {
        super(0f, 1f);
    }
}
