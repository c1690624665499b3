package com.melneza.api;

import com.google.a.g;

/**
 * Json工具方法类
 */
public class GsonUtil {
    private static final String TAG = "com.melneza.a.c";
    private static final com.google.a.f gson = createGson(true);
    private static final com.google.a.f gsonPlain = createGson(false);

    public static final com.google.a.f createGson(boolean pretty) {
        final g builder = new g();
        if (pretty) builder.a();
        return builder.b();
    }

    public static final com.google.a.f getGson() {
        return gson;
    }
}
