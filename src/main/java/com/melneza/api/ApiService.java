/*
 * Declares the Retrofit endpoints, each a POST to an absolute URL that returns the raw
 * ResponseBody, which HttpCallback turns into a string. Most methods take a RequestBody that the
 * caller builds and SignInterceptor then tries to re-serialize as JSON. Every URL here contains
 * the domain SignInterceptor tests for, so every call is decorated with the device, user and
 * signature parameters. Bodies also pass through GzipInterceptor and HeaderInterceptor before
 * being sent.
 */
package com.melneza.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    @POST("http://api.store.vendor.example/goods/carousel/list")
    Call<ResponseBody> getCarouselList(@Body RequestBody params);

    @POST("http://api.store.vendor.example/goods/lite_mall_flow_extract")
    Call<ResponseBody> getLiteMallFlowExtract(@Body RequestBody params);

    /**
     * The page number is sent as a query parameter, and no body is supplied by the caller.
     */
    @POST("http://api.store.vendor.example/goods/list")
    Call<ResponseBody> getGoodsList(@Query("page") int page);

    @POST("http://api.store.vendor.example/user/sms_validate_code")
    Call<ResponseBody> sendSmsValidateCode(@Body RequestBody params);

    /**
     * The multipart body is still compressed by GzipInterceptor, and SignInterceptor also attempts
     * to parse it as JSON.
     */
    @POST("http://api.store.vendor.example/goods/upload_image")
    Call<ResponseBody> uploadImage(@Body MultipartBody imageBody);

    @POST("http://api.store.vendor.example/user/login/sms_submit")
    Call<ResponseBody> submitSmsLogin(@Body RequestBody params);

    @POST("http://api.store.vendor.example/user/login/auto_submit")
    Call<ResponseBody> autoLogin(@Body RequestBody params);

    @POST("http://api.store.vendor.example/user/info")
    Call<ResponseBody> getUserInfo(@Body RequestBody params);

    @POST("http://api.store.vendor.example/goods/info")
    Call<ResponseBody> getGoodsInfo(@Body RequestBody params);

    @POST("http://api.store.vendor.example/goods/favorite")
    Call<ResponseBody> addFavorite(@Body RequestBody params);

    @POST("http://api.store.vendor.example/order/list")
    Call<ResponseBody> getOrderList(@Body RequestBody params);

    @POST("http://api.store.vendor.example/order/comment")
    Call<ResponseBody> commentOrder(@Body RequestBody params);

    @POST("http://api.store.vendor.example/goods/favorite_award_info")
    Call<ResponseBody> getFavoriteAwardInfo(@Body RequestBody params);

    @POST("http://api.store.vendor.example/task/list")
    Call<ResponseBody> getTaskList(@Body RequestBody params);

    @POST("http://api.store.vendor.example//base/device/info")
    Call<ResponseBody> getDeviceInfo(@Body RequestBody params);

    @POST("http://api.store.vendor.example//base/device/modify_info")
    Call<ResponseBody> reportGuide(@Body RequestBody params);

    @POST("http://api.store.vendor.example/goods/pdd_url_info")
    Call<ResponseBody> getPddUrlInfo(@Body RequestBody params);

    @POST("http://api.store.vendor.example/charge/balance_detail")
    Call<ResponseBody> getBalanceDetail(@Body RequestBody params);

    @POST("http://api.store.vendor.example/base/conf")
    Call<ResponseBody> getBaseConf(@Body RequestBody params);

    @POST("http://api.store.vendor.example/extract/cash_copy")
    Call<ResponseBody> getCashCopy(@Body RequestBody params);

    @POST("http://api.store.vendor.example/extract/cash_exchange")
    Call<ResponseBody> exchangeCash(@Body RequestBody params);

    @POST("http://api.store.vendor.example/extract/coin_exchange")
    Call<ResponseBody> exchangeCoin(@Body RequestBody params);

    @POST("http://api.store.vendor.example/extract/cash_denomination")
    Call<ResponseBody> getCashDenomination(@Body RequestBody params);

    @POST("http://api.store.vendor.example/user/third_part_login")
    Call<ResponseBody> thirdPartLogin(@Body RequestBody params);

    /**
     * The only endpoint whose URL contains "user/bind", so it alone receives the black_box
     * parameter.
     */
    @POST("http://api.store.vendor.example/user/bind")
    Call<ResponseBody> bindUser(@Body RequestBody params);

    @POST("http://api.store.vendor.example/extract/extract_cash")
    Call<ResponseBody> extractCash(@Body RequestBody params);

    /**
     * Goes to a separate log host but is still signed, because that host matches the same domain
     * test.
     */
    @POST("http://log.vendor.example/store/report.gif")
    Call<ResponseBody> reportEvent(@Body RequestBody body);

    @POST("http://api.store.vendor.example/user/favorite_goods")
    Call<ResponseBody> getFavoriteGoods(@Body RequestBody params);

    @POST("http://api.store.vendor.example/user/comment_list")
    Call<ResponseBody> getUserCommentList(@Body RequestBody params);

    @POST("http://api.store.vendor.example/goods/prefecture/goods_list")
    Call<ResponseBody> getPrefectureGoodsList(@Body RequestBody params);
}
