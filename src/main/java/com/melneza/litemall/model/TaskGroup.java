/*
 * Parses one task section from JSON. "show_type" is required; the other string keys default to "".
 * Only when show_type is "group_view" is "task_list" parsed into TaskItem objects, dropping
 * entries TaskItem rejects. Other show types keep the initial empty list.
 */
package com.melneza.litemall.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melneza.baseutils.StringUtils;

public class TaskGroup {
    public static final String SHOW_TYPE_GROUP = "group_view";//分组list
    private String btnText;//按钮文本
    private String expireTime;//过期时间
    private String imgUrl;//图片信息
    private String name;//标题
    private String showType;//展现形式
    private String nameExtra;//其他参数
    private String favorCount;//点赞数量
    /**
     * Starts as an empty list, so sections that are not groups return an empty list from getTasks
     * rather than null.
     */
    private ArrayList<TaskItem> tasks = new ArrayList<>();//任务列表：如果是group的话添加
    private String redirectTarget;//跳转目标
    private String redirectType;//跳转类型
    private String titleEn;//英文标题

    public static TaskGroup fromJson(JSONObject jsonObject) {
        // Declared outside the try so that the path after the catch can still return a partly
        // built group.
        TaskGroup taskGroup = null;
        try {
            // A missing show_type throws before the group exists, so the method returns null.
            String showType = jsonObject.getString("show_type");
            taskGroup = new TaskGroup();
            taskGroup.showType = showType;
            taskGroup.btnText = jsonObject.optString("btn_text");
            taskGroup.expireTime = jsonObject.optString("expire_time");
            taskGroup.imgUrl = jsonObject.optString("img_url");
            taskGroup.name = jsonObject.optString("name");
            taskGroup.nameExtra = jsonObject.optString("name_extra");
            taskGroup.favorCount = jsonObject.optString("favor_count");
            String redirectTarget = jsonObject.optString("redirect_target");
            String redirectType = jsonObject.optString("redirect_type");
            taskGroup.redirectTarget = redirectTarget;
            taskGroup.redirectType = redirectType;
            taskGroup.titleEn = jsonObject.optString("title_en");
            if (StringUtils.equals(SHOW_TYPE_GROUP, showType)) {
                // optJSONArray returns null when task_list is absent or not an array, and the
                // length() call below then throws. The catch prints it and the group is returned
                // with its fields set but tasks still empty, because setTasks is never reached.
                // The same happens if an element is not an object.
                JSONArray jsonArray = jsonObject.optJSONArray("task_list");
                ArrayList<TaskItem> tasks = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    TaskItem taskItem = TaskItem.fromJson(jsonArray.getJSONObject(i));
                    if (taskItem != null) {
                        tasks.add(taskItem);
                    }
                }
                // The list is swapped in only after the whole loop succeeds, so a failure never
                // leaves a half-filled task list.
                taskGroup.setTasks(tasks);
            }
            return taskGroup;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskGroup;
    }

    public String getBtnText() {
        return btnText;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getName() {
        return name;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getNameExtra() {
        return nameExtra;
    }

    public ArrayList<TaskItem> getTasks() {
        return tasks;
    }

    public void setTasks(ArrayList<TaskItem> tasks) {
        this.tasks = tasks;
    }

    public String getFavorCount() {
        return favorCount;
    }

    public String getRedirectTarget() {
        return redirectTarget;
    }

    public String getRedirectType() {
        return redirectType;
    }
}
