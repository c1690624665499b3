/*
 * Keeps the image's placement as a scale plus the screen position of its top-left corner. onDraw
 * translates and scales the canvas by these, while drag, pinch, load and resize rewrite them and
 * then call keepFrameCovered or resetImage. The preview bitmap is decoded on a worker thread and
 * installed on the main thread. The crop frame is a centred square, set in onSizeChanged, whose
 * side is 80% of the view's smaller side. getCroppedImage passes the same placement to
 * BitmapCropper together with imagePath.
 */
package com.melneza.litemall.ui.custom.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

/**
 * Shows the image at a path under a square crop frame; the user moves it with one finger and
 * scales it with two, always keeping the frame covered. getCroppedImage cuts the framed part out
 * of the full-size image.
 */
public class ImageCropView extends View {

    /**
     * Upper zoom limit, as a multiple of minScale, the scale at which the image just covers the
     * frame.
     */
    private static final float MAX_ZOOM = 4f;

    private String imagePath;
    private SimpleBitmapDrawable drawable;
    /**
     * True from setImagePath until the decoded preview is installed; touches are ignored during
     * that time.
     */
    private volatile boolean busy;
    // screen pixels per preview pixel
    private float scale = 1f;
    /**
     * Screen position of the preview's top-left corner; together with scale, it maps preview
     * pixels to the screen.
     */
    private float imageLeft;
    private float imageTop;
    private float lastX;
    private float lastY;
    /**
     * Set when a finger goes down or up, so the next move, whose position may come from another
     * pointer, is not taken as a drag.
     */
    private boolean pointersChanged;
    private final RectF cropRect = new RectF();
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(Color.parseColor("#99000000"));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped between minScale and MAX_ZOOM times it, so the image never shrinks
                // smaller than the frame.
                float newScale = Math.max(minScale(), Math.min(scale * detector.getScaleFactor(), minScale() * MAX_ZOOM));
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // Scaling around the pinch focus keeps the image point under the fingers fixed:
                // with focus 200, imageLeft 100 and scale going from 1 to 2, imageLeft becomes 200
                // - 100 * 2 = 0, and preview pixel 100 stays at screen x 200.
                imageLeft = focusX - (focusX - imageLeft) * newScale / scale;
                imageTop = focusY - (focusY - imageTop) * newScale / scale;
                scale = newScale;
                keepFrameCovered();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Loads the image off the main thread, showing loading meanwhile; busy until it is shown.
     * Throws if there is no file at path.
     */
    public void setImagePath(final String path, final ProgressBar loading) {
        // Checked on the calling thread before any state changes, so a bad path leaves the current
        // image in place.
        if (!new File(path).isFile()) {
            throw new IllegalArgumentException("no image at " + path);
        }
        imagePath = path;
        busy = true;
        if (loading != null) {
            loading.setVisibility(VISIBLE);
        }
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A main-looper Handler makes sure drawable, busy and the progress bar are set only on the
        // UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoded off the main thread, using the screen's width and height as the target
                // size.
                final Bitmap bitmap = BitmapLoadUtils.loadSampledBitmap(path, metrics.widthPixels, metrics.heightPixels, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed decode leaves no drawable, so touches do nothing and
                        // getCroppedImage returns null.
                        drawable = bitmap == null ? null : new SimpleBitmapDrawable(bitmap);
                        busy = false;
                        if (loading != null) {
                            loading.setVisibility(GONE);
                        }
                        // Fits the new image to the frame; this does nothing until onSizeChanged
                        // has given the frame a size, and onSizeChanged calls it again then.
                        resetImage();
                    }
                });
            }
        }).start();
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * The framed part of the full-size image, or null if no image is shown. May run off the main
     * thread.
     */
    public Bitmap getCroppedImage() {
        if (drawable == null) {
            return null;
        }
        // Hands BitmapCropper the current scale and position, the preview's width and the frame.
        return new BitmapCropper(scale, drawable.getIntrinsicWidth(), cropRect.left, cropRect.top,
                imageLeft, imageTop, cropRect.width(), cropRect.height()).loadAndCrop(imagePath);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 1000 x 1600 view gets an 800 px square frame from (100, 400) to (900, 1200).
        float side = Math.min(w, h) * 0.8f;
        cropRect.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        resetImage();
    }

    private float minScale() {
        // The larger of the two ratios makes both sides cover the frame: a 1600 x 800 preview on
        // an 800 px frame needs max(0.5, 1.0) = 1.0, so the height fits exactly and the width
        // overflows. It needs a drawable, which every caller checks first.
        return Math.max(cropRect.width() / drawable.getIntrinsicWidth(), cropRect.height() / drawable.getIntrinsicHeight());
    }

    private void resetImage() {
        // Skipped when there is no image, when the frame has no size yet, or when the image has
        // zero width, which minScale would divide by.
        if (drawable == null || cropRect.isEmpty() || drawable.getIntrinsicWidth() == 0) {
            return;
        }
        scale = minScale();
        // Starts at the minimum scale with the image centred on the frame.
        imageLeft = cropRect.centerX() - drawable.getIntrinsicWidth() * scale / 2;
        imageTop = cropRect.centerY() - drawable.getIntrinsicHeight() * scale / 2;
        invalidate();
    }

    private void keepFrameCovered() {
        // Clamps each edge so no gap opens inside the frame: with a frame from 100 to 900 and an
        // image 1600 px wide at scale 1, imageLeft stays within -700 to 100.
        imageLeft = Math.min(cropRect.left, Math.max(imageLeft, cropRect.right - drawable.getIntrinsicWidth() * scale));
        imageTop = Math.min(cropRect.top, Math.max(imageTop, cropRect.bottom - drawable.getIntrinsicHeight() * scale));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even when they are ignored, so views underneath do not react to
        // them.
        if (drawable == null || busy) {
            return true;
        }
        // The scale detector sees every event first; a move is applied as a drag only while no
        // pinch is in progress.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                pointersChanged = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pointersChanged && !scaleDetector.isInProgress()) {
                    imageLeft += event.getX() - lastX;
                    imageTop += event.getY() - lastY;
                    keepFrameCovered();
                    invalidate();
                }
                // The reference point is updated on every move, even a skipped one, so the next
                // drag step starts from the current finger position.
                pointersChanged = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable != null) {
            canvas.save();
            // Translate, then scale, maps each preview pixel p to imageLeft + p * scale on screen,
            // the same mapping the touch code assumes.
            canvas.translate(imageLeft, imageTop);
            canvas.scale(scale, scale);
            drawable.draw(canvas);
            canvas.restore();
        }
        // Four rectangles darken everything around the frame and leave the framed area clear; the
        // white outline is drawn last, on top.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, maskPaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, maskPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, maskPaint);
        canvas.drawRect(cropRect, framePaint);
    }
}
