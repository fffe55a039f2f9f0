/*
 * Pans and zooms its children through currentMatrix and maps touches both ways to match.
 * dispatchTouchEvent maps screen points through inverseMatrix into child space before children see
 * them. onTouchEvent maps them back to screen space and reads the gesture: a one-finger drag pans,
 * a two-finger pinch zooms about the fingers' midpoint, and a double tap followed by a drag zooms.
 * Every gesture rebuilds currentMatrix from the savedMatrix snapshot and then recomputes
 * inverseMatrix, which keeps drawing and touch mapping consistent.
 */
package com.melleza.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup that scales and translates its contained child.
 */
public class ZoomableView extends ViewGroup {

    /**
     * 0 is idle, 1 is panning and 2 is zooming.
     */
    private byte touchMode = 0;
    private Matrix currentMatrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();
    /**
     * Snapshot taken when a gesture starts. Each move rebuilds from it, so changes do not compound
     * across events.
     */
    private Matrix savedMatrix = new Matrix();
    private PointF downPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spacing at the second pointer's down; the pinch scale is the new spacing divided by
     * this.
     */
    private float oldDistance = 1f;
    private float[] pointerStarts = null;
    /**
     * Down time of the last lone tap. It is reset to 0 after a double tap, or once a drag moves
     * past 20dp, so neither a third tap nor a drag counts as the second tap.
     */
    private long lastTapTime = 0;
    private boolean hasOutsideTouch = false;
    /**
     * Set while dispatchTouchEvent passes an event on after handling it for hasOutsideTouch, so
     * onTouchEvent does not handle it a second time when no child consumes it.
     */
    private boolean outsideTouchHandled = false;
    /**
     * Reused buffers, so no array is allocated for each touch event.
     */
    private float[] dispatchPoint = new float[2];
    private float[] touchPoint = new float[2];

