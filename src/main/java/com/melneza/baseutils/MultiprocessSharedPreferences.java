package com.melneza.baseutils;

import android.content.Context;
import android.content.SharedPreferences;

public class MultiprocessSharedPreferences {

    /**
     * The app runs in one process, so the platform's SharedPreferences serve every caller.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
