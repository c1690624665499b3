/*
 * Parses a product detail object from JSON into prices, coupon terms, sales count, rebate and
 * promotion values, and extends BaseModel. Only _id is required; every other field is read with an
 * opt getter, so a missing key leaves a default instead of failing. fromJson returns null when _id
 * is missing.
 */
package com.melneza.litemall.model;

import com.melneza.litemall.common.base.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetail extends BaseModel {

    private String id;
    private String name;
    private String imageUrl; //商品图片
    /**
     * Double fields read through optDouble become NaN, not 0, when their key is missing, so
     * comparisons and arithmetic on them need a NaN check.
     */
    private double retailCoin;
    private double counterPrice; //专柜价
    private double groupPrice;
    private int soldQuantity; //销售量
    /**
     * Has no setter; fromJson assigns it directly.
     */
    private double rebateCount;
    private double minGroupPrice; //最小拼团价
    private double minNormalPrice; //最小价格

    /**
     * 是否热卖商品
     */
    private boolean hot;
    private double promotionRate;
    /**
     * Read with optLong, so 0 when the key is absent.
     */
    private long couponEndTime; //优惠券截止时间
    private int couponRemainQuantity; //优惠券剩余张数
    /**
     * Read with optInt, so 0 when absent, and a fractional value is truncated: 9.9 becomes 9. The
     * same holds for the other int fields.
     */
    private int couponDiscount; //优惠券折扣减免
    private int couponMinOrderAmount; //满多少元使用优惠券

    /**
     * Example: {"_id":"a1"} alone produces an object whose doubles are NaN, whose ints and
     * couponEndTime are 0, whose strings are "" and whose hot flag is false.
     */
    public static GoodsDetail fromJson(JSONObject jsonObject) {
        try {
            String id = jsonObject.getString("_id");
            double minGroupPrice = jsonObject.optDouble("min_group_price");
            String imageUrl = jsonObject.optString("goods_image_url");
            String name = jsonObject.optString("name");
            double counterPrice = jsonObject.optDouble("counter_price");
            boolean isHot = jsonObject.optBoolean("is_hot");

            double retailCoin = jsonObject.optDouble("retail_coin");
            double promotionRate = jsonObject.optDouble("promotion_rate");

            double minNormalPrice = jsonObject.optDouble("min_normal_price");
            long couponEndTime = jsonObject.optLong("coupon_end_time");

            // Reads the same key as minGroupPrice, so groupPrice and minGroupPrice hold the same
            // value after parsing.
            double groupPrice = jsonObject.optDouble("min_group_price");
            int couponMinOrderAmount = jsonObject.optInt("coupon_min_order_amount");
            int couponDiscount = jsonObject.optInt("coupon_discount");

            int soldQuantity = jsonObject.optInt("sold_quantity");

            int couponRemainQuantity = jsonObject.optInt("coupon_remain_quantity");

            double rebateCount = jsonObject.optDouble("rebate_count");
            GoodsDetail goodsData = new GoodsDetail();
            goodsData.setId(id);
            goodsData.setImageUrl(imageUrl);
            goodsData.setName(name);
            goodsData.setCounterPrice(counterPrice);
            goodsData.setMinGroupPrice(minGroupPrice);
            goodsData.setHot(isHot);
            goodsData.setRetailCoin(retailCoin);
            goodsData.setPromotionRate(promotionRate);
            goodsData.setMinNormalPrice(minNormalPrice);
            goodsData.setCouponEndTime(couponEndTime);
            goodsData.setGroupPrice(groupPrice);
            goodsData.setCouponMinOrderAmount(couponMinOrderAmount);
            goodsData.setCouponDiscount(couponDiscount);
            goodsData.setSoldQuantity(soldQuantity);
            goodsData.setCouponRemainQuantity(couponRemainQuantity);
            goodsData.rebateCount = rebateCount;
            return goodsData;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    public void setCounterPrice(double counterPrice) {
        this.counterPrice = counterPrice;
    }

    public void setCouponMinOrderAmount(int couponMinOrderAmount) {
        this.couponMinOrderAmount = couponMinOrderAmount;
    }

    public void setCouponEndTime(long couponEndTime) {
        this.couponEndTime = couponEndTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMinGroupPrice(double minGroupPrice) {
        this.minGroupPrice = minGroupPrice;
    }

    public void setCouponDiscount(int couponDiscount) {
        this.couponDiscount = couponDiscount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetailCoin(double retailCoin) {
        this.retailCoin = retailCoin;
    }

    public void setSoldQuantity(int soldQuantity) {
        this.soldQuantity = soldQuantity;
    }

    public double getGroupPrice() {
        return groupPrice;
    }

    public void setPromotionRate(double promotionRate) {
        this.promotionRate = promotionRate;
    }

    public void setCouponRemainQuantity(int couponRemainQuantity) {
        this.couponRemainQuantity = couponRemainQuantity;
    }

    public int getCouponDiscount() {
        return couponDiscount;
    }

    public void setMinNormalPrice(double minNormalPrice) {
        this.minNormalPrice = minNormalPrice;
    }

    public double getRebateCount() {
        return rebateCount;
    }

    public void setGroupPrice(double groupPrice) {
        this.groupPrice = groupPrice;
    }
}
