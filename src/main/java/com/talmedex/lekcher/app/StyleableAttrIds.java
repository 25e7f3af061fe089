package com.talmedex.lekcher.app;

import com.talmedex.android.lekcher.app.R;

/**
 * Attribute sets of the app's custom views, as declared in res (declare-styleable).
 */
public class StyleableAttrIds {
    /** SlidesThumbGalleryView: showThumbIcon, thumbCornerRadius, columnCount, direction, useCardElevation, showQuizDetails, fixedItemSize, showSlideNumber. */
    public static final int[] attrIdsGroup128 = R.styleable.SlidesThumbGalleryView;
    /** Badge: badgeBorderColor, badgeBorderWidth, badgeColor, badgeIcon, badgePattern. */
    public static final int[] attrIdsGroup20 = R.styleable.ColorBadge;
    /** ColorSelectorView: selectorColors, selectorItemSize, selectorStyle, selectorToolsHidden. */
    public static final int[] attrIdsGroup37 = R.styleable.ColorSelectorView;
    /** ProgressButton: progressButtonIcon, progressButtonTint. */
    public static final int[] attrIdsGroup113 = R.styleable.ProgressButton;
    /** ProgressView: progressStrokeWidth. */
    public static final int[] attrIdsGroup114 = R.styleable.ProgressView;
}
