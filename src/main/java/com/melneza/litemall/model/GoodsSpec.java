/*
 * Holds one product specification, a key and value tied to a goods id, parsed from JSON. fromJson
 * requires all three keys and returns null if any is missing, so a returned object always has all
 * three set. The fields are protected, so subclasses can read them directly.
 */
package com.melneza.litemall.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsSpec {

    protected String goodsId;
    protected String specKey;
    protected String specValue;

    public static GoodsSpec fromJson(JSONObject jsonObject) {
        try {
            String goodsId = jsonObject.getString("goods_id");
            String specKey = jsonObject.getString("spec_key");
            String specValue = jsonObject.getString("spec_value");
            GoodsSpec spec = new GoodsSpec();
            spec.setGoodsId(goodsId);
            spec.setSpecKey(specKey);
            spec.setSpecValue(specValue);
            return spec;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getSpecKey() {
        return specKey;
    }

    public void setSpecKey(String specKey) {
        this.specKey = specKey;
    }

    public String getSpecValue() {
        return specValue;
    }

    public void setSpecValue(String specValue) {
        this.specValue = specValue;
    }
}
