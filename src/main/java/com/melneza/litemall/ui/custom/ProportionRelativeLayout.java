/*
 * RelativeLayout that forces an aspect ratio from the widthRatio and heightRatio attributes. With
 * ratioMode "w" the measured width fixes the height; with "h" the measured height fixes the width.
 * If either ratio is missing or the mode is anything else, it measures like a plain
 * RelativeLayout.
 */
package com.melneza.litemall.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.melneza.litemall.R;

/**
 * 根据宽度或高度比例计算
 */

public class ProportionRelativeLayout extends RelativeLayout {
    public ProportionRelativeLayout(Context context) {
        this(context, null);
    }

    public ProportionRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProportionRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * -1 marks an attribute absent; mRatioMode defaults to "w" when no ratioMode is given.
     */
    private int mHeightRatio = -1;
    private int mWidthRatio = -1;
    private String mRatioMode = "w";

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.FiexedLayout);
        if (typedArray != null) {
            mHeightRatio = typedArray.getInteger(R.styleable.FiexedLayout_heightRatio, -1);
            mWidthRatio = typedArray.getInteger(R.styleable.FiexedLayout_widthRatio, -1);
            String mode = typedArray.getString(R.styleable.FiexedLayout_ratioMode);
            // keep the default mode when the attribute is missing
            if (mode != null) {
                mRatioMode = mode;
            }
        }
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize(0, spec) yields the spec size for EXACTLY or AT_MOST and 0 for
        // UNSPECIFIED; that provisional size is the base for the ratio.
        super.setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // Only -1 is excluded, so a ratio of 0 passes and a zero divisor below throws
        // ArithmeticException.
        if (mRatioMode.length() > 0 && mWidthRatio != -1 && mHeightRatio != -1) {
            if (mRatioMode.equals("w")) {
                int width = getMeasuredWidth();

                int width_spec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                // Integer division truncates: width 1080 with 16:9 gives 1080*9/16 = 607.
                int height_spec = MeasureSpec.makeMeasureSpec(width * mHeightRatio / mWidthRatio, MeasureSpec.EXACTLY);

                super.onMeasure(width_spec, height_spec);
            } else if (mRatioMode.equals("h")) {
                int height = getMeasuredHeight();

                // Height 600 with widthRatio 3 and heightRatio 4 gives width 600*3/4 = 450.
                int width_spec = MeasureSpec.makeMeasureSpec(height * mWidthRatio / mHeightRatio, MeasureSpec.EXACTLY);
                int height_spec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                super.onMeasure(width_spec, height_spec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
