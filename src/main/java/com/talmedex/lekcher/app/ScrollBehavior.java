/*
 * Extends the standard scrolling-view behavior to tell an optional listener when the app bar
 * reaches either end of its scroll range, while still leaving the layout work to the base class.
 */
package com.talmedex.lekcher.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class ScrollBehavior extends AppBarLayout.ScrollingViewBehavior {
    private ScrollListener listener;
    public ScrollBehavior() {
        super();
    }

    public ScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        if (dependency instanceof AppBarLayout) {
            AppBarLayout appbar = (AppBarLayout) dependency;
            // Exact float comparisons: only the fully shown (y = 0) and fully collapsed (y =
            // -total scroll range) positions notify; every in-between position passes silently,
            // and with no listener set only the log line runs.
            if (dependency.getY() == 0) {
                Log.d("ScrollBehavior", "-->  App bar completely visible!!! ");
                if (listener != null)
                    listener.onAppBarVisible((AppBarLayout)dependency);
            }
            else if (dependency.getY() == -appbar.getTotalScrollRange()) {
                Log.d("ScrollBehavior", "-->  App bar completely hidden!!! ");
                if (listener != null)
                    listener.onAppBarHidden((AppBarLayout)dependency);
            }
        }
        // Always delegates so the scrolling view is still laid out beneath the app bar.
        return super.onDependentViewChanged(parent, child, dependency);
    }

    public interface ScrollListener {
        void onAppBarVisible(AppBarLayout appBarLayout);
        void onAppBarHidden(AppBarLayout appBarLayout);
    }
}
