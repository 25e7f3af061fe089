/*
 * Blocks swipe paging while touch is turned off, and also while the adapter's current page reports
 * itself as selected. The two touch handlers and canScrollHorizontally all check swipeEnabled and
 * isLockedByAdapter before deferring to ViewPager. setRespondToTouch stores the flag, swaps in a
 * fixed-duration scroller when touch is turned off, and turns the zoom view inside the current
 * page's fragment on or off to match.
 */
package com.talmedex.lekcher.app.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.ui.render.SlidePagerAdapter;
import com.talmedex.lekcher.app.ui.render.Selectable;
import com.otaliastudios.zoom.ZoomLayout;

import java.lang.reflect.Field;

public class LockableViewPager extends ViewPager {

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps two pages on each side of the current one alive, instead of ViewPager's default of
        // one.
        setOffscreenPageLimit(2);
    }

    /**
     * Scroller whose animations always take 350 ms on a decelerating curve, whatever duration
     * ViewPager requests.
     */
    public class FixedDurationScroller extends Scroller {

        FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int x, int y, int dx, int dy, int duration) {
            // Ignore received duration, use given one.
            super.startScroll(x, y, dx, dy, 350);
        }
    }

    private void replaceScroller(){
        // Override scroller
        try {
            Class<?> viewpager = ViewPager.class;
            // ViewPager's private scroller field is replaced by reflection; any failure is printed
            // and the pager keeps its own scroller. Once replaced, the fixed scroller stays in
            // place after touch is turned back on.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedDurationScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean swipeEnabled = true;

    // Has no effect.
    public void setCanSwipe(boolean canSwipe) {
    }

    /**
     * True only when the adapter is a SlidePagerAdapter whose current page is non-null and
     * selected; any other adapter, or none, never locks the pager.
     */
    private boolean isLockedByAdapter(){
        PagerAdapter adapter = getAdapter();
        if ( adapter != null &&
            adapter instanceof SlidePagerAdapter){
            Selectable selectable = ((SlidePagerAdapter)adapter).getCurrentPage();
            return selectable != null && selectable.isSelected();
        }

        return false;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Answering false while locked keeps code that asks whether the pager can scroll sideways
        // consistent with the touch handlers.
        return swipeEnabled && !isLockedByAdapter() ? super.canScrollHorizontally(direction) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only allow swiping when enabled and the current page is not locked
        return swipeEnabled && !isLockedByAdapter() ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only allow swiping when enabled and the current page is not locked
        return swipeEnabled && !isLockedByAdapter() ? super.onTouchEvent(ev) : false;
    }


    public void setRespondToTouch(boolean swipeEnabled){
        this.swipeEnabled = swipeEnabled;
        if (!swipeEnabled){
            replaceScroller();
        }
        //enable or disable zoom on current page, the view of the adapter's current fragment
        PagerAdapter adapter = getAdapter();
        Selectable selectable = adapter instanceof SlidePagerAdapter ? ((SlidePagerAdapter) adapter).getCurrentPage() : null;
        // Only the current page's zoom view is switched, and other loaded pages keep their zoom
        // state; a page whose fragment has no view yet, or no zoom_view, is skipped.
        View currentPage = selectable instanceof Fragment ? ((Fragment) selectable).getView() : null;
        if (currentPage != null){
            ZoomLayout zoomLayout = currentPage.findViewById(R.id.zoom_view);
            if (zoomLayout!=null){
                zoomLayout.setEnabled(swipeEnabled);
                zoomLayout.setZoomEnabled(swipeEnabled);
                zoomLayout.setHorizontalPanEnabled(swipeEnabled);
                zoomLayout.setVerticalPanEnabled(swipeEnabled);
                zoomLayout.setClickable(swipeEnabled);
                zoomLayout.setFocusable(swipeEnabled);
            }
        }
    }

}
