/*
 * Sends analytics events and page enter and leave reports, adding the current user id to each
 * parameter map first. trackEvent goes to both TrackerClient and TCAgent, while page reports go
 * only to TrackerClient.
 */
package com.melneza.litemall.tracking;

import com.melneza.baseutils.AppContext;
import com.melneza.litemall.user.AccountManager;
import com.liquid.stat.boxtracker.core.TrackerClient;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

public class StatTracker {

    public static void trackEvent(String eventId, Map<String, String> params) {
        params = putUserId(params);
        TrackerClient.onEvent(eventId, params);
        TCAgent.onEvent(AppContext.getContext(), eventId, null, params);
    }

    public static void trackEnterPage(String pageId, Map<String, String> params) {
        params = putUserId(params);
        TrackerClient.onPageStart(pageId, params);
    }

    public static void trackLeavePage(String pageId, Map<String, String> params) {
        params = putUserId(params);
        TrackerClient.onPageEnd(params);
    }

    /**
     * Writes into and returns the caller's map when it is non-null, so a user_id the caller
     * supplied is overwritten. A null map is replaced by a new one.
     */
    private static Map<String, String> putUserId(Map<String, String> params) {
        if (params == null)
            params = new HashMap<>();

        String userId = AccountManager.getInstance().getUserId();
        params.put("user_id", userId);
        return params;
    }

}
