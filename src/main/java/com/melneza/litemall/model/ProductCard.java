/*
 * Parses one product card from JSON. The text and target fields go through opt getters and default
 * to "", and extra_info is flattened into a string map. fromJson returns null when extra_info is
 * missing or not an object, or when reading one of its values throws.
 */
package com.melneza.litemall.model;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCard {

    private String iconImage;
    private String productName;
    private String target;
    private String targetType;
    private HashMap<String, String> extraInfo;
    private String prefectureName;
    private String cornerDesc;

    /**
     * Example: {"product_name":"Tea","extra_info":{}} gives a card named Tea with an empty map and
     * "" for the other texts.
     */
    public static ProductCard fromJson(JSONObject jsonObject) {
        String iconImage = jsonObject.optString("icon_image");
        String productName = jsonObject.optString("product_name");
        String target = jsonObject.optString("target");
        String targetType = jsonObject.optString("target_type");
        String cornerDesc = jsonObject.optString("corner_desc");
        String prefectureName = jsonObject.optString("prefecture_name");

        try {
            HashMap<String, String> extraInfoMap = new HashMap<>();
            // getJSONObject throws on an absent or non-object extra_info, and the catch then
            // discards the fields already read above.
            JSONObject extraJO = jsonObject.getJSONObject("extra_info");
            if (extraJO != null) {
                Iterator<String> it = extraJO.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Entries go into a HashMap, so the key order of the JSON object is not kept.
                    String value = extraJO.getString(key);
                    extraInfoMap.put(key, value);
                }
            }
            ProductCard data = new ProductCard();
            data.setIconImage(iconImage);
            data.setProductName(productName);
            data.setTarget(target);
            data.setTargetType(targetType);
            data.setExtraInfo(extraInfoMap);
            data.setPrefectureName(prefectureName);
            data.setCornerDesc(cornerDesc);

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

    public HashMap<String, String> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(HashMap<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getPrefectureName() {
        return prefectureName;
    }

    public void setPrefectureName(String prefectureName) {
        this.prefectureName = prefectureName;
    }

    public String getCornerDesc() {
        return cornerDesc;
    }

    public void setCornerDesc(String cornerDesc) {
        this.cornerDesc = cornerDesc;
    }
}
