/*
 * Stand-in for the HintCase library's target shape (see HintCase).
 */
package com.joanfuentes.hintcase;

import android.graphics.Path;
import android.graphics.RectF;

/** The shape of the hole that a hint leaves around its target. */
public abstract class Shape {
    /** Adds the hole around the target's bounds to the overlay's path. */
    public abstract void addHole(Path path, RectF target);
}
