/*
 * Resolves a hex colour once, at construction, into an int background colour and a black-or-white
 * text colour through ColorUtils. The object is immutable after that.
 */
package com.talmedex.lekcher.app.ui;

import com.talmedex.lekcher.api.nearby.PresenterSpecs;
import com.talmedex.lekcher.api.nearby.Session;

/**
 * The colours of a presenter's or session's avatar, taken from its presentation colour in the
 * ColorUtils palette.
 */
public class AvatarColors {

    private final int backgroundColor;
    private final int textColor;

    private AvatarColors(String hex) {
        // A null colour falls back to palette entry 0. forPresentation relies on this fallback
        // when specs is null or has no colour.
        if (hex == null) {
            hex = ColorUtils.colors[0];
        }
        backgroundColor = ColorUtils.backgroundColorFor(hex);
        textColor = ColorUtils.textColorFor(hex);
    }

    public static AvatarColors forPresentation(PresenterSpecs specs) {
        return new AvatarColors(specs == null ? null : specs.getColorInHex());
    }

    public static AvatarColors forSession(Session session) {
        // The session and its presentation must be non-null here; only a null colour string is
        // tolerated.
        return new AvatarColors(session.getPresentation().getColorHex());
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
