/*
 * Stand-in for the HintCase coach-mark (hint overlay) library, which no registry serves, under its
 * own names. Only the members that the app calls are here.
 */
package com.joanfuentes.hintcase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.joanfuentes.hintcaseassets.hintcontentholders.HintContentHolder;

/**
 * A hint over a view: dims it, leaves a hole of the given shape around the target, shows a content
 * block, and closes on a tap (a tap on a clickable target also clicks it).
 */
public class HintCase {
    /** Told when the hint has closed. */
    public interface OnClosedListener {
        void onClosed();
    }

    private final View parent;
    private int backgroundColorRes;
    private Fade showShape;
    private Fade hideShape;
    private View target;
    private Shape shape;
    private boolean targetClickable;
    private HintContentHolder content;
    private Fade showContent;
    private Fade hideContent;
    private OnClosedListener closedListener;

    public HintCase(View parent) {
        this.parent = parent;
    }

    /** Background colour, by colour resource id. */
    public HintCase setBackgroundColorByResourceId(int colorResId) {
        backgroundColorRes = colorResId;
        return this;
    }

    /** Content block with its show and hide animators. */
    public HintCase setHintBlock(HintContentHolder content, Fade show, Fade hide) {
        this.content = content;
        showContent = show;
        hideContent = hide;
        return this;
    }

    public HintCase setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
        return this;
    }

    /** Shape animators for showing and hiding. */
    public HintCase setShapeAnimators(Fade show, Fade hide) {
        showShape = show;
        hideShape = hide;
        return this;
    }

    /** The view to highlight, the shape of its hole and whether a tap on it reaches it. */
    public HintCase setTarget(View target, Shape shape, boolean targetClickable) {
        this.target = target;
        this.shape = shape;
        this.targetClickable = targetClickable;
        return this;
    }

    /** Shows the hint over the parent view, which must be a FrameLayout (a window's decor view). */
    public void show() {
        Context context = parent.getContext();
        Overlay overlay = new Overlay(context, context.getResources().getColor(backgroundColorRes));
        if (content != null) {
            View block = content.getView(context, this, overlay);
            overlay.addView(block);
            if (showContent != null) {
                showContent.run(block, null);
            }
        }
        ((ViewGroup) parent).addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (showShape != null) {
            showShape.run(overlay, null);
        }
    }

    private RectF targetBounds() {
        if (target == null || !target.isShown()) {
            return null;
        }
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        parent.getLocationInWindow(origin);
        float left = at[0] - origin[0];
        float top = at[1] - origin[1];
        return new RectF(left, top, left + target.getWidth(), top + target.getHeight());
    }

    private void close(Overlay overlay, boolean clickTarget) {
        Runnable remove = () -> {
            ((ViewGroup) parent).removeView(overlay);
            if (clickTarget) {
                target.performClick();
            }
            if (closedListener != null) {
                closedListener.onClosed();
            }
        };
        if (hideContent != null && overlay.getChildCount() > 0) {
            hideContent.run(overlay.getChildAt(0), null);
        }
        if (hideShape != null) {
            hideShape.run(overlay, remove);
        } else {
            remove.run();
        }
    }

    @SuppressLint("ViewConstructor")
    private class Overlay extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean closing;

        Overlay(Context context, int color) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            RectF bounds = targetBounds();
            if (bounds != null && shape != null) {
                shape.addHole(path, bounds);
            }
            canvas.drawPath(path, paint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && !closing) {
                closing = true;
                RectF bounds = targetBounds();
                close(this, targetClickable && bounds != null && bounds.contains(event.getX(), event.getY()));
            }
            return true;
        }
    }
}
