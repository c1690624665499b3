/*
 * Holds reading-task figures parsed from a JSON object by fromJson. It also keeps a finished count
 * that starts at zero and is changed by callers through incrementFinishedCount or
 * setFinishedCount.
 */
package com.melneza.litemall.ui.task;

import org.json.JSONObject;

public class ReadTaskInfo {
    /**
     * Stays -1 when the JSON lacks circle_times; the other parsed counts default to 0.
     */
    private int circleTimes = -1;
    private int extractFlashCoin;
    private int needReadTime;
    private int readCount;
    private int totalCount;
    private int totalTime;
    private int finishedCount;

    /**
     * totalCount - needReadTime
     */
    private int remainingReadCount = 0;

    public static ReadTaskInfo fromJson(JSONObject json) {
        ReadTaskInfo info = new ReadTaskInfo();
        info.circleTimes = json.optInt("circle_times", -1);
        info.extractFlashCoin = json.optInt("extract_flash_coin");
        info.needReadTime = json.optInt("need_read_time");
        info.readCount = json.optInt("read_count");
        info.totalCount = json.optInt("total_count");
        info.totalTime = json.optInt("total_time");
        // The remaining count is fixed at parse time: total_count 10 and need_read_time 4 give 6,
        // and the result can be negative. finishedCount is never read from JSON.
        info.setRemainingReadCount(info.totalCount - info.needReadTime);
        return info;
    }

    public void setRemainingReadCount(int remainingReadCount) {
        this.remainingReadCount = remainingReadCount;
    }

    public int getCircleTimes() {
        return circleTimes;
    }

    public int getExtractFlashCoin() {
        return extractFlashCoin;
    }

    public int getNeedReadTime() {
        return needReadTime;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getFinishedCount() {
        return finishedCount;
    }

    public void setFinishedCount(int finishedCount) {
        this.finishedCount = finishedCount;
    }

    public void incrementFinishedCount() {
        finishedCount += 1;
    }
}
