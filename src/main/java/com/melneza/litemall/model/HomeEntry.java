/*
 * Parses one home-screen entry from JSON: an id, icon, name, target and target type, plus a flat
 * map of extra data. The map is filled from extra_info.goods_info when that object exists, and
 * from extra_info itself otherwise, so readers look up keys in one map whichever shape arrived.
 * The other five fields are required, and any missing key makes fromJson return null.
 */
package com.melneza.litemall.model;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeEntry {

    protected int id;
    protected String iconImage;
    private String productName;
    private String target;
    private String targetType;
    /**
     * extra_info中的goods_info，没有时为extra_info本身
     */
    private HashMap<String, Object> extraInfo;

    /**
     * fromJson never sets desc, so it stays null until setDesc is called.
     */
    private String desc;

    public static HomeEntry fromJson(JSONObject jsonObject) {
        try {
            int id = jsonObject.getInt("_id");
            String iconImage = jsonObject.getString("icon_image");
            String productName = jsonObject.getString("product_name");
            String target = jsonObject.getString("target");
            String targetType = jsonObject.getString("target_type");

            HashMap<String, Object> extraInfoMap = new HashMap<>();
            // extra_info is required even when empty. {"goods_info":{"price":"9"}} and
            // {"price":"9"} both give a map holding price. When goods_info is present, the other
            // keys of extra_info are dropped.
            JSONObject extraJO = jsonObject.getJSONObject("extra_info");
            JSONObject goodsJO = extraJO.optJSONObject("goods_info");
            if (goodsJO != null) {
                Iterator<String> it = goodsJO.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Values are read with getString, so although the map is typed to Object,
                    // every entry put here is a String.
                    String value = goodsJO.getString(key);
                    extraInfoMap.put(key, value);
                }
            } else {
                Iterator<String> it = extraJO.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = extraJO.getString(key);
                    extraInfoMap.put(key, value);
                }
            }
            HomeEntry data = new HomeEntry();
            data.setId(id);
            data.setIconImage(iconImage);
            data.setExtraInfo(extraInfoMap);
            data.setProductName(productName);
            data.setTarget(target);
            data.setTargetType(targetType);

            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public HashMap<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(HashMap<String, Object> extraInfo) {
        this.extraInfo = extraInfo;
    }
}
