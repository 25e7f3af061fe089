/*
 * Coordinator behavior for a scrolling view below an app bar. On top of the standard offsetting,
 * it calls a listener when the app bar is fully expanded or fully collapsed.
 */
package com.talmedex.lekcher.app.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class ScrollBehavior extends AppBarLayout.ScrollingViewBehavior {
    private AppBarListener listener;

    public interface AppBarListener {
        void onAppBarExpanded(AppBarLayout appBarLayout);
        void onAppBarCollapsed(AppBarLayout appBarLayout);
    }


    public ScrollBehavior() {
        super();
    }

    public ScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        if (dependency instanceof AppBarLayout) {
            AppBarLayout appBarLayout = (AppBarLayout) dependency;

            // The position is compared exactly: y of 0 counts as expanded, and y equal to minus
            // the total scroll range, such as -168 for a range of 168, counts as collapsed.
            // Positions in between report nothing, and a callback can repeat on each change while
            // the bar stays at an edge.
            if (dependency.getY() ==  0.0f) {
                Log.e("ScrollBehavior", "-->  App bar completely visible!!! ");
                if ( listener != null ){
                    listener.onAppBarExpanded(appBarLayout);
                }
            }
            else if (dependency.getY() == -appBarLayout.getTotalScrollRange()) {
                Log.e("ScrollBehavior", "-->  App bar completely hidden!!! ");
                if ( listener != null ){
                    listener.onAppBarCollapsed(appBarLayout);
                }
            }
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }


}
