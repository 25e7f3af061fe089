/*
 * Draws a circular progress ring made of a light gray full track, an optional empty-circle
 * outline, a colored arc for the current value and filled marks at quarter positions. setProgress
 * turns a value out of maxValue into an arc that starts at the top. startIndeterminate instead
 * spins a 20-degree arc by reposting a step every 50 ms until stopIndeterminate or setProgress
 * cancels it. Most setters only store values, and their effect appears at the next redraw.
 */
package com.talmedex.lekcher.app.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.libs.ui.utils.UiUtils;

import java.util.Collection;
import java.util.HashMap;

public class ProgressView extends View {

    private Paint paint = new Paint();
    private int padding = 1;
    private float maxValue = 100;
    private float strokeWidth = 1;

    private float startAngle;
    private float sweepAngle;
    private RectF arcBounds;

    private int quarterMarkRadius = 0;
    /**
     * Marks are keyed by quarter angle (90, 180, 270 or 360), so there are at most four; a stored
     * entry stays and is drawn on every later frame that has a sweep.
     */
    private HashMap<Integer,RectF> quarterMarks = new HashMap<>();

    private float toDegrees(float value) {
        // With maxValue 100, a value of 25 gives 90 degrees and 100 gives 360; zero and negative
        // values give 0.
        if (value <= 0)
            return 0;
        else
            return value * 360 / maxValue;
    }

    /**
     * @brief find a point that is on a circle
     * @param Cx x coordinate of the circle's center
     * @param Cy y coordinate of the circle's center
     * @param r  radius of the circle
     * @param degree angle expressed in degrees at which our point is located.
     *               0 is on the horizontal right of the center.
     * @return  The new point
     */
    private PointF pointOnCircle(float Cx, float Cy, float r, float degree){
        float Px = (float) (Cx + r * Math.cos(Math.toRadians(degree)));
        float Py = (float) (Cy + r * Math.sin(Math.toRadians(degree)));
        return new PointF(Px,Py);
    }

    private boolean drawEmptyCircle;

    private int progressColor;
    private int progressEmptyColor;

    public ProgressView(Context context) {
        super(context);
        init(null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgressView(Context context,
                        AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        arcBounds = new RectF();
        // Set up default colors
        progressColor = Color.BLACK;
        progressEmptyColor = Color.TRANSPARENT;

        if (attrs == null || getContext() == null)
            return;

        final TypedArray styledAttributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.ProgressView, 0, 0);

        // Defaults to 2 pixels when the attribute is absent; views built in code skip this and
        // keep the field's 1.
        strokeWidth = styledAttributes.getDimension(0, 2);

        styledAttributes.recycle();
    }

    public void clearProgress(){
        setProgress(-1);
    }

    private boolean animating;
    private Runnable animationTask;

    private void advanceAnimation(){
        // Steps 5 degrees per call and wraps to 0 on reaching 360, e.g. 265, 270, then on to 355,
        // then 0; at 50 ms per step, a full turn takes 72 steps, about 3.6 s.
        startAngle = startAngle + 5 >= 360 ? 0 : startAngle +5;
        invalidate();
        if( animating ) {
            postDelayed( animationTask, 50 );
        }
    }

    public void startIndeterminate(){
        // Stopping first removes any pending step, so repeated calls never leave two loops
        // advancing the angle.
        stopIndeterminate();
        startAngle = 265;
        sweepAngle = 20;
        animating = true;
        post( animationTask = () -> advanceAnimation() );
    }

    public void stopIndeterminate(){
        animating = false;
        if ( animationTask != null ) {
            removeCallbacks( animationTask );
        }
        // A zero sweep draws no arc, but stored quarter marks are still drawn because 0 passes
        // onDraw's sweep check.
        sweepAngle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ( getVisibility() != VISIBLE )
            return;

        paint.setAntiAlias(true);

        // Padding below 4 is raised to 4, then the mark radius and the stroke width are added; the
        // int compound assignment truncates, so padding 1, radius 0 and stroke 2.5 give 6.
        int margin = padding < 4 ? 4 : padding;
        margin+=quarterMarkRadius;
        margin+=strokeWidth;

        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(progressEmptyColor);
        // Both sides of the bounds come from the width, so the ring is a circle sized by the width
        // and anchored at the top.
        arcBounds.set(margin, margin, getWidth()-(margin), getWidth()-(margin));
        int  center = getWidth()>>1;

        paint.setStrokeWidth(strokeWidth);

        if ( drawEmptyCircle )
            canvas.drawCircle(center,center,center-margin, paint);

        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setColor(0xffcccccc);
        canvas.drawArc(arcBounds, 0, 360, false, paint);

        paint.setColor(progressColor);

        if ( sweepAngle > -1 ) {
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
            paint.setStyle(Paint.Style.FILL);

            int angleInt = (int) Math.floor(sweepAngle);

            if ( angleInt == 360 || angleInt == 90 || angleInt == 180 || angleInt == 270)
            {
                // The arc starts at 270, the top, so its end lies at the sweep minus 90 in canvas
                // angles: a 90-degree sweep puts the mark at angle 0 on the right, and 180 puts it
                // at the bottom.
                PointF circleCenter = pointOnCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width()/2 ,sweepAngle-90);

                //custom oval for this point
                quarterMarks.put(angleInt,
                        new RectF(circleCenter.x - quarterMarkRadius,
                                circleCenter.y - quarterMarkRadius,
                                circleCenter.x + quarterMarkRadius,
                                circleCenter.y + quarterMarkRadius)
                );
            }

            Collection<RectF> quarterOvals = quarterMarks.values();
            for ( RectF oval : quarterOvals ){
                canvas.drawOval(oval, paint);
            }
        }
    }


    public void setDrawEmptyCircle( boolean show ){
        drawEmptyCircle = show;
        invalidate();
    }

    public void setIndeterminate( boolean indeterminate ){
        if ( indeterminate )
            startIndeterminate();
        else
            stopIndeterminate();
    }

    public void setPadding( int p ){
        padding = p;
    }

    public void setProgress(float value){
        stopIndeterminate();
        startAngle = 270;
        // Negative values become -1, which onDraw's sweep check skips, hiding both the arc and the
        // quarter marks; clearProgress relies on this.
        sweepAngle = value >= 0 ? toDegrees(value) : -1;
        invalidate();
    }

    public void setProgressColor(int color){
        progressColor=color;
    }

    public void setProgressEmptyColor(int color){
        progressEmptyColor=color;
    }

    public void setQuarterMarkRadius(int radius){
        quarterMarkRadius = radius;
    }

    public void setStroke( int s ){
        // This scales by the integer density value.
        strokeWidth = s * UiUtils.getDensity(getContext());
    }

    public void setTotal(float total){
        maxValue=total;
    }
}
