/*
 * Reports page enter and leave events for every activity subclass whose getPageId returns a
 * non-empty id. onCreate caches the id and the extra parameters once, onResume calls enterPage to
 * stamp the start time, and onPause calls leavePage to send the elapsed time. Both reports go
 * through StatTracker. The same window and status bar setup is applied to every subclass at
 * creation.
 */
package com.melneza.litemall.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.common.ActivityHelper;
import com.melneza.litemall.tracking.StatTracker;

import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity {

    public String pageId = ""; //页面id，用于打点统计
    private HashMap<String, String> extraParams = null; //埋点的额外参数

    /**
     * Stays 0 until the first enterPage, which lets leavePage skip a report that has no start.
     */
    private long startTime; //进入页面时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageId = getPageId();

        extraParams = getExtraParams();

        ActivityHelper.configure(this, false, false);
        ActivityHelper.configureStatusBar(true, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (StringUtils.isNotEmpty(pageId)) {
            enterPage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (StringUtils.isNotEmpty(pageId)) {
            leavePage();
        }
    }

    private void enterPage() {
        startTime = System.currentTimeMillis();
        Logger.log("AppBoxBaseFragment", "enterPage:" + pageId);
        // A fresh map is built because StatTracker adds user_id to the map it receives, and that
        // would otherwise be written into extraParams.
        HashMap<String, String> params = new HashMap<>();
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        StatTracker.trackEnterPage(pageId, params);
    }

    private void leavePage() {
        if (startTime == 0) {
            return;
        }
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        Logger.log("AppBoxBaseFragment", "leavePage:" + pageId + "===duration==" + duration);
        HashMap<String, String> params = new HashMap<>();
        // duration is put before the extra parameters, so an extra entry named duration replaces
        // the measured value. For example, entering at 1000 ms and leaving at 4500 ms sends
        // "3500".
        params.put("duration", String.valueOf(duration));
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        StatTracker.trackLeavePage(pageId, params);
    }

    /**
     * Called once in onCreate; an empty id turns off both page reports for this activity.
     */
    protected abstract String getPageId();

    protected HashMap<String, String> getExtraParams() {
        return null;
    }


}
