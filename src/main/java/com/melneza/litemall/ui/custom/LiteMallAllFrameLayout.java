/*
 * Measures children with the parent's width but an effectively unlimited height, so the layout
 * grows to its content's full height.
 */
package com.melneza.litemall.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LiteMallAllFrameLayout extends FrameLayout {

    public LiteMallAllFrameLayout(Context context) {
        super(context);
    }

    public LiteMallAllFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting keeps the size inside MeasureSpec's size bits; AT_MOST ignores any parent
        // height limit.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
