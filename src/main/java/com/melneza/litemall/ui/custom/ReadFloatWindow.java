/*
 * Shows a draggable floating view in a system window and snaps it to the nearest left or right
 * screen edge when a drag ends. A caller passes the window's layout params to setParams, and every
 * later move writes through WindowManager.updateViewLayout. Touch moves update those params
 * directly. Releasing after a drag starts a frame-by-frame AnchorAnimator, and isAnchoring blocks
 * touches until it finishes. The static savedXPosition/savedYPosition follow every move and are
 * shared by all instances. The final edge position is persisted as "x@y" so that restorePosition
 * can read it back.
 */
package com.melneza.litemall.ui.custom;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.melneza.baseutils.Logger;
import com.melneza.baseutils.SharedPrefs;
import com.melneza.litemall.R;

public class ReadFloatWindow extends FrameLayout implements View.OnClickListener {

    /**
     * Full-width horizontal or full-height vertical travel takes this long. Shorter moves get a
     * proportional share of the time.
     */
    private static final float ANCHOR_DURATION_HORIZONTAL_MS = 600.0F;
    private static final float ANCHOR_DURATION_VERTICAL_MS = 900.0F;

    /**
     * Finger position inside the view at ACTION_DOWN, subtracted from raw coordinates so the view
     * keeps the same grip point while dragged.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    /**
     * True while AnchorAnimator runs. onTouchEvent swallows every event during that time so a new
     * drag cannot fight the animation.
     */
    private boolean isAnchoring;
    private View readTimeView = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private Context context;
    private float rawX;
    private float rawY;
    /**
     * Raw screen point of ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;

    private int screenHeight = 0;
    private int screenWidth;
    private boolean constructorFlag = false;

    private ContentResolver contentResolver;

    /**
     * Static, so every instance and restorePosition read and write the same position. -1 means no
     * position is known yet.
     */
    public static int savedXPosition = -1;
    public static int savedYPosition = -1;

    /**
     * True when the view last sat in the left half of the screen, using the width anchorToSide
     * read.
     */
    private boolean leftOrRight = true;

    public ReadFloatWindow(Context context, boolean param) {
        super(context);
        this.isAnchoring = false;
        this.context = context;
        this.constructorFlag = param;
        initViews();
    }

    /**
     * Uses the caller's x and y only if either persisted coordinate is -1. A stored value without
     * "@" or with non-numeric parts makes split or Integer.parseInt throw.
     */
    public static void restorePosition(Context context, int x, int y) {
        // Stored as "x@y"; "-1@-1" means no saved position.
        String line = SharedPrefs.getString("file_user_data", "read_float_postion", "-1@-1");
        String[] xy = line.split("@");
        int xSaved = Integer.parseInt(xy[0]);
        int ySaved = Integer.parseInt(xy[1]);
        if (xSaved != -1 && ySaved != -1) {
            savedXPosition = xSaved;
            savedYPosition = ySaved;
        } else {
            savedXPosition = x;
            savedYPosition = y;
        }
    }

    public void setIsShowing(boolean showing) {
    }

    /**
     * Any exception here is only logged. The remaining fields stay null or 0, and later calls that
     * use windowManager would then fail.
     */
    private void initViews() {
        try {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            screenHeight = windowManager.getDefaultDisplay().getHeight();
            readTimeView = LayoutInflater.from(context).inflate(
                    context.getResources().getLayout(
                            R.layout.read_time_window_layout_for_litemall),
                    null);

            contentResolver = context.getContentResolver();
            addView(readTimeView);

            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
        } catch (Exception e) {
            Logger.log("ResourceRepairer4", e.getMessage());
        }
    }

