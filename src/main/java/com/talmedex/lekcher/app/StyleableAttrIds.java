package com.talmedex.lekcher.app;

import com.talmedex.android.lekcher.app.R;

/**
 * Attribute sets of the app's custom views, as declared in res (declare-styleable).
 */
public class StyleableAttrIds {
    /** SlidesThumbGalleryView: showThumbIcon, thumbCornerRadius, columnCount, direction, useCardElevation, showQuizDetails, fixedItemSize, showSlideNumber. */
    public static final int[] attrIdsGroup128 = R.styleable.SlidesThumbGalleryView;
}
