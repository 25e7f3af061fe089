/*
 * Stand-in for one of the HintCase library's animators (see com.joanfuentes.hintcase.HintCase).
 */
package com.joanfuentes.hintcaseassets.contentholderanimators;

import com.joanfuentes.hintcase.Fade;

/** Fades a hint's content out. */
public class FadeOutContentHolderAnimator extends Fade {
    public FadeOutContentHolderAnimator() {
        super(1f, 0f);
    }
}