    public boolean getLeftOrRight() {
        return leftOrRight;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Must be called before touches, postInvalidate or configuration changes, since they all
     * dereference layoutParams. The same object is mutated in place for every move.
     */
    public void setParams(
            WindowManager.LayoutParams params) {
        layoutParams = params;
    }

    @Override
    public void postInvalidate() {
        // updateViewLayout throws IllegalArgumentException when this view is not attached to the
        // window manager. That case is caught here.
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        android.util.Log.d("liujiangming", "onTouchEvent " + " isAnchoring=" + isAnchoring);
        // Returning true for every action, including ACTION_DOWN, keeps the MOVE and UP events of
        // the gesture coming to this view.
        if (this.isAnchoring) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // rawX/rawY are seeded from ACTION_DOWN so that a tap with no ACTION_MOVE gives a
                // zero distance at ACTION_UP and does not snap.
                rawX = event.getRawX();
                rawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                updatePosition();
                break;
            case MotionEvent.ACTION_UP:
                // Only snap to the side after a real drag, not a tap
                if ((Math.abs(downRawX - rawX) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                        || (Math.abs(downRawY - rawY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    anchorToSide();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.log("ReadFloatWindow", "onConfigurationChanged mParams.x:" +
                layoutParams.x);
        Logger.log("ReadFloatWindow", "onConfigurationChanged mParams.y:" +
                layoutParams.y);

        int nowW = windowManager.getDefaultDisplay().getWidth();
        int nowH = windowManager.getDefaultDisplay().getHeight();

        // The left/right split point is nowW / 2, or nowH / 2 when the new orientation is
        // landscape. The current x is compared against it.
        int screenMiddleX = nowW / 2;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenMiddleX = nowH / 2;
        }
        Logger.log("ReadFloatWindow",
                "onConfigurationChanged screenMiddleX:" + screenMiddleX);

        // Rescales the last saved y by the new height/width ratio. Multiplying before dividing
        // keeps integer precision. For example, 800 * 1080 / 1920 gives 450.
        int nowY = savedYPosition * nowH / nowW;

        Logger.log("ReadFloatWindow",
                "onConfigurationChanged screenWidth:" + nowW + "screenHeight:"
                        + nowH + "nowY:" + nowY);
        // Unlike anchorToSide, the right edge here is nowW itself and not nowW minus the view
        // width.
        if (layoutParams.x < screenMiddleX) {
            layoutParams.x = 0;
            layoutParams.y = nowY;
        } else {
            layoutParams.x = nowW;
            layoutParams.y = nowY;
        }
        // A y at or past the bottom is pulled up to 200 dp above it.
        if (layoutParams.y >= nowH) {
            layoutParams.y = nowH - dpToPx(context, 200);
        }
        savedXPosition = layoutParams.x;
        savedYPosition = layoutParams.y;

        Logger.log("anchorToSide called end x_pos",
                savedXPosition + "");
        Logger.log("anchorToSide called end y_pos",
                savedYPosition + "");

        // Persists in the same "x@y" format that restorePosition parses.
        SharedPrefs.putString("file_user_data", "read_float_postion", savedXPosition + "@"
                + savedYPosition);

        Logger.log("ReadFloatWindow", "onConfigurationChanged mParams.x1:" +
                layoutParams.x);
        Logger.log("ReadFloatWindow", "onConfigurationChanged mParams.y1:" +
                layoutParams.y);

        Logger.log("ReadFloatWindow", "onConfigurationChanged");
        windowManager.updateViewLayout(this, layoutParams);
    }

    public void anchorToSide() {
        Logger.log("anchorToSide called");
        this.isAnchoring = true;
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        int xDiff = 0;
        int yDiff = 0;

        // The first two branches both move the view to the left edge, for a center left of screen
        // middle. The last two move it to the right edge, with its right side at screenWidth. For
        // example, with width 1080, view width 100 and x 600, the center 650 is past 540, so xDiff
        // = 1080 - 600 - 100 = 380 and the view ends at x 980.
        if ((layoutParams.x + (getWidth() / 2)) <= (getWidth() / 2)) {
            xDiff = -layoutParams.x;
        } else if ((layoutParams.x + (getWidth() / 2)) <= screenWidth / 2) {
            xDiff = -layoutParams.x;
        } else if ((layoutParams.x + (getWidth() / 2)) >= (screenWidth - getWidth() / 2)) {
            xDiff = screenWidth - layoutParams.x - getWidth();
        } else {
            xDiff = screenWidth - layoutParams.x - getWidth();
        }
        // Vertically, only an overflow is corrected. The view is pushed back so its top is at or
        // below 0 and its bottom at or above screenHeight. A y already inside the screen gets
        // yDiff 0.
        if (layoutParams.y < 0) {
            yDiff = -layoutParams.y;
        } else if ((layoutParams.y + getHeight()) >= screenHeight) {
            yDiff = screenHeight - layoutParams.y - getHeight();
        }

        final int finalXDiff = xDiff;
        final int finalYDiff = yDiff;

        int totalDurationMs;

        // Duration scales with the longer of the two moves
        if (Math.abs(finalXDiff) > Math.abs(finalYDiff)) {
            totalDurationMs = (int)
                    ((Math.abs(finalXDiff) / (float) screenWidth) * ANCHOR_DURATION_HORIZONTAL_MS);
        } else {
            totalDurationMs = (int)
                    ((Math.abs(finalYDiff) / (float) screenHeight) * ANCHOR_DURATION_VERTICAL_MS);
        }

        post(new AnchorAnimator(Math.abs(totalDurationMs), finalXDiff, finalYDiff, System.currentTimeMillis()));
    }

    private class AnchorAnimator implements Runnable {
        private int durationMs;
        private long startTimeMillis;
        private Interpolator interpolator;
        private int startX, startY;
        private int distanceX, distanceY;

        /**
         * Captures the start position now, so later frames add scaled distances to a fixed origin
         * instead of accumulating rounding.
         */
        public AnchorAnimator(int durationMs, int finalToX, int finalToY, long startTimeMillis) {
            this.durationMs = durationMs;
            this.startTimeMillis = startTimeMillis;
            interpolator = new AccelerateDecelerateInterpolator();
            distanceX = finalToX;
            distanceY = finalToY;
            startX = layoutParams.x;
            startY = layoutParams.y;
        }

        @Override
        public void run() {
            // The end check comes before the fraction is computed, so a durationMs of 0 never
            // reaches the division below.
            if (System.currentTimeMillis() >= startTimeMillis + durationMs) {
                ReadFloatWindow.this.isAnchoring = false;
                // The last frame lands on the edge itself.
                layoutParams.x = startX + distanceX;
                layoutParams.y = startY + distanceY;
                savedXPosition = layoutParams.x;
                savedYPosition = layoutParams.y;
                windowManager.updateViewLayout(ReadFloatWindow.this, layoutParams);
                Logger.log("anchorToSide called end x_pos",
                        savedXPosition + "");
                Logger.log("anchorToSide called end y_pos",
                        savedYPosition + "");
                // screenWidth is the width anchorToSide read from the display.
                if (savedXPosition < screenWidth / 2) {
                    leftOrRight = true;
                } else {
                    leftOrRight = false;
                }
                SharedPrefs.putString("file_user_data", "read_float_postion", savedXPosition + "@"
                        + savedYPosition);
                return;
            }

            // During frames this side test uses the position from the previous frame. The final
            // branch above recomputes it from the exact edge.
            if (savedXPosition < screenWidth / 2) {
                leftOrRight = true;
            } else {
                leftOrRight = false;
            }

            // The fraction can slightly exceed 1 only between the end check and here.
            // AccelerateDecelerateInterpolator maps 0..1 to an eased 0..1, with slow start and
            // end.
            float elapsedTimeFraction = (System.currentTimeMillis() - startTimeMillis)
                    / (float) durationMs;
            float speedFraction = interpolator.getInterpolation(elapsedTimeFraction);
            // Casting to int truncates each frame's distance. The final branch places the view
            // exactly at startX + distanceX and startY + distanceY.
            int nowXDistance = (int) (distanceX * speedFraction);
            int nowYDistance = (int) (distanceY * speedFraction);

            layoutParams.x = startX + nowXDistance;
            layoutParams.y = startY + nowYDistance;

            // The static position follows every frame; the end persists the edge position.
            savedXPosition = layoutParams.x;
            savedYPosition = layoutParams.y;

            windowManager.updateViewLayout(ReadFloatWindow.this, layoutParams);
            Logger.log("woshishui", "LeftOrRight = " + leftOrRight);
            // Next animation frame (~60 fps)
            postDelayed(this, 16);
        }

    }

    /**
     * Converts the finger's raw screen point to the window's top-left by removing the grip offset.
     * For example, with rawX 500 and touchOffsetX 40, x becomes 460.
     */
    private void updatePosition() {
        layoutParams.x = (int) (rawX - touchOffsetX);
        layoutParams.y = (int) (rawY - touchOffsetY);

        savedXPosition = layoutParams.x;
        savedYPosition = layoutParams.y;

        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel. For example, 200 dp at density
     * 2.75 gives 550.5, which truncates to 550.
     */
    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
