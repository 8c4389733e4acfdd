/*
 * Custom view that draws a dark-grey track circle with a white arc over it. Both are 8-pixel
 * strokes inset by that width from the view edges. setMax and setProgress only store a value and
 * invalidate, so onDraw works out the sweep again from the current pair on every frame.
 */
package com.selnelor.tv.service.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc, drawn clockwise from the top, covers progress / max of the circle.
 */
public class ProgressWheel extends View {
    private static final int RING_WIDTH = 8;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mMax = 100;
    private int mProgress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(RING_WIDTH);
        mRingPaint.setColor(Color.DKGRAY);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(RING_WIDTH);
        mArcPaint.setColor(Color.WHITE);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by the whole width keeps it
        // inside the view. Bounds are recomputed on every draw, so a size change needs no extra
        // hook.
        mBounds.set(RING_WIDTH, RING_WIDTH, getWidth() - RING_WIDTH, getHeight() - RING_WIDTH);
        canvas.drawArc(mBounds, 0, 360, false, mRingPaint);
        // A max of zero or less draws only the track, which avoids dividing by zero. Progress
        // above max is clamped, so the arc never goes past a full turn. A start of -90 is the top:
        // with max 100 and progress 25, the sweep is 360 * 25 / 100 = 90 degrees, ending at three
        // o'clock.
        if (mMax > 0) {
            canvas.drawArc(mBounds, -90, 360f * Math.min(mProgress, mMax) / mMax, false, mArcPaint);
        }
    }
}
