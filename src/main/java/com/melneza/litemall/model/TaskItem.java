/*
 * Parses one task entry from JSON into a model read through getters. Every key except "title" is
 * read before the try with lenient defaults. A missing title prints the exception and returns
 * null, which TaskGroup.fromJson uses to drop that entry.
 */
package com.melneza.litemall.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务item
 */
public class TaskItem {
    private int taskType;//任务类型
    private int taskStatus;//任务状态
    private String redirectTarget;//跳转目标
    private String redirectType;//跳转类型
    private boolean online;//是否启用
    private String percentStatus;//完成比例
    /**
     * Amounts are kept as the server's strings; a missing key gives "".
     */
    private String coinAmount;//奖励金币数
    private String title;//任务标题
    private String cashAmount;//奖励现金
    private String description;//描述
    private String buttonText;//按钮文本
    private String titleEn;//英文标题

    public static TaskItem fromJson(JSONObject jsonObject) {
        String buttonText = jsonObject.optString("button_text");
        String coinAmount = jsonObject.optString("coin_amount");
        String description = jsonObject.optString("description");
        boolean online = jsonObject.optBoolean("online");
        String percentStatus = jsonObject.optString("percent_status");
        String redirectTarget = jsonObject.optString("redirect_target");
        String redirectType = jsonObject.optString("redirect_type");
        // An absent task_status reads as -1 rather than 0; task_type defaults to 0 and online to
        // false.
        int taskStatus = jsonObject.optInt("task_status", -1);
        int taskType = jsonObject.optInt("task_type");
        String cashAmount = jsonObject.optString("cash_amount");
        try {
            // getString throws JSONException when title is missing, making title the only required
            // key.
            String title = jsonObject.getString("title");
            TaskItem taskItem = new TaskItem();
            taskItem.buttonText = buttonText;
            taskItem.coinAmount = coinAmount;
            taskItem.description = description;
            taskItem.online = online;
            taskItem.percentStatus = percentStatus;
            taskItem.redirectTarget = redirectTarget;
            taskItem.redirectType = redirectType;
            taskItem.taskStatus = taskStatus;
            taskItem.taskType = taskType;
            taskItem.title = title;
            taskItem.cashAmount = cashAmount;
            taskItem.titleEn = jsonObject.optString("title_en");
            return taskItem;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getCoinAmount() {
        return coinAmount;
    }

    public String getDescription() {
        return description;
    }

    public String getPercentStatus() {
        return percentStatus;
    }

    public String getRedirectTarget() {
        return redirectTarget;
    }

    public String getRedirectType() {
        return redirectType;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public String getTitle() {
        return title;
    }

    public String getCashAmount() {
        return cashAmount;
    }

    public String getTitleEn() {
        return titleEn;
    }
}
