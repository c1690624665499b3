/*
 * Builds one shared OkHttp client and a Retrofit ApiService on top of it, created once when the
 * nested holder class first loads. Every request runs through the interceptors in the order they
 * are added: gzip compression of the body, then fixed headers plus the cookie string from
 * CookieStore, then signing. Signing adds device, app, user and session query parameters and
 * re-serializes the JSON body. The user id and yid come from a UserInfoProvider that must be set
 * before the first request to a matching host, because the sign step reads it directly. The
 * product name is instance state that the sign step reads.
 */
package com.melneza.api;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import cn.tongdun.android.shell.FMAgent;

import com.melneza.http.monitor.HttpMonitorInterceptor;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.liquid.stat.boxtracker.session.SessionHelper;
import com.liquid.stat.boxtracker.util.NetworkUtil;

import retrofit2.Retrofit;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 请求接口类
 */
public class ApiClient {
    /**
     * Filled by the constructor once the OkHttp client exists, and used by callers to issue every
     * request.
     */
    public ApiService apiService;
    private OkHttpClient okHttpClient;
    private String productName;

    /**
     * The order matters: initApiService hands okHttpClient to Retrofit, so building the service
     * first would give it a null client.
     */
    private ApiClient() {
        initOkHttp();
        initApiService();
    }

    /**
     * 单例模式获得实例
     */
    public static ApiClient getInstance() {
        // Each call resets productName to empty. A name set earlier therefore lasts only until the
        // next getInstance call, after which the sign step sends the default product name.
        SingletonHolder.instance.productName = "";
        return SingletonHolder.instance;
    }

    /**
     * An empty name is ignored. Because getInstance clears the field before the assignment, the
     * name must be set after any other getInstance call, as in
     * getInstance().setProductName(name).apiService.
     */
    public ApiClient setProductName(String productName) {
        if (!StringUtils.isEmpty(productName)) {
            getInstance().productName = productName;
        }
        return SingletonHolder.instance;
    }

    /**
     * The JVM creates the instance on first access to this holder class, and class initialization
     * runs only once even when several threads race to it.
     */
    private static class SingletonHolder {
        public static ApiClient instance = new ApiClient();
    }

