/*
 * Holds client cookies as key/value pairs and keeps one prebuilt cookie string, which
 * HeaderInterceptor sends on every request. Each change rebuilds the string while holding the
 * map's lock, and getCookie returns the last built value under the same lock. Device identifiers
 * from GlobalConfig are always appended after the stored pairs.
 */
package com.melneza.api;

import android.text.TextUtils;

import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户端cookie管理
 */
public class CookieStore {
    /**
     * Stays empty until the first put, remove or refresh triggers a build.
     */
    private static String cookie = "";

    private static Map<String, String> cookies = new HashMap<>();

    /**
     * 添加cookie值
     *
     * @param key   键
     * @param value 值
     */
    public static void putCookie(String key, String value) {
        synchronized (cookies) {
            cookies.put(key, value);
            buildCookie();
        }
    }

    /**
     * 移除cookie值
     *
     * @param key 键
     */
    public static void removeCookie(String key) {
        synchronized (cookies) {
            // The rebuild runs only when the key is actually present.
            if (cookies.containsKey(key)) {
                cookies.remove(key);
                buildCookie();
            }
        }
    }

    /**
     * 强制刷新cookie
     */
    public static void refreshCookie() {
        synchronized (cookies) {
            //重新生成cookie
            buildCookie();
        }
    }

    /**
     * Callers must hold the cookies lock. For example, the map {a=1} gives
     * "a=1;device_id=…;mac_addr=…" and so on. Pairs appear in HashMap iteration order, not
     * insertion order.
     */
    private static void buildCookie() {
        String cookieString = "";

        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (StringUtils.isNotEmpty(cookieString)) {
                cookieString += ";";
            }
            cookieString += entry.getKey() + "=" + entry.getValue();
        }

        // With no stored pairs, the string starts directly with device_id and has no leading
        // separator.
        if (TextUtils.isEmpty(cookieString)) {
            cookieString += "device_id=" + GlobalConfig.getInstance().getDeviceId();
        } else {
            cookieString += ";" + "device_id=" + GlobalConfig.getInstance().getDeviceId();
        }

        cookieString += ";mac_addr=" + GlobalConfig.getInstance().getWifiMac();
        cookieString += ";android_id=" + GlobalConfig.getInstance().getAndroidId();
        cookieString += ";imei=" + GlobalConfig.getInstance().getImei();
        cookieString += ";device_serial=" + GlobalConfig.getInstance().getSerial();
        cookieString += ";wifi_mac_addr=" + GlobalConfig.getInstance().getMac();

        cookie = cookieString;
    }

    /**
     * 找回cookie
     *
     * @return 返回构建的cookie值
     */
    public static String getCookie() {
        synchronized (cookies) {
            Logger.log("getCookie", cookie);
            return cookie;
        }
    }
}
