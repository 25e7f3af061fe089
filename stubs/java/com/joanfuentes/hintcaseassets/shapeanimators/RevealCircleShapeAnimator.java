/*
 * Stand-in for one of the HintCase library's animators (see com.joanfuentes.hintcase.HintCase).
 */
package com.joanfuentes.hintcaseassets.shapeanimators;

import com.joanfuentes.hintcase.Fade;

/** Reveals a circular hole. */
public class RevealCircleShapeAnimator extends Fade {
    public RevealCircleShapeAnimator() {
        super(0f, 1f);
    }
}
