package com.melneza.api;

import b.ab;
import b.ad;
import b.w;

import d.a.o;
import d.a.t;

public interface ApiService {
    @o(a = "http://api.store.vendor.example/goods/carousel/list")
    d.b_2<ad> getCarouselList(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/goods/lite_mall_flow_extract")
    d.b_2<ad> getLiteMallFlowExtract(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/goods/list")
    d.b_2<ad> getGoodsList(@t(a = "page") int page);

    @o(a = "http://api.store.vendor.example/user/sms_validate_code")
    d.b_2<ad> sendSmsValidateCode(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/goods/upload_image")
    d.b_2<ad> uploadImage(@d.a.a_2 w imageBody);

    @o(a = "http://api.store.vendor.example/user/login/sms_submit")
    d.b_2<ad> submitSmsLogin(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/user/login/auto_submit")
    d.b_2<ad> autoLogin(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/user/info")
    d.b_2<ad> getUserInfo(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/goods/info")
    d.b_2<ad> getGoodsInfo(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/goods/favorite")
    d.b_2<ad> addFavorite(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/order/list")
    d.b_2<ad> getOrderList(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/order/comment")
    d.b_2<ad> commentOrder(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/goods/favorite_award_info")
    d.b_2<ad> getFavoriteAwardInfo(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/task/list")
    d.b_2<ad> getTaskList(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example//base/device/info")
    d.b_2<ad> getDeviceInfo(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example//base/device/modify_info")
    d.b_2<ad> modifyDeviceInfo(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/goods/pdd_url_info")
    d.b_2<ad> getPddUrlInfo(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/charge/balance_detail")
    d.b_2<ad> getBalanceDetail(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/base/conf")
    d.b_2<ad> getBaseConf(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/extract/cash_copy")
    d.b_2<ad> getCashCopy(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/extract/cash_exchange")
    d.b_2<ad> exchangeCash(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/extract/coin_exchange")
    d.b_2<ad> exchangeCoin(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/extract/cash_denomination")
    d.b_2<ad> getCashDenomination(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/user/third_part_login")
    d.b_2<ad> thirdPartLogin(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/user/bind")
    d.b_2<ad> bindUser(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/extract/extract_cash")
    d.b_2<ad> extractCash(@d.a.a_2 ab params);

    @o(a = "http://log.vendor.example/store/report.gif")
    d.b_2<ad> reportEvent(@d.a.a_2 ab body);

    @o(a = "http://api.store.vendor.example/user/favorite_goods")
    d.b_2<ad> getFavoriteGoods(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/user/comment_list")
    d.b_2<ad> getCommentList(@d.a.a_2 ab params);

    @o(a = "http://api.store.vendor.example/goods/prefecture/goods_list")
    d.b_2<ad> getPrefectureGoodsList(@d.a.a_2 ab params);
}
