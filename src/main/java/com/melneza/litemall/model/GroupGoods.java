/*
 * Parses one group-buy goods entry from a JSON object into a plain model with accessors. fromJson
 * requires only the "_id" key. The other keys are read leniently with org.json defaults, and any
 * exception, including one from a null object, makes it return null instead of throwing.
 */
package com.melneza.litemall.model;

import org.json.JSONObject;

import com.melneza.litemall.common.base.BaseModel;

public class GroupGoods extends BaseModel {
    private String id;
    private String goodsImageUrl;
    private String name;
    private double minGroupPrice;
    /**
     * fromJson never sets this, so it stays null unless setTraceId is called.
     */
    private String traceId;
    private int couponDiscount;
    private int remainingTime;
    private double rebateCount;
    private String price;
    private String remainingTimeDesc;

    public static GroupGoods fromJson(JSONObject object) {
        try {
            // getString throws when "_id" is missing, which drops into the catch and yields null
            // for the whole item.
            String id = object.getString("_id");
            String imageUrl = object.optString("goods_image_url");
            String name = object.optString("name");
            // optDouble gives NaN when the key is missing or not numeric, optInt gives 0 for
            // remaining_time and coupon_discount, and optString gives "".
            double minGroupPrice = object.optDouble("min_group_price");
            int remainingTime = object.optInt("remaining_time");
            int couponDiscount = object.optInt("coupon_discount");
            double rebateCount = object.optDouble("rebate_count", -1);//字段缺失时为-1
            String price = object.optString("price");
            String remainingTimeDesc = object.optString("remaining_time_desc");

            GroupGoods groupGoods = new GroupGoods();
            groupGoods.setId(id);
            groupGoods.setGoodsImageUrl(imageUrl);
            groupGoods.setName(name);
            groupGoods.setCouponDiscount(couponDiscount);
            groupGoods.setRemainingTime(remainingTime);
            groupGoods.setMinGroupPrice(minGroupPrice);
            // rebateCount and remainingTimeDesc have no setters, so they are assigned directly
            // here.
            groupGoods.rebateCount = rebateCount;
            groupGoods.setPrice(price);
            groupGoods.remainingTimeDesc = remainingTimeDesc;
            return groupGoods;
        } catch (Exception e) {
            return null;
        }
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public String getGoodsImageUrl() {
        return goodsImageUrl;
    }

    public void setGoodsImageUrl(String goodsImageUrl) {
        this.goodsImageUrl = goodsImageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMinGroupPrice(double minGroupPrice) {
        this.minGroupPrice = minGroupPrice;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCouponDiscount() {
        return couponDiscount;
    }

    public void setCouponDiscount(int couponDiscount) {
        this.couponDiscount = couponDiscount;
    }

    public double getRebateCount() {
        return rebateCount;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRemainingTimeDesc() {
        return remainingTimeDesc;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Debug text built from every field, including traceId, which prints null for objects built
     * only by fromJson.
     */
    @Override
    public String toString() {
        return "UserFavorite{" +
                "id='" + id + '\'' +
                ", goods_image_url='" + goodsImageUrl + '\'' +
                ", name='" + name + '\'' +
                ", min_group_price=" + minGroupPrice +
                ", pdd_coupon_discount=" + couponDiscount +
                ", remaining_time=" + remainingTime +
                ", rebate_count=" + rebateCount +
                ", price='" + price + '\'' +
                ", remaining_time_desc='" + remainingTimeDesc + '\'' +
                ", trace_id='" + traceId + '\'' +
                '}';
    }
}
