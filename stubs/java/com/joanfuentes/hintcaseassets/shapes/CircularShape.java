/*
 * Stand-in for the HintCase library's circular target shape (see com.joanfuentes.hintcase.HintCase).
 */
package com.joanfuentes.hintcaseassets.shapes;

import android.graphics.Path;
import android.graphics.RectF;

import com.joanfuentes.hintcase.Shape;

public class CircularShape extends Shape {
    @Override
    public void addHole(Path path, RectF target) {
        float radius = (float) Math.hypot(target.width(), target.height()) / 2;
        path.addCircle(target.centerX(), target.centerY(), radius, Path.Direction.CW);
    }
}
