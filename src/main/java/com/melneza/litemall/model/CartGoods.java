/*
 * Holds one shopping-cart line parsed from a server JSON object: prices, coin price, postage,
 * quantity, picture, ids and the chosen specifications. fromJson reads every scalar with a
 * throwing getter, then builds a SpecEntry for each element of the specifications array. Any
 * JSONException makes the whole method return null, so callers must check for null rather than
 * receive a partly filled item.
 */
package com.melneza.litemall.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartGoods {

    /**
     * Null on an object made with the constructor; fromJson always replaces it with a list, which
     * is empty when the array has no elements.
     */
    private List<SpecEntry> specifications;

    private double retailPrice;
    private double retailCoin;
    private double postage;
    private int quantity;
    private String picUrl;
    private String id;
    private String goodsId;
    private double originPrice;

    /**
     * All eight scalar keys and the specifications array are required. A missing key, or a value
     * that cannot be converted such as "abc" for quantity, throws and yields null.
     */
    public static CartGoods fromJson(JSONObject jsonObject) {
        try {
            String id = jsonObject.getString("_id");
            String goodsId = jsonObject.getString("goods_id");
            double retailPrice = jsonObject.getDouble("retail_price");
            double retailCoin = jsonObject.getDouble("retail_coin");
            double postage = jsonObject.getDouble("postage");
            int quantity = jsonObject.getInt("quantity");
            String picUrl = jsonObject.getString("pic_url");
            double originPrice = jsonObject.getDouble("origin_price");

            CartGoods cartItem = new CartGoods();
            cartItem.setRetailPrice(retailPrice);
            cartItem.setRetailCoin(retailCoin);
            cartItem.setPostage(postage);
            cartItem.setQuantity(quantity);
            cartItem.setPicUrl(picUrl);
            cartItem.setId(id);
            cartItem.setGoodsId(goodsId);
            cartItem.setOriginPrice(originPrice);

            JSONArray specArray = jsonObject.getJSONArray("specifications");
            int len = specArray.length();
            cartItem.specifications = new ArrayList<>();
            for (int i = 0; i < len; ++i) {

                // Inside an element, spec_key and spec_value are optional and default to the empty
                // string through optString.
                JSONObject jo = specArray.optJSONObject(i);

                SpecEntry entry = new SpecEntry();

                entry.specKey = jo.optString("spec_key");
                entry.specValue = jo.optString("spec_value");
                cartItem.specifications.add(entry);
            }
            return cartItem;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both fields start as empty strings, not null, so readers need not check for null.
     */
    public static class SpecEntry {
        public String specKey = "";
        public String specValue = "";
    }

    public List<SpecEntry> getSpecifications() {
        return specifications;
    }

    public double getRetailPrice() {
        return retailPrice;
    }

    public void setRetailPrice(double retailPrice) {
        this.retailPrice = retailPrice;
    }

    public double getRetailCoin() {
        return retailCoin;
    }

    public void setRetailCoin(double retailCoin) {
        this.retailCoin = retailCoin;
    }

    public double getPostage() {
        return postage;
    }

    public void setOriginPrice(double originPrice) {
        this.originPrice = originPrice;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setPostage(double postage) {
        this.postage = postage;
    }

    public double getOriginPrice() {
        return originPrice;
    }
}
