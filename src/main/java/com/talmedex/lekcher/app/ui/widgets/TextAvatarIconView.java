/*
 * Paints a disc whose diameter is the view's smaller side, then on it either a bitmap scaled into
 * a centred square or up to two initials. setIconBitmap and setNameAvatar each clear the other's
 * content, so the last one called decides what shows. Colours and text size live in the paints,
 * and each setter invalidates.
 */
package com.talmedex.lekcher.app.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round avatar: a coloured disc with either an icon or a name's initials on it.
 */
public class TextAvatarIconView extends View {
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * FILTER_BITMAP_FLAG smooths the icon as it is scaled into its square.
     */
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap icon;
    private String initials;
    private int iconColor = Color.WHITE;

    public TextAvatarIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        discPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 16 sp via scaledDensity, so the initials follow the user's font scale.
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Colour of the disc. */
    @Override
    public void setBackgroundColor(int color) {
        // Does not call super, so the view's rectangular background is untouched and only the disc
        // takes the colour.
        discPaint.setColor(color);
        invalidate();
    }

    public void setIconColor(int color) {
        // Read only when setIconBitmap builds its filter, so it must be set before the bitmap, as
        // ItemHelper.bindAvatar does.
        iconColor = color;
        invalidate();
    }

    /** Shows the icon; unless keepColors, it is drawn in the icon colour. */
    public void setIconBitmap(Bitmap bitmap, boolean keepColors) {
        icon = bitmap;
        // SRC_IN keeps the icon's alpha shape and replaces all of its colours with iconColor.
        iconPaint.setColorFilter(keepColors ? null : new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        initials = null;
        invalidate();
    }

    /** Shows the initials of a name instead of an icon. */
    public void setNameAvatar(String name) {
        StringBuilder letters = new StringBuilder();
        // Trims and splits on runs of whitespace and takes the first letter of the first two
        // words; "ada  lovelace byron" gives "AL". A null or blank name gives an empty string, so
        // only the disc shows.
        for (String word : (name == null ? "" : name.trim()).split("\\s+")) {
            if (!word.isEmpty() && letters.length() < 2) {
                letters.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        initials = letters.toString();
        icon = null;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /** Size of the initials, in pixels. */
    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the smaller side; a 100×80 view gets radius 40.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, discPaint);
        if (icon != null) {
            // The icon square's side is 1.2 × radius; with radius 40, half is 24, giving a
            // 48-pixel square.
            int half = (int) (radius * 0.6f);
            canvas.drawBitmap(icon, null, new Rect((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half), iconPaint);
        } else if (initials != null) {
            // ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline until the glyphs are centred vertically on cy.
            canvas.drawText(initials, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
