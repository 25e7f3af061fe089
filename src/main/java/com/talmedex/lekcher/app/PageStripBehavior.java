/*
 * Coordinator behavior that ties a view to any AppBarLayout sibling, shifting the view vertically
 * in proportion to how far the app bar has moved.
 */
package com.talmedex.lekcher.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class PageStripBehavior extends CoordinatorLayout.Behavior<View> {

    public PageStripBehavior() {
    }

    public PageStripBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        float dependencyRatio = 1f * dependency.getMeasuredHeight();
        float childRatio = 1f * child.getMeasuredHeight();

        // Scales the app bar's offset by the ratio of the two heights; e.g. a 50 px child with a
        // 200 px bar at y = -100 gets 50 / 200 × 100 = 25 px translation.
        float translateY = childRatio / dependencyRatio * -dependency.getY();
        child.setTranslationY(translateY);

        return true;
    }
}
