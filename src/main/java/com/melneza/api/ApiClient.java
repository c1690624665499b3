package com.melneza.api;

import b.aa;
import b.ab;
import b.ac;
import b.q;
import b.t;
import b.u;
import b.v;
import b.x;

import cn.tongdun.android.shell.FMAgent;

import com.melneza.http.monitor.HttpMonitorInterceptor;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.liquid.stat.boxtracker.session.SessionHelper;
import com.liquid.stat.boxtracker.util.NetworkUtil;

import d.m;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 请求接口类
 */
public class ApiClient {
    public ApiService apiService;
    private x okHttpClient;
    private String productName;

    private ApiClient() {
        initOkHttp();
        initApiService();
    }

    /**
     * 单例模式获得实例
     */
    public static ApiClient getInstance() {
        SingletonHolder.instance.productName = "";
        return SingletonHolder.instance;
    }

    public ApiClient setProductName(String productName) {
        if (!StringUtils.isEmpty(productName)) {
            getInstance().productName = productName;
        }
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        public static ApiClient instance = new ApiClient();
    }

    /**
     * init okhttpclient 用于 retrofit
     */
    public void initOkHttp() {
        if (okHttpClient != null) return;
        x.a_2 client = new x.a_2()
                .a(5000L, TimeUnit.MILLISECONDS)
                .b(7000L, TimeUnit.MILLISECONDS)
                .a(new GzipInterceptor())
                .a(new HeaderInterceptor())
                .a(new SignInterceptor())
                .a(true);
        if (GlobalConfig.debugEnabled) {
            b.b.a_2 loggingInterceptor = new b.b.a_2().a(b.b.a_2.a_3.BODY);
            client.a(loggingInterceptor);
        }

        try {
            client.a(new HttpMonitorInterceptor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        okHttpClient = client.a();
    }

    /**
     * init ApiService
     */
    private void initApiService() {
        apiService = new m.a_2()
                .a(okHttpClient)
                .a("http://api.vendor.example")
                .a()
                .a(ApiService.class);
    }

    /**
     * 提供userID，yid
     */
    private UserInfoProvider userInfoProvider;

    public void setUserInfoProvider(UserInfoProvider userInfoProvider) {
        this.userInfoProvider = userInfoProvider;
    }

    /**
     * 添加签名
     */
    class SignInterceptor implements u {
        @Override
        public ac a(u.a_2 chain) throws IOException {
            aa originRequest = chain.a();
            String path = originRequest.a().a().getPath();
            String timeStamp = System.currentTimeMillis() / 1000 + 300 + "";
            t httpUrl = originRequest.a();
            String url = httpUrl.a().toString();
            t.a_2 newBuilder = httpUrl.p().a(httpUrl.c()).d(httpUrl.g());
            String nonceStr = UUID.randomUUID().toString();
            if (url.contains("vendor.example")) {
                newBuilder.a("version_name", GlobalConfig.getInstance().getVersionName())
                        .a("device_id", GlobalConfig.getInstance().getDeviceId())
                        .a("channel_name", GlobalConfig.getInstance().getChannel())
                        .a("et", timeStamp)
                        .a("device_serial", GlobalConfig.getInstance().getSerial())
                        .a("nonce_str", nonceStr)
                        .a("box_pkg_name", GlobalConfig.getInstance().getPackageName())
                        .a("sign", GlobalConfig.getInstance().getSign(path, timeStamp, nonceStr))
                        .a("yid", userInfoProvider.getYid())
                        .a("user_id", userInfoProvider.getUserId())
                        .a("Latitude", GlobalConfig.getInstance().latitude)
                        .a("Longitude", GlobalConfig.getInstance().longitude);

                if (url.contains("user/bind")) {
                    String blackBox = FMAgent.onEvent(AppContext.getContext());
                    Logger.debug("black_box", blackBox);
                    newBuilder.a("black_box", blackBox);
                }
                newBuilder.a("trace_id", UUID.randomUUID().toString().trim().replaceAll("-", ""))
                          .a("platform_name", "com.melneza.litemall")
                          .a("platform_version", GlobalConfig.getInstance().getVersionName())
                          .a("product_version", GlobalConfig.getInstance().getVersionName())
                          .a("os_version", GlobalConfig.getInstance().getOsVersion())
                          .a("os_name", "android")
                          .a("device_type", GlobalConfig.getInstance().getBrand())
                          .a("session_id", SessionHelper.getSessionId())
                          .a("network_type", NetworkUtil.getNetworkType(AppContext.getContext()));

                if (StringUtils.isEmpty(productName)) {
                    newBuilder.a("product_name", "haohaoping");
                } else {
                    newBuilder.a("product_name", productName);
                }
            }
            try {
                c.c_2 buffer = new c.c_2();
                originRequest.d().a(buffer);
                String s = buffer.n();
                HashMap<String, Object> map = GsonUtil.getGson().a(s, HashMap.class);
                if (map == null) {
                    map = new HashMap<String, Object>();
                }
                addProductName(null, map);
                String params = GsonUtil.getGson().a(map);
                aa request = originRequest.e().a(originRequest.b(), ab.a(v.a("application/json;charset=utf-8"), params))
                        .a(newBuilder.c())
                        .a();
                Logger.debug("newHomeDebug", newBuilder.c().a() + "");
                return chain.a(request);
            } catch (Exception e) {
                aa request = originRequest.e().a(originRequest.b(), originRequest.d())
                        .a(newBuilder.c())
                        .a();
                Logger.debug("newHomeDebug", newBuilder.c().a() + "");
                return chain.a(request);
            }
        }
    }

    /**
     * 添加product_name
     **/
    private void addProductName(q.a_2 formBuilder, HashMap<String, Object> map) {
        if (map != null) {
            if (StringUtils.isEmpty(productName)) {
                formBuilder.a("product_name", "haohaoping");
            } else {
                formBuilder.a("product_name", productName);
            }
        }
    }

    /**
     * 添加请求头
     */
    class HeaderInterceptor implements u {
        @Override
        public ac a(u.a_2 chain) throws IOException {
            aa request = chain.a();
            aa.a_2 requestBuilder = request.e()
                    .b("User-Agent", GlobalConfig.getInstance().userAgent)
                    .b("Accept-Charset", "UTF-8")
                    .b("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                    .b("Connection", "keep-alive")
                    .b("Accept", "*/*")
                    .b("Cookie", CookieStore.getCookie());
            return chain.a(requestBuilder.a());
        }
    }

    /**
     * 有请求体且未指定编码时添加 Content-Encoding: gzip 请求头
     */
    final class GzipInterceptor implements u {
        @Override
        public ac a(u.a_2 chain) throws IOException {
            aa originalRequest = chain.a();
            if (originalRequest.d() == null || originalRequest.a("Content-Encoding") != null) {
                return chain.a(originalRequest);
            }
            aa newRequest = originalRequest.e()
                    .a("Content-Encoding", "gzip")
                    .a(originalRequest.b(), originalRequest.d())
                    .a();
            return chain.a(newRequest);
        }
    }
}
