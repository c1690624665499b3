/*
 * Holds the server-side mall configuration in a process-wide singleton. fetchConfig posts the user
 * id to the base-config endpoint, parses a code-1 response into a LiteMallConfig, and then sends
 * the local broadcast config_file_updata_complete so screens can re-read values. While config is
 * null every getter returns its fallback: 1000, an empty string, or -1.
 */
package com.melneza.litemall.common;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.Logger;
import com.melneza.litemall.user.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LiteMall配置
 */
public class LiteMallConfigManager {

    private static final byte[] LOCK = new byte[0];
    /**
     * Public and read directly by ReadTimeTracker.isRewardAvailable, so getInstance must have run
     * before that check.
     */
    public static LiteMallConfigManager instance;

    /**
     * Double-checked creation under LOCK: the inner null test stops two threads that both saw null
     * from each creating an instance.
     */
    public static LiteMallConfigManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new LiteMallConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaced wholesale on each code-1 response; a response whose data lacks the extract object
     * sets it back to null.
     */
    private LiteMallConfig config;


    public int getCoinExchangeLowAmount() {
        return config == null ? 1000 : config.coinExchangeLowAmount;
    }


    /**
     * Fires one asynchronous request, so getters called right after this still see the previous
     * config until the callback runs.
     */
    public void fetchConfig() {
        JSONObject obj = new JSONObject();
        try {
            // Logged out, the body is an empty JSON object; a failure reading the id is swallowed
            // and the request still goes out.
            if (AccountManager.getInstance().isLoggedIn()) {
                obj.put("user_id", AccountManager.getInstance().getUserId());
            }
        } catch (Exception e) {
        }

        final RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), obj.toString());
        ApiClient.getInstance().apiService.getBaseConf(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(final String result) {
                Logger.log("getLiteMallConfig --- " + result);
                try {
                    final JSONObject response = new JSONObject(result);
                    int code = response.optInt("code");

                    // Any other code leaves config untouched and still reaches the broadcast; with
                    // code 1, a missing data object throws from getJSONObject, which skips both
                    // parsing and the broadcast.
                    if (code == 1) {
                        //获取了config数据，进行解析
                        final JSONObject data = response.getJSONObject("data");
                        config = LiteMallConfig.parse(data);
                        if (config != null) {
                            // comment_tips is read outside parse, from the top level of data;
                            // optString yields an empty string when it is absent.
                            config.commentTips = data.optString("comment_tips");
                        }
                    }

                    //广播通知
                    Intent intent = new Intent("config_file_updata_complete");
                    // Sent for every response whose JSON parses, whatever its code; onError sends
                    // nothing, so listeners hear only of answered requests.
                    LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                Logger.log("getLiteMallConfig --- ");
            }
        });
    }

    public String getCommentTips() {
        if(config != null) {
            return config.commentTips;
        }

        return "";
    }

    public int getGoodsCircleOpen() {
        if(config != null) {
            return config.goodsCircleOpen;
        }

        return -1;
    }

    public int getGoodsListCircleOpen() {
        if(config != null) {
            return config.goodsListCircleOpen;
        }

        return -1;
    }

    public int getGoodsFavorDelayOption() {
        if(config != null) {
            return config.goodsFavorDelayOption;
        }

        return -1;
    }

    public int getTopRightCornerShow() {
        if(config != null) {
            return config.topRightCornerShow;
        }

        return -1;
    }

    /**
     * Plain value holder; the coin fields come from the nested extract object and the switch
     * fields from the top level of data.
     */
    private static class LiteMallConfig {
        public String commentTips;

        int coinExchangeLowAmount = 1000;
        int coinToCashRate;
        int goodsCircleOpen;
        int goodsListCircleOpen;
        int goodsFavorDelayOption;
        int topRightCornerShow;

        public LiteMallConfig()
        {}

        public LiteMallConfig(int coinToCashRate, int coinExchangeLowAmount, int goodsCircleOpen, int goodsListCircleOpen, int goodsFavorDelayOption, int topRightCornerShow) {
            this.coinToCashRate = coinToCashRate;
            this.coinExchangeLowAmount = coinExchangeLowAmount;
            this.goodsCircleOpen = goodsCircleOpen;
            this.goodsListCircleOpen = goodsListCircleOpen;
            this.goodsFavorDelayOption = goodsFavorDelayOption;
            this.topRightCornerShow = topRightCornerShow;
        }

        /**
         * Returns null only when data has no extract object; every other key uses optInt, so a
         * missing value becomes 0, e.g. an absent goods_circle_open yields 0 rather than the
         * manager's -1 fallback.
         */
        public static LiteMallConfig parse(JSONObject data) {
            try {
                final JSONObject obj = data.getJSONObject("extract");
                int coinToCashRate = obj.optInt("coin_to_cash_rate");
                // A missing "coin_exchange_low_amount" gives 0 rather than the 1000 default.
                int coinExchangeLowAmount = obj.optInt("coin_exchange_low_amount");
                int goodsCircleOpen = data.optInt("goods_circle_open");
                int goodsListCircleOpen = data.optInt("goods_list_circle_open");
                int goodsFavorDelayOption = data.optInt("goods_favor_delay_option");
                int topRightCornerShow = data.optInt("top_right_corner_show");

                LiteMallConfig config = new LiteMallConfig(coinToCashRate, coinExchangeLowAmount,
                                                            goodsCircleOpen, goodsListCircleOpen,
                                                            goodsFavorDelayOption, topRightCornerShow);
                return config;
            } catch(JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    }
}
