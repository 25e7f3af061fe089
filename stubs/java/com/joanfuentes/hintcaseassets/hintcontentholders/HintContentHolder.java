/*
 * Stand-in for the HintCase library's hint content holder (see com.joanfuentes.hintcase.HintCase).
 */
package com.joanfuentes.hintcaseassets.hintcontentholders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.joanfuentes.hintcase.HintCase;

/** Builds the view shown with a hint. */
public abstract class HintContentHolder {
    public abstract View getView(Context context, HintCase hintCase, ViewGroup parent);

    /** Layout params that place the block in the hint's overlay. */
    protected FrameLayout.LayoutParams getParentLayoutParams(int width, int height, int gravity, int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
        params.setMargins(left, top, right, bottom);
        return params;
    }
}
