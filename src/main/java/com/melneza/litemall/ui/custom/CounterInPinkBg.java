/*
 * Shows an hours:minutes:seconds countdown as three white-text cells on a drawable background
 * separated by pink colons, all built in code by initViews from every constructor. The displayed
 * text and the int time field are independent: callers decrement or set time and then push
 * formatted strings through setCountText.
 */
package com.melneza.litemall.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melneza.litemall.R;

public class CounterInPinkBg extends LinearLayout {
    private TextView hoursView;
    private TextView minutesView;
    private TextView secondsView;
    /**
     * Plain counter with no unit fixed here; changing it never updates the text cells.
     */
    private int time;

    public CounterInPinkBg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public CounterInPinkBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CounterInPinkBg(Context context) {
        super(context);
        initViews(context);
    }
    /**
     * Only decrements the field, with no lower bound and no redraw.
     */
    public void countDown() {
        time --;
    }

    private void initViews(Context context) {
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.parseColor("#f6f6f6"));
        hoursView = new TextView(context);
        hoursView.setTextColor(Color.parseColor("#ffffff"));
        hoursView.setBackgroundResource(R.drawable.tv_bg);
        hoursView.setText("00");
        // The float overload of setTextSize takes scaled pixels; padding and the colon widths
        // below are raw pixels.
        hoursView.setTextSize(9.0F);
        hoursView.setPadding(10, 10, 10, 10);
        addView(hoursView);
        //:
        TextView colon1 = new TextView(context);
        colon1.setWidth(20);
        colon1.setGravity(Gravity.CENTER_HORIZONTAL);
        colon1.setTextColor(Color.parseColor("#ED7D97"));
        colon1.setText(":");
        addView(colon1);
        //minute
        minutesView = new TextView(context);
        minutesView.setTextSize(9.0F);
        minutesView.setTextColor(Color.parseColor("#ffffff"));
        minutesView.setBackgroundResource(R.drawable.tv_bg);
        minutesView.setText("00");
        minutesView.setPadding(10, 10, 10, 10);
        addView(minutesView);
        //:
        TextView colon2 = new TextView(context);
        colon2.setWidth(20);
        colon2.setGravity(Gravity.CENTER_HORIZONTAL);
        colon2.setTextColor(Color.parseColor("#ED7D97"));
        colon2.setText(":");
        addView(colon2);
        //second
        secondsView = new TextView(context);
        secondsView.setTextSize(9.0F);
        secondsView.setTextColor(Color.parseColor("#ffffff"));
        secondsView.setBackgroundResource(R.drawable.tv_bg);
        secondsView.setText("00");
        secondsView.setPadding(10, 10, 10, 10);
        addView(secondsView);
    }

    /**
     * Null or empty text falls back to "00"; other text is shown as given, so setCountText("5",
     * null, "") displays 5:00:00 without zero padding.
     */
    public void setCountText(String hourText, String minuteText, String secondText) {
        if (TextUtils.isEmpty(hourText)) {
            hoursView.setText("00");
        } else {
            hoursView.setText(hourText);
        }
        if (TextUtils.isEmpty(minuteText)) {
            minutesView.setText("00");
        } else {
            minutesView.setText(minuteText);
        }
        if (TextUtils.isEmpty(secondText)) {
            secondsView.setText("00");
        } else {
            secondsView.setText(secondText);
        }
        // postInvalidate queues the redraw through the view's message queue rather than drawing
        // immediately.
        postInvalidate();
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
