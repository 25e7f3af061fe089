/*
 * Stand-in for the HintCase library's rectangular target shape (see HintCase).
 */
package com.joanfuentes.hintcase;

import android.graphics.Path;
import android.graphics.RectF;

public class RectangularShape extends Shape {
    @Override
    public void addHole(Path path, RectF target) {
        path.addRect(target, Path.Direction.CW);
    }
}
