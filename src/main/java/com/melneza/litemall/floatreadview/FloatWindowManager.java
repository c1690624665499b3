/*
 * Shows a small floating window over an activity that displays reading progress from
 * ReadTimeTracker and opens the reward page when its content is tapped. showReadTimeView takes the
 * activity's WindowManager and calls createReadTimeView. createReadTimeView removes any window
 * already shown, builds a ReadFloatWindow, attaches it as a sub-panel of the activity window and
 * fills in the read count. startTimer then runs a once-per-second tick that redraws progress
 * through updateProgress and calls ReadTimeTracker.tick, while refreshCount redraws only the
 * count. dismiss removes the window, drops the WindowManager and resets the tracker, so
 * showReadTimeView must be called again before anything is shown.
 */
package com.melneza.litemall.floatreadview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melneza.baseutils.Logger;
import com.melneza.litemall.R;
import com.melneza.litemall.common.ReadTimeTracker;
import com.melneza.litemall.ui.custom.ReadFloatWindow;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.melneza.litemall.user.AccountManager;

public class FloatWindowManager {

    /**
     * Static and shared by every caller; startTimer cancels the timer held here before replacing
     * it, so at most one tick loop runs through this field.
     */
    static CountDownTimer timer;
    /**
     * volatile so that the double-checked lock in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile FloatWindowManager instance;

    /**
     * Set by showReadTimeView and cleared by dismiss. While it is null, addViewToWindow throws at
     * addView, and the exception is logged inside createReadTimeView.
     */
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;

    /**
     * The window currently attached, or null. It is set only after addView returns, cleared by
     * removeReadTimeView, and read by updateProgress and refreshCount.
     */
    private View readTimeView;
    private Handler handler = new Handler();
    private static long shownTime;

    private FloatWindowManager() {
    }

