/*
 * A FrameLayout that shows the reading-progress layout tinted with a chosen color and treats a
 * short tap as a request to open the reward page. The constructor inflates the layout and applies
 * the color. onTouchEvent consumes every touch and tracks raw coordinates to tell a tap from a
 * drag; on a tap it opens X5WebViewActivity at ReadTimeTracker's action URL. The flag it then sets
 * depends on the source passed in, and callers read and clear both flags through the accessors.
 */
package com.melneza.litemall.ui.readtask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.common.ReadTimeTracker;
import com.melneza.litemall.floatreadview.RoundProgressView;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;

public class ReadTimeView extends FrameLayout {
    private float downX;
    private float downY;
    private float moveX;
    private float moveY;
    private float downRawX;
    private float downRawY;

    private View contentView = null;
    private WindowManager windowManager = null;

    private int screenHeight = 0;

    public static int savedX = -1;
    public static int savedY = -1;

    /**
     * Default tint, kept when the caller passes an empty color string.
     */
    private String outsideColor = "#FF5646";

    private boolean jumpToX5 = false;
    private boolean jumpToX5ForList = false;
    private Context context;
    private String source;

    public ReadTimeView(Context context, String outsideColor, String source) {
        super(context);
        // initView runs before the context and source fields are set, so it works only from its
        // own parameters.
        initView(context, outsideColor);
        this.context = context;
        this.source = source;
    }

    private void initView(Context context, String outsideColor) {
        if (StringUtils.isNotEmpty(outsideColor)) {
            this.outsideColor = outsideColor;
        }
        // Color.parseColor throws on a color it cannot parse, which lands in the catch. The
        // content view is then never added, and this layout stays empty.
        try {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            screenHeight = windowManager.getDefaultDisplay().getHeight();
            LayoutInflater inflater = LayoutInflater.from(context);
            contentView = inflater.inflate(context.getResources().getLayout(R.layout.read_time_window_layout_for_litemall_list), null);
            RoundProgressView progressView = (RoundProgressView) contentView.findViewById(R.id.roundProgress);
            if (progressView != null) {
                progressView.setOutsideColor(Color.parseColor(this.outsideColor));
            }

            TextView countView = (TextView) contentView.findViewById(R.id.read_count);
            if (countView != null) {
                countView.setTextColor(Color.parseColor(this.outsideColor));
            }

            this.addView(contentView);
        } catch (Exception e) {
            Logger.log("ResourceRepairer4", e.getMessage());
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Log.d("touchdebug", "onTouchEvent  isAnchoring=");

            // Returning true below claims the whole gesture, so move and up events keep coming
            // here after the down.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    moveX = event.getRawX();
                    moveY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveX = event.getRawX();
                    moveY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // 移动距离未超过阈值时视为点击
                    if (Math.abs(downRawX - moveX) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()
                            && Math.abs(downRawY - moveY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        String actionUrl = ReadTimeTracker.getActionUrl();
                        // Nothing happens when the tracker has no URL. A source of "list" sets the
                        // list flag, and any other source sets the other flag.
                        if (StringUtils.isNotEmpty(actionUrl) && context != null) {
                            Intent intent = new Intent(context, X5WebViewActivity.class);
                            intent.putExtra("url", actionUrl);
                            context.startActivity(intent);

                            if(StringUtils.equals("list", source)){
                                jumpToX5ForList = true;
                            }else{
                                jumpToX5 = true;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        return true;
    }

    /**
     * Both flags stay set until a caller clears them with the setters.
     */
    public boolean isJumpToX5() {
        return jumpToX5;
    }

    public void setJumpToX5(boolean jumpToX5) {
        this.jumpToX5 = jumpToX5;
    }

    public boolean isJumpToX5ForList() {
        return jumpToX5ForList;
    }

    public void setJumpToX5ForList(boolean jumpToX5ForList) {
        this.jumpToX5ForList = jumpToX5ForList;
    }
}
