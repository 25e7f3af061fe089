package com.talmedex.lekcher.app.ui;

import android.graphics.Color;

/**
 * The app's one colour palette, as "#RRGGBB" strings: presentation colours and the eight quiz slot
 * colours are the same entries. Entry 0 is the neutral default colour.
 */
public class ColorUtils {

    /**
     * All three names refer to this one array, so changing an entry changes presentation and slot
     * colours alike. It has ten entries.
     */
    public static final String[] colors = {
            "#607D8B", "#E53935", "#8E24AA", "#3949AB", "#039BE5",
            "#00897B", "#7CB342", "#FDD835", "#FB8C00", "#6D4C41"
    };
    /** The same palette under the name the presentation code uses. */
    public static final String[] colorNames = colors;
    /** The same palette under the name the quiz views use; indexed by question slot 0..7. */
    public static final String[] slotColors = colors;

    public static int parseColor(String hex) {
        return Color.parseColor(hex);
    }

    public static int toColor(String hex) {
        return parseColor(hex);
    }

    private static boolean isLight(int color) {
        // Weighted brightness on a 0..255 scale, with a threshold of 160. #FDD835 gives about 208
        // and gets black text. #607D8B gives about 118 and gets white text.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 160;
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(String hex) {
        return isLight(parseColor(hex)) ? Color.BLACK : Color.WHITE;
    }

    public static int textColorFor(String hex) {
        return getContrastColor(hex);
    }

    public static int backgroundColorFor(String hex) {
        return parseColor(hex);
    }

    /** The tint of an icon drawn on the colour: the contrast colour, slightly see-through. */
    public static int tintColorFor(String hex) {
        // Alpha 0xC0 is 192 of 255, about 75 % opaque.
        return (getContrastColor(hex) & 0x00FFFFFF) | 0xC0000000;
    }

    private static String slotHex(int slot) {
        // floorMod wraps any slot into the ten entries: slot 10 gives 0 and slot -1 gives 9.
        return slotColors[Math.floorMod(slot, slotColors.length)];
    }

    public static int getSlotColor(int slot) {
        return parseColor(slotHex(slot));
    }

    /** A light wash of the slot colour, for the card behind it. */
    public static int getSlotBackgroundColor(int slot) {
        // Alpha 0x33 is 51 of 255, about 20 % opaque.
        return (getSlotColor(slot) & 0x00FFFFFF) | 0x33000000;
    }
}
