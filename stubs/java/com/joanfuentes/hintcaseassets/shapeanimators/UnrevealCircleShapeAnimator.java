/*
 * Stand-in for one of the HintCase library's animators (see com.joanfuentes.hintcase.HintCase).
 */
package com.joanfuentes.hintcaseassets.shapeanimators;

import com.joanfuentes.hintcase.Fade;

/** Hides a circular hole. */
public class UnrevealCircleShapeAnimator extends Fade {
    public UnrevealCircleShapeAnimator() {
        super(1f, 0f);
    }
}
