/*
 * Gives static reads and writes over private SharedPreferences files chosen by name, reached
 * through AppContext, so AppContext.init must have run first. Writes use apply, which updates the
 * in-memory values at once and saves to disk in the background, so a read right after a put
 * already sees the new value.
 */
package com.melneza.baseutils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by file name. An int is stored as a long, so it reads back with get(.., long).
 */
public class SharedPrefs {

    private static SharedPreferences prefs(String file) {
        // Looked up again on every call; MODE_PRIVATE keeps the file to this app.
        return AppContext.get().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String get(String file, String key, String defValue) {
        return prefs(file).getString(key, defValue);
    }

    public static long get(String file, String key, long defValue) {
        return prefs(file).getLong(key, defValue);
    }

    public static void put(String file, String key, String value) {
        prefs(file).edit().putString(key, value).apply();
    }

    public static void put(String file, String key, long value) {
        prefs(file).edit().putLong(key, value).apply();
    }

    /**
     * getString and putString forward to the String overloads, so both pairs of names read and
     * write the same keys.
     */
    public static String getString(String file, String key, String defValue) {
        return get(file, key, defValue);
    }

    public static void putString(String file, String key, String value) {
        put(file, key, value);
    }

    public static void remove(String file, String key) {
        prefs(file).edit().remove(key).apply();
    }
}