    public ZoomableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Average of pointers 0 and 1. For example, (100,200) and (300,400) give (200,300).
     */
    private PointF computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
        return point;
    }

    private float[] transformPoints(float[] points) {
        currentMatrix.mapPoints(points);
        return points;
    }

    private float[] inverseTransformPoints(float[] points) {
        inverseMatrix.mapPoints(points);
        return points;
    }

    /**
     * Straight-line distance between pointers 0 and 1. For example, (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /*
     * Transform is set outside of the ViewGroup's matrix; when we interpret the MotionEvent
     * coordinate, we have to set the x/y coordinates at the MotionEvent's level.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        dispatchPoint[0] = event.getX();
        dispatchPoint[1] = event.getY();
        // Turns the screen point into child coordinates, so children are hit-tested where they
        // appear to be drawn.
        dispatchPoint = inverseTransformPoints(dispatchPoint);
        event.setLocation(dispatchPoint[0], dispatchPoint[1]);

        // With hasOutsideTouch set, this view handles the gesture itself, even when a child
        // consumes the event. It reads a copy, as onTouchEvent maps the point back to the screen.
        if (hasOutsideTouch) {
            // onTouchEvent rewrites the event's location, so it gets a copy and the original stays
            // in child coordinates for dispatch.
            MotionEvent outsideEvent = MotionEvent.obtain(event);
            onTouchEvent(outsideEvent);
            outsideEvent.recycle();
            outsideTouchHandled = true;
        }

        boolean handled = super.dispatchTouchEvent(event);
        // Cleared after dispatch, so the next event is handled normally.
        outsideTouchHandled = false;
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only the translation and the scale are applied; the matrix only ever gets those from the
        // gestures. Translating, then scaling, maps x to sx*x + tx. With scale 2 and translation
        // 10, x=5 is drawn at 20.
        float[] values = new float[9];
        currentMatrix.getValues(values);

        canvas.save();
        canvas.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        canvas.scale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // Every visible child starts at this view's own origin with its measured size.
                // Panning and zooming come from the matrix, not from layout.
                child.layout(0, 0,
                        child.getMeasuredWidth(),
                        child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This view's own size comes from the specs, and each visible child is then measured
        // against the same specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /*
     * Transform is set outside of the ViewGroup's matrix; when we interpret the MotionEvent
     * coordinate, we have to set the x/y coordinates at the MotionEvent's level.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event was already handled when dispatch ran, so it is only reported as consumed
        // here.
        if (outsideTouchHandled) {
            return true;
        }

        touchPoint[0] = event.getX();
        touchPoint[1] = event.getY();
        // Maps back to screen coordinates, so gesture distances are in screen pixels whatever the
        // current zoom.
        touchPoint = transformPoints(touchPoint);
        event.setLocation(touchPoint[0], touchPoint[1]);

        //determine the touch mode
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                savedMatrix.set(currentMatrix);
                touchMode = 1;
                pointerStarts = null;

                long currentTapTime = event.getDownTime();
                // This is the second tap of a double tap if it lands within 300 ms of the last
                // down and within 40dp of that point on each axis. At density 2 that is 80 px.
                if (currentTapTime - lastTapTime < 300) {
                    float densityAdjust = getResources().getDisplayMetrics().density;
                    float distance = densityAdjust * 40;

                    if (Math.max(Math.abs(downPoint.x - event.getX()), Math.abs(downPoint.y - event.getY())) < distance) {
                        savedMatrix.set(currentMatrix);
                        midPoint.set(event.getX(), event.getY());
                        // Zoom mode starts at the tapped point with no second finger. Moving this
                        // one finger then scales the view instead of panning it.
                        touchMode = 2;
                        pointerStarts = new float[4];
                        pointerStarts[0] = pointerStarts[1] = event.getX();
                        pointerStarts[2] = pointerStarts[3] = event.getY();
                    }
                    lastTapTime = 0;
                } else {
                    lastTapTime = currentTapTime;
                }

                downPoint.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                oldDistance = spacing(event);
                // The fingers must be more than 10 px apart to start a zoom; otherwise the mode
                // stays as it was.
                if (oldDistance > 10f) {
                    savedMatrix.set(currentMatrix);
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                }

                pointerStarts = new float[4];
                pointerStarts[0] = event.getX(0);
                pointerStarts[1] = event.getX(1);
                pointerStarts[2] = event.getY(0);
                pointerStarts[3] = event.getY(1);
                break;

            case MotionEvent.ACTION_POINTER_UP:

                // Lifting any finger ends the gesture, and the finger still down does nothing
                // until a new down.
                touchMode = 0;
                pointerStarts = null;
                break;

            case MotionEvent.ACTION_UP:

                touchMode = 0;
                pointerStarts = null;
                break;

            case MotionEvent.ACTION_MOVE:

                float densityAdjust = getResources().getDisplayMetrics().density;

                if (touchMode == 1) {

                    currentMatrix.set(savedMatrix);
                    // The offset is measured from where the finger went down, applied to the
                    // snapshot, so the content follows the finger.
                    float dx = event.getX() - downPoint.x;
                    float dy = event.getY() - downPoint.y;
                    currentMatrix.postTranslate(dx, dy);
                    currentMatrix.invert(inverseMatrix);

                    float distance = densityAdjust * 20;
                    if (Math.max(Math.abs(downPoint.x - event.getX()), Math.abs(downPoint.y - event.getY())) > distance) {
                        lastTapTime = 0;
                    }

                } else if (touchMode == 2) {

                    if (event.getPointerCount() > 1) {
                        float newDistance = spacing(event);
                        // New spacings of 10dp or less are ignored, which avoids very small or
                        // unstable scales.
                        if (newDistance > 10f * densityAdjust) {
                            currentMatrix.set(savedMatrix);
                            float scale = newDistance / oldDistance;
                            currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            currentMatrix.invert(inverseMatrix);
                        }
                    } else {
                        currentMatrix.set(savedMatrix);
                        // Scale is the current y over the second tap's y. With a tap at y=200, a
                        // finger at y=300 gives 1.5 and one at y=100 gives 0.5.
                        float scale = event.getY() / downPoint.y;
                        currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        currentMatrix.invert(inverseMatrix);
                    }
                }
                break;
        }

        // Redraws after every event so that matrix changes show at once.
        invalidate();
        return true;
    }

    /**
     * When true, this view sees every event through dispatchTouchEvent, even those a child
     * consumes.
     */
    public void setHasOutsideTouch(boolean hasOutsideTouch) {
        this.hasOutsideTouch = hasOutsideTouch;
    }
}
