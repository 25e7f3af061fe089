/*
 * Makes other views follow this zoom layout's pan and zoom. It registers itself as a listener on
 * its own zoom engine, and on each engine update it copies the translation and scale from the
 * change matrix onto every view added through trackView.
 */
package com.talmedex.lekcher.app.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.otaliastudios.zoom.ZoomLayout;
import com.otaliastudios.zoom.ZoomEngine;

import java.util.ArrayList;

public class ExtendedZoomLayout extends ZoomLayout implements ZoomEngine.Listener {

    private ArrayList<View> childViews = new ArrayList<>();
    /**
     * Reused buffer for Matrix.getValues, which fills all nine entries.
     */
    private float [] mValues = new float[9];

    public ExtendedZoomLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        getEngine().addListener(this);
    }

    public ExtendedZoomLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getEngine().addListener(this);
    }

    @Override
    public void onUpdate(ZoomEngine engine, Matrix change) {

        // mirror the zoom matrix onto every tracked view
        for (View view : childViews){
            change.getValues(mValues);
            // A zero pivot makes the scale apply about each view's top-left corner, matching how
            // the matrix pairs its scale with its translation; skew and rotation are not copied.
            view.setPivotX(0f);
            view.setPivotY(0f);
            view.setTranslationX(mValues[Matrix.MTRANS_X]);
            view.setTranslationY(mValues[Matrix.MTRANS_Y]);
            view.setScaleX(mValues[Matrix.MSCALE_X]);
            view.setScaleY(mValues[Matrix.MSCALE_Y]);
        }
    }

    @Override
    public void onIdle(ZoomEngine engine) {
    }

    public void trackView(View view){
        // Views are appended with no duplicate check, and nothing here removes them.
        childViews.add(view);
    }
}
