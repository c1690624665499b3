/*
 * Holds one ordered product line parsed from JSON, with price, count, rebate, order total and two
 * comment flags. Every key is required: fromJson reads all ten with throwing getters and returns
 * null on the first failure. It catches Exception rather than JSONException, so a null argument
 * also yields null instead of propagating.
 */
package com.melneza.litemall.model;

import org.json.JSONObject;

public class OrderGoods {

    private int id;
    private String orderId;
    private double price;
    private String goodsName;
    private String thumbnailUrl;
    private int count;

    /**
     * Has no setter; fromJson assigns it directly, so it is 0 unless parsed.
     */
    private double rebateCount;
    /**
     * Both comment flags are kept as the ints that were parsed; nothing here maps them to true or
     * false.
     */
    private int hasComment;
    private int canComment;

    private double orderAmount;

    public static OrderGoods fromJson(JSONObject jsonObject) {
        try {
            // Example: an object missing can_comment gives null, even when the other nine keys are
            // present.
            int id = jsonObject.getInt("_id");
            String orderId = jsonObject.getString("order_id");
            String goodsName = jsonObject.getString("goods_name");
            // The goods_thumbnail_url value is stored as thumbnailUrl.
            String imageUrl = jsonObject.getString("goods_thumbnail_url");
            double price = jsonObject.getDouble("price");
            int count = jsonObject.getInt("count");
            double rebateCount = jsonObject.getDouble("rebate_count");
            int hasComment = jsonObject.getInt("has_comment");
            int canComment = jsonObject.getInt("can_comment");
            double orderAmount = jsonObject.getDouble("order_amount");
            OrderGoods orderItem = new OrderGoods();
            orderItem.setId(id);
            orderItem.setOrderId(orderId);
            orderItem.setGoodsName(goodsName);
            orderItem.setThumbnailUrl(imageUrl);
            orderItem.setPrice(price);
            orderItem.setCount(count);
            orderItem.rebateCount = rebateCount;
            orderItem.setCanComment(canComment);
            orderItem.setHasComment(hasComment);
            orderItem.setOrderAmount(orderAmount);

            return orderItem;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }


    public void setId(int id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getRebateCount() {
        return rebateCount;
    }

    public int getHasComment() {
        return hasComment;
    }

    public void setHasComment(int hasComment) {
        this.hasComment = hasComment;
    }

    public int getCanComment() {
        return canComment;
    }

    public void setCanComment(int canComment) {
        this.canComment = canComment;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }
}
