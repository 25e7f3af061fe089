/*
 * Stacks an icon over a message in a vertical layout; the icon takes all the height the message
 * leaves. startIconAnimation steps the icon through a drawable array by posting a Runnable to the
 * view's own message queue every FRAME_MS. stopAnimation and detaching remove the pending post,
 * which ends the loop.
 */
package com.talmedex.lekcher.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * A loading indicator: an icon that cycles through a set of drawables, with a message under it.
 */
public class AnimatedLoadingView extends LinearLayout {

    private static final int FRAME_MS = 500;

    private final ImageView iconView;
    private final TextView textView;
    private int[] drawableIds;
    private int frame;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // A null or empty array ends the loop: the runnable returns without posting itself
            // again.
            if (drawableIds == null || drawableIds.length == 0) {
                return;
            }
            // The frame count wraps over the array by modulo. With three ids, frames 0, 1, 2 and 3
            // show the ids at index 0, 1, 2 and then 0 again.
            iconView.setImageResource(drawableIds[frame % drawableIds.length]);
            frame++;
            postDelayed(this, FRAME_MS);
        }
    };

    public AnimatedLoadingView(Context context) {
        this(context, null);
    }

    public AnimatedLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A height of 0 with weight 1 gives the icon whatever height remains after the
        // wrap-content text.
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setVisibility(GONE);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the view with the message under the icon. */
    public void setLoadingModeWithMessage(String message) {
        setText(message);
        setVisibility(VISIBLE);
    }

    public void setText(String text) {
        textView.setText(text);
        // A null or empty text hides the text view, so it takes no space under the icon.
        textView.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void startIconAnimation(int[] drawableIds) {
        // A pending frame is removed before the array is swapped, so only one chain of posts runs.
        removeCallbacks(nextFrame);
        this.drawableIds = drawableIds;
        frame = 0;
        // The first frame is drawn immediately and synchronously. The method must therefore be
        // called on the UI thread, as any view update must.
        nextFrame.run();
    }

    public void stopAnimation() {
        removeCallbacks(nextFrame);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
