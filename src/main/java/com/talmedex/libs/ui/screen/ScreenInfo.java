/*
 * Lazily creates one shared instance from the display metrics of the first context passed in;
 * later calls return that same instance, whatever context they pass.
 */
package com.talmedex.libs.ui.screen;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * This device's screen size, and the size of the slide canvas last laid out on it.
 */
public class ScreenInfo {

    private static ScreenInfo instance;

    /**
     * Fixed at the first getInstance call and never updated afterwards.
     */
    private final int width;
    private final int height;
    private ViewSize canvasSize;

    private ScreenInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Synchronized so that two threads calling for the first time at once cannot build two
     * instances.
     */
    public static synchronized ScreenInfo getInstance(Context context) {
        if (instance == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            instance = new ScreenInfo(metrics.widthPixels, metrics.heightPixels);
        }
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setCanvasSize(ViewSize canvasSize) {
        this.canvasSize = canvasSize;
    }
}
