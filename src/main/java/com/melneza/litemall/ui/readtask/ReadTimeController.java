/*
 * Runs one reading-task session for a ReadTimeView: it reports entry, reading and end events to
 * the server and counts reading seconds in between. startCheck makes a fresh token and sends
 * entry. Each successful reply replaces taskInfo and sets the seconds already read; if stages
 * remain and the event was not end, it also starts a one-second timer. The timer advances
 * readSeconds and the progress display until the task's total time is reached. onTimerFinished
 * then sends a reading event under the same token, and its reply may start the next stage or mark
 * the session finished. stopCheck optionally sends end and then resets.
 */
package com.melneza.litemall.ui.readtask;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.common.RewardToast;
import com.melneza.litemall.floatreadview.RoundProgressView;
import com.melneza.litemall.ui.task.ReadTaskInfo;
import com.melneza.litemall.user.AccountManager;

import java.util.Random;

import org.json.JSONObject;

public class ReadTimeController {

    /**
     * Seconds counted toward the current stage. Each server reply seeds it as total time minus the
     * time still needed.
     */
    private int readSeconds = 0;

    private CountDownTimer timer;
    private Handler handler;

    private String token;
    private String pageName;
    /**
     * 阅读任务是否已经完成
     */
    public boolean finished = false;

    private Context context;

    private TextView countView;
    private View redPacketView;
    private View countContainerView;
    private View rewardContentView;
    private TextView readTextView;
    private RoundProgressView progressView;

    /**
     * Replaced by the reply's circle count when that count is not -1; when it is -1, stage goes up
     * by one per reply instead.
     */
    private int maxStage = 2;
    private int stage = 0;
    /**
     * Max of the progress display. Each reply replaces it with that reply's total time, so 60
     * holds only until the first reply.
     */
    private int totalDuration = 60;

    private ReadTimeView view;
    /**
     * While true, ticks still arrive but do nothing, so readSeconds holds its value until resume.
     */
    private boolean paused = false;
    /**
     * Set only from a successful server reply and never set back to null; startTimer does nothing
     * until it is set.
     */
    private ReadTaskInfo taskInfo;

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public View getView() {
        return view;
    }


    public ReadTimeController(ReadTimeView view, Context context) {
        this.context = context;
        this.view = view;
        initViews();
        handler = new Handler();
    }

    /**
     * Child views are looked up once here; with a null view every one of them stays null.
     */
    private void initViews() {

        if (view != null) {
            progressView = (RoundProgressView) view.findViewById(R.id.roundProgress);
            countView = (TextView) view.findViewById(R.id.read_count);
            redPacketView = view.findViewById(R.id.read_redpacket);
            countContainerView = view.findViewById(R.id.read_count_view);
            rewardContentView = view.findViewById(R.id.reward_content);
            readTextView = (TextView) view.findViewById(R.id.read_text);

        }


    }

    /**
     * Clears only the per-visit counters and the timer; stage, maxStage and taskInfo keep their
     * values.
     */
    public void reset() {
        token = "";
        readSeconds = 0;
        finished = false;
        cancelTimer();
    }

    public synchronized void startTimer() {
        if (timer != null) {
            timer.cancel();
        }

        // Without a reply there is no total time to compare against, so no timer is started.
        if (taskInfo == null) {
            return;
        }

        timer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                if (finished) {
                    return;
                }
                if (paused) {
                    return;
                }

                if (taskInfo != null) {
                    // Lets the finished count go one past the total time. With a total of 30 it
                    // increments while the count is 30 or less, so it stops at 31.
                    if (taskInfo.getFinishedCount() <= taskInfo.getTotalTime()) {
                        taskInfo.incrementFinishedCount();
                    }
                }


                Logger.log("CountDownTimerasd", "process = " + readSeconds+ "; current = " + stage + "； max = " + maxStage);
                readSeconds++;
                updateProgressView(totalDuration, readSeconds);

                // The last stage and earlier stages end the same way, once readSeconds reaches the
                // total time; a stage past maxStage just stops the timer without reporting. For
                // example, a total of 30 with 10 still needed starts at 20 and finishes after 10
                // ticks.
                if ((stage + 1) == maxStage) {
                    // 是最后一个阶段
                    if (readSeconds >= taskInfo.getTotalTime()) {

                        Logger.log("123312", "上");
                        // 达到阶段的时长，上报阅读时长
                        onTimerFinished();

                    }
                } else if ((stage + 1) < maxStage) {
                    // 不是最后一个阶段
                    if (readSeconds >= taskInfo.getTotalTime()) {
                        Logger.log("123312", "下");
                        // 达到阶段的时长，上报阅读时长
                        onTimerFinished();

                    }

                } else if ((stage + 1) > maxStage) {
                    // 已超过最后一个阶段
                    cancelTimer();
                }
            }

