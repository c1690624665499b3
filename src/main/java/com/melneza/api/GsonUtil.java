/*
 * Creates the shared Gson instances and exposes the pretty-printing one.
 */
package com.melneza.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Json工具方法类
 */
public class GsonUtil {
    private static final String TAG = "GsonUtil";
    private static final Gson gson = createGson(true);
    private static final Gson gsonPlain = createGson(false);

    public static final Gson createGson(boolean pretty) {
        final GsonBuilder builder = new GsonBuilder();
        // Pretty printing adds newlines and indentation to every JSON string this instance writes.
        if (pretty) builder.setPrettyPrinting();
        return builder.create();
    }

    public static final Gson getGson() {
        return gson;
    }
}
