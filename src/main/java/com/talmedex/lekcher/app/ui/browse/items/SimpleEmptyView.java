/*
 * Builds its picture and message children in code, padded by 24 dp on every side and centred.
 * setEmptyViewValues copies an EmptyViewState into them, hiding the picture when the state has no
 * icon.
 */
package com.talmedex.lekcher.app.ui.browse.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * What a list shows while it has no rows: an optional picture above a message.
 */
public class SimpleEmptyView extends LinearLayout {
    private final ImageView iconView;
    private final TextView messageView;

    public SimpleEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels; at density 3 that is 72 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setEmptyViewValues(EmptyViewState state) {
        // An iconRes of 0 means no picture. The image view is set to GONE, so the message is
        // centred on its own.
        if (state.iconRes != 0) {
            iconView.setImageResource(state.iconRes);
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }
        messageView.setText(state.message);
    }

    /** The empty view's content; it shows only while enabled. */
    public static class EmptyViewState {
        public boolean enabled = true;
        public int iconRes;
        public String message;
    }
}
