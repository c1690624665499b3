/*
 * Wraps a single bitmap as a Drawable that paints it unscaled at the canvas origin, with dithering
 * and bitmap filtering on. Its intrinsic and minimum sizes are the bitmap's size, read once at
 * construction, or zero for a null bitmap. Alpha and colour filter are applied to the shared
 * Paint.
 */
package com.melneza.litemall.ui.custom.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SimpleBitmapDrawable extends Drawable {

    protected Bitmap bitmap;
    protected Paint paint;
    protected int intrinsicWidth;
    protected int intrinsicHeight;

    public SimpleBitmapDrawable(Bitmap bmp) {
        bitmap = bmp;
        if (bitmap != null) {
            intrinsicWidth = bitmap.getWidth();
            intrinsicHeight = bitmap.getHeight();
        } else {
            intrinsicWidth = 0;
            intrinsicHeight = 0;
        }
        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // A null or recycled bitmap draws nothing, so the drawable keeps working after its bitmap
        // is recycled elsewhere.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since the bitmap may carry alpha and setAlpha can fade
        // it.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getMinimumWidth() {
        // Minimum size equals intrinsic size, so layouts never size this drawable below the bitmap
        // captured at construction.
        return intrinsicWidth;
    }

    @Override
    public int getMinimumHeight() {
        return intrinsicHeight;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

}
