/*
 * Replacement written for this project for com.aspsine:swipetoloadlayout, which no registry
 * serves: the base of a load-more footer, told by SwipeToLoadLayout how the pull goes.
 */
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeLoadMoreFooterLayout extends FrameLayout {

    public SwipeLoadMoreFooterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A pull up has started.
     */
    public void onPrepare() {
    }

    /**
     * The footer is pulled to y (negative, pixels above its rest place).
     */
    public void onMove(int y, boolean isComplete, boolean automatic) {
    }

    /**
     * Loading has started.
     */
    public void onLoadMore() {
    }

    /**
     * The pull was let go far enough to load.
     */
    public void onRelease() {
    }

    /**
     * Loading has finished.
     */
    public void onComplete() {
    }

    /**
     * The footer is back at rest.
     */
    public void onReset() {
    }
}
