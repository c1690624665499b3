/*
 * Replacement of the boxtracker event tracker SDK, written for this project (no registry serves
 * it). Events are queued with the common params; with the interval policy, start() hands the
 * queue to the ReportCallback as one JSON report every REPORT_INTERVAL_MS (main looper), and
 * report() does so at once.
 */
package com.liquid.stat.boxtracker.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.liquid.stat.boxtracker.session.SessionHelper;
import com.liquid.stat.boxtracker.util.NetworkUtil;
import com.liquid.stat.boxtracker.util.ReportUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxTracker {

    public enum UploadPolicy {
        UPLOAD_POLICY_INTERVAL
    }

    public static final long REPORT_INTERVAL_MS = 30 * 1000;

    private static Context context;
    private static ReportCallback reportCallback;
    private static UploadPolicy uploadPolicy;
    private static final Map<String, String> commonParams = new HashMap<>();
    private static final List<JSONObject> events = new ArrayList<>();
    private static Handler handler;
    private static String currentPage;
    private static long pageStartTime;

    private static final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            report();
            handler.postDelayed(this, REPORT_INTERVAL_MS);
        }
    };

    public static void init(Context ctx, ReportCallback callback, boolean debug) {
        context = ctx.getApplicationContext();
        reportCallback = callback;
    }

    public static void setUploadPolicy(UploadPolicy policy) {
        uploadPolicy = policy;
    }

    public static synchronized void setCommonParams(Map<String, String> params) {
        commonParams.clear();
        commonParams.putAll(params);
    }

    public static synchronized void start() {
        if (uploadPolicy == UploadPolicy.UPLOAD_POLICY_INTERVAL) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.removeCallbacks(reportTask);
            handler.postDelayed(reportTask, REPORT_INTERVAL_MS);
        }
    }

    /**
     * Hands the queued events to the callback as one report and empties the queue.
     */
    public static void report() {
        JSONObject report = new JSONObject();
        ReportCallback callback;
        synchronized (BoxTracker.class) {
            if (reportCallback == null || events.isEmpty()) {
                return;
            }
            callback = reportCallback;
            put(report, "report_id", ReportUtils.getReportId());
            put(report, "session_id", SessionHelper.getSessionId());
            put(report, "events", new JSONArray(events));
            events.clear();
        }
        callback.onReport(report.toString());
    }

    static synchronized void track(String type, String eventId, Map<String, String> params) {
        JSONObject event = new JSONObject();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, String> entry : commonParams.entrySet()) {
            put(event, entry.getKey(), entry.getValue());
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                put(event, entry.getKey(), entry.getValue());
            }
        }
        if ("page_start".equals(type)) {
            currentPage = eventId;
            pageStartTime = now;
        } else if ("page_end".equals(type)) {
            eventId = currentPage;
            put(event, "duration", now - pageStartTime);
            currentPage = null;
        }
        put(event, "event_type", type);
        put(event, "event_id", eventId);
        put(event, "event_time", now);
        put(event, "session_id", SessionHelper.getSessionId());
        put(event, "network_type", NetworkUtil.getNetworkType(context));
        events.add(event);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
