/*
 * Keeps the strokes in a list in draw order and repaints all of them on every invalidate, scaling
 * each one's 0–1 fractions to the current view size. Touch input builds the stroke in current. On
 * touch down the listener is told to hide its overlay, and on touch up it is handed the finished
 * stroke to upload. deleteSelected reports the stroke it removed through onDrawingChanged.
 * addDrawing, clearDrawings and refreshGraph let the owner load or update strokes from stored
 * graph resources.
 */
package com.talmedex.lekcher.app.ui.render.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.nearby.ResourceUrn;
import com.talmedex.libs.ui.screen.ScreenInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent board over a slide. While active, each touch stroke becomes a Drawing in the
 * current colour; a finished stroke is handed to the listener for upload and becomes the selected
 * one, which deleteSelected removes. While inactive it takes no touches, so they reach the zoom
 * and the pager below.
 */
public class DrawCanvas extends View {

    public interface DrawingListener {
        void onDrawingChanged(Drawing drawing);

        void uploadDrawing(Drawing drawing);

        void hideOverlay();

        void setActive(boolean active);
    }

    private final List<Drawing> drawings = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * May be null; every call on it is guarded.
     */
    private DrawingListener listener;
    private boolean active;
    private int color = Color.RED;
    /**
     * The stroke of the gesture in progress, null between gestures.
     */
    private Drawing current;
    /**
     * The last finished stroke, or after a delete the newest one remaining.
     */
    private Drawing selected;

    public DrawCanvas(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setDrawingListener(DrawingListener listener) {
        this.listener = listener;
    }

    /**
     * Besides gating touches, the new state is passed on to the listener so it can follow along.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (listener != null)
            listener.setActive(active);
    }

    /**
     * Only strokes started after this call take the new colour; existing ones keep theirs.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void addDrawing(Drawing drawing) {
        drawings.add(drawing);
        invalidate();
    }

    public void clearDrawings() {
        drawings.clear();
        // Cleared with the list so that deleteSelected cannot act on a stroke that is gone.
        selected = null;
        invalidate();
    }

    public void deleteSelected() {
        if (selected == null)
            return;
        Drawing removed = selected;
        drawings.remove(removed);
        // The last entry in the list becomes selected, so repeated deletes remove strokes from the
        // end of the list backwards.
        selected = drawings.isEmpty() ? null : drawings.get(drawings.size() - 1);
        invalidate();
        if (listener != null)
            listener.onDrawingChanged(removed);
    }

    /**
     * Reloads the drawing stored under the resource id; one whose file is gone is removed.
     */
    public void refreshGraph(long resourceId) {
        // Only the first stroke with a matching resource id is handled. The break after set or
        // remove means the index shift caused by remove never matters.
        for (int i = 0; i < drawings.size(); i++) {
            ResourceUrn resource = drawings.get(i).getResource();
            if (resource == null || resource.getResourceId() != resourceId)
                continue;
            try {
                drawings.set(i, Drawing.fromResource(resource, ScreenInfo.getInstance(getContext())));
            } catch (Exception e) {
                // Any failure to read or parse the file drops the stroke from the board.
                drawings.remove(i);
            }
            break;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while inactive lets the event reach the views below. A zero size is
        // refused because the division below would give infinity or NaN.
        if (!active || getWidth() == 0 || getHeight() == 0)
            return false;
        // Clamps to 0..1; for example, a touch at x=1200 on a view 1000 px wide is stored as 1.
        float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
        float y = Math.max(0, Math.min(1, event.getY() / getHeight()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.hideOverlay();
                current = new Drawing(color);
                current.addPoint(x, y);
                // The stroke is added at once so it shows while it is still being drawn.
                drawings.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null)
                    current.addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.addPoint(x, y);
                    // selected takes the stroke before current is cleared, so the upload gets the
                    // finished stroke.
                    selected = current;
                    current = null;
                    if (listener != null)
                        listener.uploadDrawing(selected);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops its partial stroke and uploads nothing.
                drawings.remove(current);
                current = null;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Drawing drawing : drawings) {
            paint.setColor(drawing.getColor());
            // toPath turns the stored fractions into pixels for the current size, so strokes
            // follow the view when it is resized.
            canvas.drawPath(drawing.toPath(getWidth(), getHeight()), paint);
        }
    }
}
