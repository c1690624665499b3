/*
 * Holds the Application as a process-wide Context; init must run first, or get and getContext
 * return null.
 */
package com.melneza.baseutils;

import android.app.Application;
import android.content.Context;

public class AppContext {

    private static Context context;

    public static void init(Application application) {
        context = application;
    }

    public static Context get() {
        return context;
    }

    public static Context getContext() {
        return context;
    }
}
