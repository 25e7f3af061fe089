package com.talmedex.libs.ui.screen;

/**
 * A view's width and height in pixels.
 */
public class ViewSize {

    /**
     * Both fields are final: a size never changes once made, and no range is checked.
     */
    public final int width;
    public final int height;

    public ViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
