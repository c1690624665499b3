/*
 * Holds one income record parsed from JSON, keeping amount and time as the strings the server sent
 * rather than as numbers. Only _id is required; fromJson returns null without it.
 */
package com.melneza.litemall.model;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomeDetail {

    private String id;
    /**
     * Kept as text, so "12.50" stays "12.50" and formatting is left to the reader. optString gives
     * "" when the key is absent.
     */
    private String amount;
    private String operateTime;
    private String desc;
    /**
     * fromJson never sets note, so it stays null until setNote is called.
     */
    private String note;

    public static IncomeDetail fromJson(JSONObject jsonData) {
        try {
            String id = jsonData.getString("_id");
            String amount = jsonData.optString("amount");
            String desc = jsonData.optString("desc");
            String operateTime = jsonData.optString("operate_time");
            IncomeDetail incomeData = new IncomeDetail();
            incomeData.setAmount(amount);
            incomeData.setDesc(desc);
            incomeData.setId(id);
            incomeData.setOperateTime(operateTime);
            return incomeData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(String operateTime) {
        this.operateTime = operateTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String toString() {
        // The output leaves out note and labels operateTime with its JSON key name operate_time.
        return "IncomeDetailData{" +
                "id=" + id +
                ", amount='" + amount + '\'' +
                ", operate_time='" + operateTime + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }
}
