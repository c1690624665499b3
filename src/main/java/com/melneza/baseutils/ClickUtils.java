package com.melneza.baseutils;

import android.content.Context;
import android.os.SystemClock;

public class ClickUtils {

    // 两次点击的最小间隔
    private static final long MIN_CLICK_INTERVAL = 500;
    private static long nextClickTime = 0;

    /**
     * Returns true for a click that comes less than MIN_CLICK_INTERVAL after the last accepted one.
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now < nextClickTime) {
            return true;
        }
        nextClickTime = now + MIN_CLICK_INTERVAL;
        return false;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
