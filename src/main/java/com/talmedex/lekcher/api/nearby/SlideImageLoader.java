package com.talmedex.lekcher.api.nearby;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Loads the image of a slide's page at the screen's width.
 */
public class SlideImageLoader {

    /** The page's image, or null when it can't be drawn. */
    public static Bitmap loadBitmap(Context context, SlideSet slide) {
        try {
            // A missing page and a file error both reach here as IOException and give null.
            return SlideRenderer.renderBitmap(context, slide.getPresentation().getResource(),
                    slide.getPageCount(), SlideRenderer.PreviewMode.FULL);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
