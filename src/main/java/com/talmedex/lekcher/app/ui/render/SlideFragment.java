/*
 * Shows one slide of the presentation held by the bound PresentationService inside a SlideRenderer
 * view. The slide number and the swipe-lock flag come from the fragment arguments. onStart finds
 * the service through the hosting ViewerActivity, sets the window background to the presentation
 * color and gives the renderer the matching slide. The renderer is created in onCreateView,
 * released in onDestroy, and receives configuration changes.
 */
package com.talmedex.lekcher.app.ui.render;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.talmedex.lekcher.app.service.PresentationService;

public class SlideFragment extends Fragment implements Selectable {

    private SlideRenderer renderer;
    private boolean swipeLocked;

    /**
     * Returns null when the fragment is detached or hosted by another activity type, and then
     * onStart skips rendering.
     */
    @Nullable
    private PresentationService getViewerService() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof ViewerActivity))
            return null;
        return ((ViewerActivity) activity).getBoundService();
    }

    /**
     * Reports the swipe lock as the selection state, so through Selectable a locked slide reads as
     * selected.
     */
    @Override
    public boolean isSelected() {
        return swipeLocked;
    }

    /**
     * Returns -1 only when there are no arguments at all; arguments without "slide_number" give
     * getInt's default of 0.
     */
    public int getSlideNumber() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getInt("slide_number");
        } else
            return -1;
    }

    private void applyBackgroundColor(String colorName) {
        Activity activity = getActivity();
        if (activity != null) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
            // presentation color must be in a form it accepts, such as "#RRGGBB".
            activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor(colorName));
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (renderer != null)
            renderer.applyConfiguration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        renderer = new SlideRenderer(inflater.getContext());
        return renderer.getView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (renderer != null) {
            renderer.removeLayoutListener();
        }
        renderer = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        if (args == null)
            return;

        PresentationService viewerService = getViewerService();
        if (viewerService == null) return;

        Presentation presentation = viewerService.getCurrentInfo();
        if (presentation == null) return;

        applyBackgroundColor(presentation.getColorHex());

        // slide_number counts from 1 while getSlide takes a 0-based index, so slide 1 maps to
        // index 0.
        SlideSet slide = presentation.getSlide(args.getInt("slide_number") - 1);
        swipeLocked = args.getBoolean("lock_swiping");

        // renderer was created in onCreateView, which the lifecycle runs before onStart.
        renderer.setSlide(slide);
    }

}