            @Override
            public void onFinish() {
            }
        };
        timer.start();
    }

    /**
     * Reads taskInfo without a check, so it must run only after a reply has set it, which
     * startTimer ensures. The reward content is hidden on every redraw. For example, 3 of 5 shows
     * "3/5" with the label, and 5 of 5 shows the red packet.
     */
    private void updateProgressView(int maxRead, int process) {
        if (progressView != null) {
            progressView.setMaxProgress(maxRead);
            progressView.setProgress(process);
        }
        int readCount = taskInfo.getReadCount();
        int totalCount = taskInfo.getTotalCount();
        if (rewardContentView != null) {
            rewardContentView.setVisibility(View.GONE);
        }

        if (readCount >= totalCount) {
            redPacketView.setVisibility(View.VISIBLE);
            countContainerView.setVisibility(View.GONE);
        } else {
            redPacketView.setVisibility(View.GONE);
            countContainerView.setVisibility(View.VISIBLE);
            countView.setText(readCount + "/" + totalCount);

            if (readTextView != null) {
                readTextView.setText("已浏览");
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private void onTimerFinished() {
        cancelTimer();

        Logger.log("ReadDataUtils", "timerFinished");

        // Sends the tick loop's finished count as the reading time, or -1 when there is no task
        // info.
        reportBehavior(pageName, taskInfo == null?-1:taskInfo.getFinishedCount(), "reading", token);

        // Keeps the token, so the visit's later reading and end reports stay tied to its entry.
        String visitToken = token;
        // reset cancels the timer again and zeroes readSeconds; the reply to this report seeds
        // both afresh.
        reset();
        token = visitToken;
    }

    /**
     * Must run before the timer can start, because the entry reply is what first sets taskInfo.
     */
    public void startCheck() {
        Logger.log("ReadDataUtils", "firstCheck");
        stage = 0;
        finished = false;
        paused = false;
        // A new 5-character token marks a new visit; 62 possible characters per position give 62^5
        // = 916,132,832 values.
        token = ReadTimeController.randomToken(5);
        reportBehavior(pageName, -1, "entry", token);

    }

    /**
     * 停止检测并重置状态
     *
     * @param reportEnd 为 true 时先上报 end 事件
     */

    public void stopCheck(boolean reportEnd) {
        Logger.log("ReadDataUtils", "stopCheck");
        if (reportEnd) {
            // End is reported with the current token and finished count, before reset blanks the
            // token.
            reportBehavior(pageName, taskInfo == null?-1:taskInfo.getFinishedCount(), "end", token);
        }
        reset();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Always returns null, because the reply is handled later in the callback, which updates this
     * controller's fields instead. Logged-out users send nothing.
     */
    public ReadTaskInfo reportBehavior(String pageFlowType, int readingTime, final String behavior,
                                       final String token) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            return null;
        }
        JSONObject dataObject = new JSONObject();
        // A failure while filling the JSON is ignored, and whatever fields were already put are
        // sent.
        try {
            dataObject.put("flow_extract_type", pageFlowType);// 页面流程类型
            dataObject.put("reading_time", readingTime);// 阅读时长
            dataObject.put("behavior", behavior);// behavior(行为类型)
            dataObject.put("token", token);// token
            dataObject.put("platform_version", GlobalConfig.getInstance().getVersionName());
        } catch (Exception e) {

        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), dataObject.toString());
        ApiClient.getInstance().apiService.getLiteMallFlowExtract(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String ret) {
                Logger.log("getLiteMallRewordafasefsrfgwserrfg", ret);
                try {
                    JSONObject jsonObject = new JSONObject(ret);
                    // Only code 1 updates task state. Any other reply falls through to the
                    // broadcast and coin toast for the previous taskInfo, if there is one.
                    if (jsonObject.getInt("code") == 1) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        ReadTaskInfo info = ReadTaskInfo.fromJson(dataObject);
                        if (info != null) {
                            taskInfo = info;
                            // The server's finished count is dropped; the tick loop counts it up
                            // from zero for this stage.
                            taskInfo.setFinishedCount(0);
                            // A trace with circle times -1 and maxStage 2: the entry reply raises
                            // stage to 1 and starts the timer. The next reading reply raises stage
                            // to 2, which is not below maxStage, so the session is marked
                            // finished.
                            if (info.getCircleTimes() != -1) {
                                maxStage = info.getCircleTimes();
                            } else {
                                stage++;
                            }
                            // For example, a total of 30 with 12 still needed gives readSeconds
                            // 18.
                            readSeconds = taskInfo.getTotalTime() - info.getNeedReadTime();
                            totalDuration = taskInfo.getTotalTime();
                            if (stage < maxStage) {
                                if (!StringUtils.equals("end", behavior)) {
                                    startTimer();// end 时不再启动计时
                                }

                            } else {

                                // finished makes any later tick return early; the display shows
                                // the count with empty progress.
                                finished = true;
                                countView.setText(taskInfo.getReadCount() + "/" + taskInfo.getTotalCount());
                                progressView.setProgress(0);
                            }
                            String nextRewardInfo;
                            // The reward toast appears only when the reply carries a
                            // read_count_reward object.
                            JSONObject readRewardInfo = dataObject.optJSONObject("read_count_reward");
                            if (readRewardInfo != null) {
                                nextRewardInfo = readRewardInfo.optString("next_reward_info");
                                int rewardFlash = readRewardInfo.optInt("reward_flash");
                                String rewardInfo = readRewardInfo.optString("reward_info");
                                RewardToast.show(context, R.drawable.read_finished_icon,rewardInfo, nextRewardInfo);
                            }
                        }
                    }
                    // remain is total minus read, or -1 once read exceeds total: 5 and 3 give 2,
                    // while 5 and 6 give -1. The broadcast goes out after every reply once any
                    // taskInfo exists.
                    int remainValue = -1;
                    if (taskInfo != null) {
                        if(taskInfo.getTotalCount() >= taskInfo.getReadCount()) {
                            remainValue = taskInfo.getTotalCount() - taskInfo.getReadCount();
                        }
                        sendRefreshBroadcast("login", remainValue);
                    }
                    if (taskInfo != null) {
                        // Shows the coin toast whenever the current task info has a non-zero coin
                        // amount, which may be the previous reply's value.
                        if (taskInfo.getExtractFlashCoin() != 0) {
                            RewardToast.show(context, R.drawable.flash_cion_img_toast, "+"+taskInfo.getExtractFlashCoin()+"金币", "认真浏览会有更多奖励哟");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int ret, String result) {
                Logger.log("getGameRedPackets", "ret==" + ret + "===result==" + result);
            }
        });
        return null;
    }

    /**
     * Any state other than "logout" is reported as login_success; the callers here always pass
     * "login".
     */
    private static void sendRefreshBroadcast(String loginState, int remain) {
        Intent intent = new Intent();
        intent.setAction("action_refresh_litemall_readutil");
        intent.putExtra("reason", "reason_refresh_account_state");
        if (!StringUtils.equals("logout", loginState)) {
            intent.putExtra("ifsuccess", "login_success");
        } else {
            intent.putExtra("ifsuccess", "logout");
        }
        intent.putExtra("remain", remain);
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * 生成指定长度的随机字符串（字母和数字组成）
     *
     * @param count 字符串长度
     */
    public static String randomToken(int count) {
        // Each character is drawn independently from the 62 letters and digits; a count of 0 or
        // less returns an empty string.
        Random rand = new Random();// 生成随机数
        StringBuffer buffer = new StringBuffer();
        String listStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < count; i++) {
            buffer.append(listStr.charAt(rand.nextInt(listStr.length())));
        }
        return buffer.toString();
    }


}
