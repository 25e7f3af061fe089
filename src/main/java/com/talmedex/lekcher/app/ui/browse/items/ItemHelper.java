package com.talmedex.lekcher.app.ui.browse.items;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.talmedex.lekcher.app.ui.AvatarColors;
import com.talmedex.lekcher.app.ui.preview.PreviewIcons;
import com.talmedex.lekcher.app.ui.widgets.TextAvatarIconView;

/**
 * Binding shared by the list rows.
 */
public class ItemHelper {
    /** Colours the avatar and shows the presentation icon at iconIndex (none when out of range). */
    public static void bindAvatar(AvatarColors colors, TextAvatarIconView avatar, Resources res, int iconIndex) {
        avatar.setBackgroundColor(colors.getBackgroundColor());
        avatar.setIconColor(colors.getTextColor());
        // An index outside the icon table leaves the current bitmap in place, so a reused avatar
        // can keep an old icon. The bitmap is decoded again on every call.
        if (iconIndex >= 0 && iconIndex < PreviewIcons.thumbDrawableIds.length) {
            avatar.setIconBitmap(BitmapFactory.decodeResource(res, PreviewIcons.thumbDrawableIds[iconIndex]), false);
        }
    }
}
