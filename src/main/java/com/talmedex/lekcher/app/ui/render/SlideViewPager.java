/*
 * Limits a lockable view pager to SlidePagerAdapter and, each time scrolling comes to rest, passes
 * setRespondToTouch the negation of whether the current page is selected.
 */
package com.talmedex.lekcher.app.ui.render;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talmedex.lekcher.app.ui.widgets.LockableViewPager;

public class SlideViewPager extends LockableViewPager {

    public SlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupPageListener() {
        addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {

            }

            // Checked only at SCROLL_STATE_IDLE, once the adapter's current page has settled.
            @Override public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE) {
                    SlidePagerAdapter adapter = getSliderAdapter();
                    Selectable currentPage = adapter.getCurrentPage();
                    setRespondToTouch(!currentPage.isSelected());
                }

            }
        });
    }

    private SlidePagerAdapter getSliderAdapter() {
        return (SlidePagerAdapter) getAdapter();
    }

    /**
     * Any other adapter, including null, is rejected with a RuntimeException before the page
     * listener, which relies on the cast in getSliderAdapter, is attached.
     */
    @Override public void setAdapter(@Nullable PagerAdapter adapter) {
        if (!(adapter instanceof SlidePagerAdapter))
            throw new RuntimeException("Adapter must be of type SlidesAdapter");
        super.setAdapter(adapter);
        setupPageListener();
    }
}
