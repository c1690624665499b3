/*
 * Parses one order comment from JSON. Scalar fields are read leniently: "" for missing strings,
 * and NaN for a missing or non-numeric order_amount or price. The "img_list" array is mandatory.
 * If it is missing or not an array, the stack trace is printed and null is returned, discarding
 * the fields already read.
 */
package com.melneza.litemall.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melneza.litemall.common.base.BaseModel;

public class OrderComment extends BaseModel {
    private String id;
    private String avatarImage;
    /**
     * These public fields are written directly by fromJson; their getters return the same values.
     */
    public String traceId;
    public String dateTime;
    public double orderAmount;
    public String commentStatusDesc;
    public String content;
    private ArrayList<String> images;
    private String goodsThumbnailUrl;//商品图
    private String goodsName;//商品名
    private double price;//商品价格
    private String nickName;//昵称

    public static OrderComment fromJson(JSONObject jsonObject) {
        OrderComment orderComment = new OrderComment();
        orderComment.id = jsonObject.optString("_id");
        orderComment.avatarImage = jsonObject.optString("avatar_image");
        orderComment.traceId = jsonObject.optString("trace_id");
        orderComment.dateTime = jsonObject.optString("dt");
        orderComment.orderAmount = jsonObject.optDouble("order_amount");
        orderComment.commentStatusDesc = jsonObject.optString("comment_status_desc");
        orderComment.content = jsonObject.optString("content");
        orderComment.goodsThumbnailUrl = jsonObject.optString("goods_thumbnail_url");
        orderComment.goodsName = jsonObject.optString("goods_name");
        orderComment.price = jsonObject.optDouble("price");
        orderComment.nickName = jsonObject.optString("nick_name");
        try {
            // getJSONArray throws JSONException when "img_list" is absent or not an array, which
            // is the only path that returns null.
            JSONArray jsonArray = jsonObject.getJSONArray("img_list");
            ArrayList<String> images = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                images.add(jsonArray.getString(i));
            }
            // An empty array leaves images unset, so getImages returns null rather than an empty
            // list and callers must handle null.
            if (images.size() > 0) {
                orderComment.setImages(images);
            }
            return orderComment;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAvatarImage() {
        return avatarImage;
    }

    public String getDateTime() {
        return dateTime;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public String getCommentStatusDesc() {
        return commentStatusDesc;
    }

    public String getContent() {
        return content;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getGoodsThumbnailUrl() {
        return goodsThumbnailUrl;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public double getPrice() {
        return price;
    }

    public String getNickName() {
        return nickName;
    }

    public String getId() {
        return id;
    }
}
