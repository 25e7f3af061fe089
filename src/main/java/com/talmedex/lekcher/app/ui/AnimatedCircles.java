/*
 * Draws RINGS filled circles whose radius and opacity come from one shared phase, driven by a
 * repeating linear 0-to-1 animator. Each ring is offset by 1/RINGS of the cycle, so the rings
 * appear staggered. startAnimation replaces any running animator, and stopAnimation cancels it and
 * resets the phase. Detaching from the window also stops it, so no animator keeps invalidating a
 * detached view.
 */
package com.talmedex.lekcher.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

/**
 * Rings that grow from the centre and fade out, one after another, while the animation runs:
 * the ripple of a live search or of a reconnection.
 */
public class AnimatedCircles extends View {

    private static final int RINGS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.GRAY;
    /**
     * Current point in the 1800 ms cycle, in [0, 1). It is 0 whenever no animation runs.
     */
    private float phase;
    private ValueAnimator animator;

    public AnimatedCircles(Context context) {
        this(context, null);
    }

    public AnimatedCircles(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void startAnimation() {
        // Stopping first ensures a repeated start never leaves an older infinite animator running
        // alongside the new one.
        stopAnimation();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // With phase reset to 0, the stopped view still draws the rings at fixed offsets 0, 1/3
        // and 2/3 of full size.
        phase = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RINGS; i++) {
            // Each ring's own progress wraps at 1, which is why a ring restarts at the centre.
            // With phase 0.5: ring 0 has t = 0.5, ring 1 has t = 0.833, and ring 2 has t = (0.5 +
            // 0.667) % 1 = 0.167.
            float t = (phase + (float) i / RINGS) % 1f;
            paint.setColor(color);
            // Alpha is set after setColor because setColor also overwrites the alpha. Opacity
            // falls linearly from 160 at the centre to 0 at maxRadius; for t = 0.5, alpha is 80
            // and the radius is half of maxRadius.
            paint.setAlpha((int) (160 * (1f - t)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * t, paint);
        }
    }
}
