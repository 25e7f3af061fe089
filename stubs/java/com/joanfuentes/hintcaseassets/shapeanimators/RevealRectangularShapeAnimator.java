/*
 * Stand-in for one of the HintCase library's animators (see com.joanfuentes.hintcase.HintCase).
 */
package com.joanfuentes.hintcaseassets.shapeanimators;

import com.joanfuentes.hintcase.Fade;

/** Reveals a rectangular hole. */
public class RevealRectangularShapeAnimator extends Fade {
    public RevealRectangularShapeAnimator() {
        super(0f, 1f);
    }
}
