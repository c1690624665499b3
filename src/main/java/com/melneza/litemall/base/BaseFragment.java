/*
 * Reports page enter and leave events for fragments whose visibility is driven by
 * setUserVisibleHint rather than by resume and pause. onCreate stamps a start time and caches the
 * page id and extra parameters. After that, each visible hint sends an enter event and each hidden
 * hint sends a leave event with the time since the last stamp. A subclass that returns an empty id
 * from getPageId is never reported.
 */
package com.melneza.litemall.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.melneza.baseutils.Logger;
import com.melneza.litemall.tracking.StatTracker;

import java.util.HashMap;

/**
 * 当fragment 从不可见到可见会调用enterPage，当Fragment从可见到不可见调用leavePage
 */
public abstract class BaseFragment extends Fragment {

    public String pageId = ""; //页面id，用于打点统计
    protected HashMap<String,String> extraParams = null; //埋点的额外参数

    /**
     * Never 0 once pageId is set, because onCreate stamps it first, so leavePage needs no zero
     * check.
     */
    private long startTime; //进入页面时间

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Visibility changes that arrive before this line see the empty default and are not
        // tracked, so a page already visible here counts its time from now.
        startTime = System.currentTimeMillis();
        pageId = getPageId();

        extraParams = getExtraParams();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //setUserVisibleHint和onCreate没有先后顺序，但是埋点方法enterPage依赖了pageId
        if (!TextUtils.isEmpty(pageId)) {
            //isVisibleToUser返回true为进入页面
            if (isVisibleToUser) {
                enterPage();
            } else {
                leavePage();
            }
        }
    }


    private void enterPage() {
        startTime = System.currentTimeMillis();
        Logger.log("AppBoxBaseFragment", "enterPage:" + pageId);
        // Copied into a new map because StatTracker adds user_id to the map it is given, and
        // extraParams is also open to subclasses.
        HashMap<String, String> params = new HashMap<>();
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        StatTracker.trackEnterPage(pageId, params);
    }

    private void leavePage() {
        long endTime = System.currentTimeMillis();
        // A hide without an earlier show measures from onCreate. For example, created at 2000 ms
        // and hidden at 9000 ms gives "7000". An extra entry named duration replaces this value,
        // because extras are added after it.
        long duration = endTime - startTime;
        Logger.log("AppBoxBaseFragment", "leavePage:" + pageId + "===duration==" + duration);
        HashMap<String, String> params = new HashMap<>();
        params.put("duration", String.valueOf(duration));
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        StatTracker.trackLeavePage(pageId, params);
    }


    protected abstract String getPageId();

    protected HashMap<String, String> getExtraParams() {
        return null;
    }
}