    /**
     * init okhttpclient 用于 retrofit
     */
    public void initOkHttp() {
        // The early return keeps the client a singleton, so a second call changes nothing.
        if (okHttpClient != null) return;
        // A connection gets 5 s to open and a read gets 7 s. Interceptors run in the order added,
        // so each later interceptor sees the request as the earlier ones rebuilt it.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(7000L, TimeUnit.MILLISECONDS)
                .addInterceptor(new GzipInterceptor())
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new SignInterceptor())
                .retryOnConnectionFailure(true);
        // Full request and response bodies are logged only in debug builds.
        if (GlobalConfig.debugEnabled) {
            okhttp3.logging.HttpLoggingInterceptor loggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor().setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BODY);
            client.addInterceptor(loggingInterceptor);
        }

        // The monitor interceptor is added last and inside a try block, so an exception while
        // constructing it leaves the client built without it rather than failing.
        try {
            client.addInterceptor(new HttpMonitorInterceptor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        okHttpClient = client.build();
    }

    /**
     * init ApiService
     */
    private void initApiService() {
        // Retrofit uses the base URL only for relative paths. Every ApiService method declares an
        // absolute URL, which takes its place.
        apiService = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl("http://api.vendor.example")
                .build()
                .create(ApiService.class);
    }

    /**
     * 提供userID，yid
     */
    private UserInfoProvider userInfoProvider;

    /**
     * Must be called before any request reaches SignInterceptor, because the yid and user_id
     * parameters are read from this provider.
     */
    public void setUserInfoProvider(UserInfoProvider userInfoProvider) {
        this.userInfoProvider = userInfoProvider;
    }

    /**
     * 添加签名
     */
    class SignInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // Adds the query parameters only when the URL matches, then tries to rebuild the body
            // as JSON. If any step of that throws, it falls back to the original body while still
            // using the rewritten URL.
            Request originRequest = chain.request();
            String path = originRequest.url().url().getPath();
            // Seconds since the epoch plus 300. For example, 1000 s gives "1300". The same string
            // is sent as et and passed to getSign, so the two must stay identical.
            String timeStamp = System.currentTimeMillis() / 1000 + 300 + "";
            HttpUrl httpUrl = originRequest.url();
            String url = httpUrl.url().toString();
            // Starts from the current URL, so the existing path and query survive and the
            // parameters below are appended.
            HttpUrl.Builder newBuilder = httpUrl.newBuilder().scheme(httpUrl.scheme()).host(httpUrl.host());
            // A new nonce is generated per request. It is fed into the signature and also sent as
            // nonce_str, so both must use this single value.
            String nonceStr = UUID.randomUUID().toString();
            // This is a substring test on the whole URL, so every host under that domain is
            // decorated, the log host included.
            if (url.contains("vendor.example")) {
                newBuilder.addQueryParameter("version_name", GlobalConfig.getInstance().getVersionName())
                        .addQueryParameter("device_id", GlobalConfig.getInstance().getDeviceId())
                        .addQueryParameter("channel_name", GlobalConfig.getInstance().getChannel())
                        .addQueryParameter("et", timeStamp)
                        .addQueryParameter("device_serial", GlobalConfig.getInstance().getSerial())
                        .addQueryParameter("nonce_str", nonceStr)
                        .addQueryParameter("box_pkg_name", GlobalConfig.getInstance().getPackageName())
                        .addQueryParameter("sign", GlobalConfig.getInstance().getSign(path, timeStamp, nonceStr))
                        .addQueryParameter("yid", userInfoProvider.getYid())
                        .addQueryParameter("user_id", userInfoProvider.getUserId())
                        .addQueryParameter("Latitude", GlobalConfig.getInstance().latitude)
                        .addQueryParameter("Longitude", GlobalConfig.getInstance().longitude);

                // Only the bind call carries the black_box value from the FMAgent SDK.
                if (url.contains("user/bind")) {
                    String blackBox = FMAgent.onEvent(AppContext.getContext());
                    Logger.log("black_box", blackBox);
                    newBuilder.addQueryParameter("black_box", blackBox);
                }
                // Removing the dashes from a UUID leaves 32 hex characters for trace_id.
                newBuilder.addQueryParameter("trace_id", UUID.randomUUID().toString().trim().replaceAll("-", ""))
                          .addQueryParameter("platform_name", "com.melneza.litemall")
                          .addQueryParameter("platform_version", GlobalConfig.getInstance().getVersionName())
                          .addQueryParameter("product_version", GlobalConfig.getInstance().getVersionName())
                          .addQueryParameter("os_version", GlobalConfig.getInstance().getOsVersion())
                          .addQueryParameter("os_name", "android")
                          .addQueryParameter("device_type", GlobalConfig.getInstance().getBrand())
                          .addQueryParameter("session_id", SessionHelper.getSessionId())
                          .addQueryParameter("network_type", NetworkUtil.getNetworkType(AppContext.getContext()));

                // Falls back to the default product name whenever none is set, which is the usual
                // case because getInstance clears it.
                if (StringUtils.isEmpty(productName)) {
                    newBuilder.addQueryParameter("product_name", "haohaoping");
                } else {
                    newBuilder.addQueryParameter("product_name", productName);
                }
            }
            try {
                // The body is drained into a buffer, parsed as a map, and re-serialized below. A
                // parse that yields null is replaced by an empty map.
                okio.Buffer buffer = new okio.Buffer();
                originRequest.body().writeTo(buffer);
                String json = buffer.readUtf8();
                HashMap<String, Object> map = GsonUtil.getGson().fromJson(json, HashMap.class);
                if (map == null) {
                    map = new HashMap<String, Object>();
                }
                addProductName(null, map);
                String params = GsonUtil.getGson().toJson(map);
                // getGson is the pretty-printing instance, so the JSON sent contains newlines and
                // indentation. The media type is forced to JSON.
                Request request = originRequest.newBuilder().method(originRequest.method(), RequestBody.create(MediaType.parse("application/json;charset=utf-8"), params))
                        .url(newBuilder.build())
                        .build();
                Logger.log("newHomeDebug", newBuilder.build().url() + "");
                return chain.proceed(request);
            } catch (Exception e) {
                // Any failure above lands here. The original body is forwarded unchanged, but the
                // added query parameters still apply.
                Request request = originRequest.newBuilder().method(originRequest.method(), originRequest.body())
                        .url(newBuilder.build())
                        .build();
                Logger.log("newHomeDebug", newBuilder.build().url() + "");
                return chain.proceed(request);
            }
        }
    }

    /**
     * 添加product_name
     **/
    private void addProductName(FormBody.Builder formBuilder, HashMap<String, Object> map) {
        // Writes product_name into the form builder when a map is given, using the same default
        // rule as the sign step.
        if (map != null) {
            if (StringUtils.isEmpty(productName)) {
                formBuilder.add("product_name", "haohaoping");
            } else {
                formBuilder.add("product_name", productName);
            }
        }
    }

    /**
     * 添加请求头
     */
    class HeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // addHeader appends rather than replaces, so a header the caller already set stays
            // alongside these. The cookie is read on every request, so CookieStore changes apply
            // from the next call.
            Request request = chain.request();
            Request.Builder requestBuilder = request.newBuilder()
                    .addHeader("User-Agent", GlobalConfig.getInstance().userAgent)
                    .addHeader("Accept-Charset", "UTF-8")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Accept", "*/*")
                    .addHeader("Cookie", CookieStore.getCookie());
            return chain.proceed(requestBuilder.build());
        }
    }

    /**
     * 有请求体且未指定编码时添加 Content-Encoding: gzip 请求头
     */
    final class GzipInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Requests without a body, or with an encoding already declared, pass through
            // untouched.
            if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest);
            }
            Request newRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method(), gzip(originalRequest.body()))
                    .build();
            return chain.proceed(newRequest);
        }

        private RequestBody gzip(final RequestBody body) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    // A length of -1 means unknown. The compressed size is not known before
                    // writing, so the body is sent without a fixed length.
                    return -1;
                }

                @Override
                public void writeTo(okio.BufferedSink sink) throws IOException {
                    okio.BufferedSink gzipSink = okio.Okio.buffer(new okio.GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip sink writes the gzip trailer and closes the wrapped sink.
                    // Without it, the compressed stream would be incomplete.
                    gzipSink.close();
                }
            };
        }
    }
}
