/*
 * Wraps a PopupWindow sized to its content: the setters configure it and return this for chaining,
 * and show places it against the anchor according to the stored direction. setContentView and
 * setAnchorView must be called before show.
 */
package com.melneza.litemall.ui.custom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup shown against an anchor view: below it for direction 1, above it for direction 0.
 */
public class PopupMenuWindow {

    private final PopupWindow popupWindow;
    private View anchorView;
    /**
     * 1 shows the popup below the anchor; any other value shows it above.
     */
    private int direction;

    public PopupMenuWindow(Context context, int direction) {
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT on both sides lets the content view decide the popup's size.
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.direction = direction;
    }

    public PopupMenuWindow setContentView(View contentView) {
        popupWindow.setContentView(contentView);
        return this;
    }

    public PopupMenuWindow setBackgroundColor(int color) {
        popupWindow.setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    public PopupMenuWindow setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }

    public PopupMenuWindow setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public PopupMenuWindow setOutsideTouchable(boolean touchable) {
        popupWindow.setOutsideTouchable(touchable);
        return this;
    }

    public PopupMenuWindow setFocusable(boolean focusable) {
        popupWindow.setFocusable(focusable);
        return this;
    }

    public void show() {
        if (direction == 1) {
            popupWindow.showAsDropDown(anchorView);
        } else {
            View contentView = popupWindow.getContentView();
            // The popup is not on screen yet, so its content is measured with no limits to learn
            // the height it needs to sit above the anchor.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int[] location = new int[2];
            anchorView.getLocationInWindow(location);
            // Example: an anchor at window y 500 with content 120 px tall puts the popup's top at
            // 380, so its bottom meets the anchor's top.
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1] - contentView.getMeasuredHeight());
        }
    }
}
