/*
 * Holds an order line parsed from JSON: id, order id, goods name, thumbnail, unit price, count,
 * order amount and rebate, and extends BaseModel. fromJson reads all eight keys with throwing
 * getters. A missing or unconvertible value returns null, and so does a null argument, which the
 * broad Exception handler catches. It matches OrderGoods without the two comment flags.
 */
package com.melneza.litemall.model;

import com.melneza.litemall.common.base.BaseModel;

import org.json.JSONObject;

public class OrderSummary extends BaseModel {

    private int id;
    private String orderId;
    private double price;
    private String goodsName;
    private String thumbnailUrl;
    private int count;

    private double orderAmount;
    /**
     * Has no setter; fromJson assigns it directly.
     */
    private double rebateCount;

    public static OrderSummary fromJson(JSONObject jsonObject) {
        try {
            int id = jsonObject.getInt("_id");
            String orderId = jsonObject.getString("order_id");
            String goodsName = jsonObject.getString("goods_name");
            String imageUrl = jsonObject.getString("goods_thumbnail_url");
            double price = jsonObject.getDouble("price");
            int count = jsonObject.getInt("count");
            double rebateCount = jsonObject.getDouble("rebate_count");
            // Example:
            // {"_id":1,"order_id":"o1","goods_name":"Tea","goods_thumbnail_url":"u","price":2.5,"count":2,"rebate_count":0.3}
            // lacks order_amount and so gives null.
            double orderAmount = jsonObject.getDouble("order_amount");
            OrderSummary orderItem = new OrderSummary();
            orderItem.setId(id);
            orderItem.setOrderId(orderId);
            orderItem.setGoodsName(goodsName);
            orderItem.setThumbnailUrl(imageUrl);
            orderItem.setPrice(price);
            orderItem.setCount(count);
            orderItem.rebateCount = rebateCount;
            orderItem.setOrderAmount(orderAmount);

            return orderItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getId() {
        return id;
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

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }
}