    /**
     * 单例模式获取实例
     */
    public static FloatWindowManager getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager();
                }
            }
        }
        return instance;
    }

    /**
     * 创建一个显示阅读时长的悬浮窗，来展示给用户看
     */
    public void showReadTimeView(Context context, Activity activity, String source) {
        // The WindowManager is fetched from the activity passed in, so a finished activity's is
        // never used.
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        createReadTimeView(context, activity);
    }

    /**
     * 将所有的悬浮窗移除。
     */
    public void dismiss() {
        removeReadTimeView();
        // The activity's WindowManager is released with its window.
        windowManager = null;
        // The tracker is reset only after the window is gone. The static timer is not touched
        // here, so stopping the ticks takes a separate stopTimer call.
        ReadTimeTracker.reset();

    }


    public void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        // Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice the timer stops only
        // through cancel. Each 1000 ms tick redraws first and then calls ReadTimeTracker.tick.
        timer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateProgress();
                ReadTimeTracker.tick();
            }

            @Override
            public void onFinish() {
                Log.e("FloatWindowManager", "onFinish");
            }
        };
        timer.start();
    }

    public void stopTimer() {
        Logger.log("FloatWindowDebug" + " FloatWindowManager stopTimer stopTimer");
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 创建悬浮窗。
     */
    public void createReadTimeView(final Context context, final Activity activity) {
        try {
            // A window already shown is removed first, so dismiss always removes the one shown.
            removeReadTimeView();

            View view = new ReadFloatWindow(context, true);
            // Stays 0 when no WindowManager is set, and that value feeds the y position passed to
            // restorePosition.
            int screenHeight = 0;
            if (windowManager != null) {
                 screenHeight = windowManager.getDefaultDisplay().getHeight();
                Logger.log("floatdebuga = " + screenHeight);
            }


            view.setTag("isLiteMallActivity");
            addViewToWindow(context, activity, view, screenHeight);
            // A tap does nothing until ReadTimeTracker.rewardInfo is set. Once it is, the tap
            // opens X5WebViewActivity on that reward's actionUrl, started from the activity given
            // here.
            view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ReadTimeTracker.ReadRewardInfo rewardInfo = ReadTimeTracker.rewardInfo;
                    if (rewardInfo == null) {
                        return;
                    }

                    Intent intent = new Intent(v.getContext(), X5WebViewActivity.class);
                    intent.putExtra("url", rewardInfo.actionUrl);
                    activity.startActivity(intent);
                }
            });


            // When logged out both stay -1, so readCount >= totalCount is true and the red packet
            // shows.
            int readCount = -1, totalCount = -1;

            if (AccountManager.getInstance().isLoggedIn()) {
                readCount = ReadTimeTracker.readCount;
                totalCount = ReadTimeTracker.totalCount;
            }

            TextView countView = (TextView) view.findViewById(R.id.read_count);
            View redPacketView = view.findViewById(R.id.read_redpacket);
            View countContainerView = view.findViewById(R.id.read_count_view);
            // Red packet replaces the count once readCount reaches totalCount, as in updateProgress
            // and refreshCount.
            if (readCount >= totalCount) {
                redPacketView.setVisibility(View.VISIBLE);
                countContainerView.setVisibility(View.GONE);
            } else {
                redPacketView.setVisibility(View.GONE);
                countContainerView.setVisibility(View.VISIBLE);
                countView.setText(readCount + "/" + totalCount);
            }
        } catch (Exception e) {
            // Any failure lands here and skips the remaining steps, so the click handler and count
            // may not be set; this includes addView throwing when no WindowManager is set.
            Logger.log("ResourceRepairer4", e.getMessage());
        }
    }


    private void addViewToWindow(final Context context, final Activity activity, final View view, int screenHeight) {
        Logger.log("floatdebug", "1");
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.packageName = activity.getPackageName();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window never takes key focus, and touches outside its bounds pass to the windows
        // behind it, so the activity underneath stays usable.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        // A sub-panel is attached to a parent window, which is why the activity's window token is
        // set below.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;


        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // restorePosition receives x 0 and y equal to screen height minus the bottom-margin
        // dimension; the saved static position is then read back. For example, a 1920 px screen
        // with a 300 px margin passes y 1620.
        ReadFloatWindow.restorePosition(context, 0, (screenHeight - context.getResources().getDimensionPixelOffset(R.dimen.read_time_window_margin_bottom)));

        layoutParams.x = ReadFloatWindow.savedXPosition;
        layoutParams.y = ReadFloatWindow.savedYPosition;



        // The decor view has a window token only once the activity window is attached, so calling
        // this earlier leaves the token null and addView fails.
        layoutParams.token = activity.getWindow().getDecorView().getWindowToken();


        windowManager.addView(view, layoutParams);
        ((ReadFloatWindow) view).setParams(layoutParams);
        // Assigned only after addView has returned, so removeReadTimeView never tries to remove a
        // view that was not added.
        readTimeView = view;
        Logger.log("floatdebug", "4  x = " + layoutParams.x + "; y " + layoutParams.y);

    }

    /**
     * 将悬浮窗移除。
     */
    public void removeReadTimeView() {
        try {
            Logger.log(FloatWindowManager.class.getSimpleName(), "reade_time removeReadTimeView--------------------");
            if (windowManager != null && readTimeView != null) {
                // removeViewImmediate detaches the window synchronously, before the next view is
                // built in createReadTimeView. readTimeView is cleared below even when there was
                // no WindowManager to remove it with.
                windowManager.removeViewImmediate(readTimeView);
            }
            readTimeView = null;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Called every second from the timer. Both tracker values are cast from long to int before
     * going to the progress view, and ReadTimeTracker.enable is called on each redraw that finds
     * that view.
     */
    public synchronized void updateProgress() {

        try {
            final View view = readTimeView;
            int max = (int) ReadTimeTracker.getMaxReadTime();
            int progress = (int) ReadTimeTracker.getElapsed();
            int readCount = ReadTimeTracker.readCount;
            int totalCount = ReadTimeTracker.totalCount;

            if (view != null) {
                RoundProgressView progressView = (RoundProgressView) view.findViewById(R.id.roundProgress);
                if (progressView != null) {
                    progressView.setMaxProgress(max);
                    progressView.setProgress(progress);
                    ReadTimeTracker.enable();


                }

                TextView countView = (TextView) view.findViewById(R.id.read_count);
                View redPacketView = view.findViewById(R.id.read_redpacket);
                View countContainerView = view.findViewById(R.id.read_count_view);
                Logger.log("wiasjud", "readCount = " + readCount + "; totalCount = " + totalCount);
                // For example, 3 of 5 shows "3/5", while 5 of 5 hides the count and shows the red
                // packet.
                if (readCount >= totalCount) {
                    redPacketView.setVisibility(View.VISIBLE);
                    countContainerView.setVisibility(View.GONE);
                } else {
                    redPacketView.setVisibility(View.GONE);
                    countContainerView.setVisibility(View.VISIBLE);
                    countView.setText(readCount + "/" + totalCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Redraws only the count, without touching progress or the tracker. Unlike updateProgress it
     * has no exception guard, so a missing child view throws to the caller.
     */
    public void refreshCount() {
        if (readTimeView != null) {
            final View view = readTimeView;
            int readCount = ReadTimeTracker.readCount;
            int totalCount = ReadTimeTracker.totalCount;
            TextView countView = (TextView) view.findViewById(R.id.read_count);
            View redPacketView = view.findViewById(R.id.read_redpacket);
            View countContainerView = view.findViewById(R.id.read_count_view);
            if (readCount >= totalCount) {
                redPacketView.setVisibility(View.VISIBLE);
                countContainerView.setVisibility(View.GONE);
            } else {
                redPacketView.setVisibility(View.GONE);
                countContainerView.setVisibility(View.VISIBLE);
                countView.setText(readCount + "/" + totalCount);
            }
        }
    }

}
