/*
 * Replacement of the boxtracker event tracker SDK, written for this project (no registry serves
 * it): the tracker's debug log.
 */
package com.liquid.stat.boxtracker.util;

import android.util.Log;

public class TrackerLog {

    public static void d(String msg) {
        Log.d("BoxTracker", String.valueOf(msg));
    }
}
