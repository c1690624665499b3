/*
 * Draws a grey full ring and then, when there is progress, the coloured arc over it. Each setter
 * stores its value and calls invalidate, so onDraw repaints with the new value. The stroke is 3 dp
 * wide, and the ring fits the smaller side of the view, centred.
 */
package com.melneza.litemall.floatreadview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc, in the outside colour, shows progress out of maxProgress from the top,
 * clockwise.
 */
public class RoundProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;
    private int outsideColor = Color.parseColor("#FF5646");
    private int ringColor = Color.parseColor("#E5E5E5");
    private int maxProgress = 100;
    private int progress;

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set once here, because onDraw insets the oval by half of this width.
        strokeWidth = 3 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    public void setOutsideColor(int outsideColor) {
        this.outsideColor = outsideColor;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Insetting by half the stroke keeps the stroke, which straddles the oval's edge, inside
        // the view: a 100 px square view with a 6 px stroke gets an oval from 3 to 97.
        float left = (getWidth() - size) / 2 + strokeWidth / 2;
        float top = (getHeight() - size) / 2 + strokeWidth / 2;
        oval.set(left, top, left + size - strokeWidth, top + size - strokeWidth);
        paint.setColor(ringColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        // Zero or negative progress draws no arc, and a non-positive maximum is skipped so it is
        // never divided by.
        if (maxProgress > 0 && progress > 0) {
            paint.setColor(outsideColor);
            // -90 starts the arc at the top; progress above the maximum is capped at a full
            // circle. Example: 30 out of 120 sweeps 90 degrees.
            canvas.drawArc(oval, -90, 360f * Math.min(progress, maxProgress) / maxProgress, false, paint);
        }
    }
}
