/*
 * Replacement of the boxtracker event tracker SDK, written for this project (no registry serves
 * it): queues events and page visits in BoxTracker; onPageEnd closes the page last started.
 */
package com.liquid.stat.boxtracker.core;

import java.util.Map;

public class TrackerClient {

    public static void onEvent(String eventId, Map<String, String> params) {
        BoxTracker.track("event", eventId, params);
    }

    public static void onPageStart(String pageId, Map<String, String> params) {
        BoxTracker.track("page_start", pageId, params);
    }

    public static void onPageEnd(Map<String, String> params) {
        BoxTracker.track("page_end", null, params);
    }
}
