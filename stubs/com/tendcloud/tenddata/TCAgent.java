/*
 * Stand-in for the TalkingData analytics SDK, written for this project (no registry serves it):
 * sends nothing; with LOG_ON it logs each call.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TCAgent {

    public static boolean LOG_ON = true;

    public static void init(Context context, String appId, String channel) {
        log("init appId=" + appId + " channel=" + channel);
    }

    public static void setReportUncaughtExceptions(boolean enabled) {
        log("setReportUncaughtExceptions " + enabled);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, ?> params) {
        log("onEvent " + eventId + " label=" + label + " " + params);
    }

    private static void log(String msg) {
        if (LOG_ON) {
            Log.d("TCAgent", msg);
        }
    }
}
