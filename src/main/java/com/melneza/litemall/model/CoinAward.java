/*
 * Describes one coin reward parsed from JSON, and implements Serializable so the whole object can
 * be serialized. Only type is required; fromJson returns null when it is missing.
 */
package com.melneza.litemall.model;

import java.io.Serializable;

import org.json.JSONObject;

public class CoinAward implements Serializable {

    private String type;
    private String description;
    private String imageUrl;
    private int coinAmount;

    /**
     * getString on type throws when the key is absent, and the catch turns that into null. The
     * catch takes any Exception, so a null argument also gives null. des and img default to "" and
     * coin_amount to 0, so {"type":"x"} gives an award with empty texts and amount 0.
     */
    public static CoinAward fromJson(JSONObject jsonObject) {
        try {
            String type = jsonObject.getString("type"); //必填
            CoinAward award = new CoinAward();
            String description = jsonObject.optString("des");
            String url = jsonObject.optString("img");
            int coinAmount = jsonObject.optInt("coin_amount");

            award.setType(type);
            award.setDescription(description);
            award.setImageUrl(url);
            award.setCoinAmount(coinAmount);
            return award;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getCoinAmount() {
        return coinAmount;
    }

    public void setCoinAmount(int coinAmount) {
        this.coinAmount = coinAmount;
    }
}
