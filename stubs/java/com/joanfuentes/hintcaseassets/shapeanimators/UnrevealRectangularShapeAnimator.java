/*
 * Stand-in for one of the HintCase library's animators (see com.joanfuentes.hintcase.HintCase).
 */
package com.joanfuentes.hintcaseassets.shapeanimators;

import com.joanfuentes.hintcase.Fade;

/** Hides a rectangular hole. */
public class UnrevealRectangularShapeAnimator extends Fade {
    public UnrevealRectangularShapeAnimator() {
        super(1f, 0f);
    }
}
