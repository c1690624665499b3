/*
 * Starts the app's shared services when the process launches. onCreate sets up the shared context,
 * device config, cookies and HTTP client, then the BoxTracker event reporter and several SDKs, and
 * asks the server for guide and login flags. The server's answer arrives later and overwrites the
 * public static flags, so code that reads them earlier sees their defaults. Activity lifecycle
 * callbacks count how many activities are started, and each time that count moves to or from zero
 * a local "background_alert" broadcast carries the new foreground state.
 */
package com.melneza.litemall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import cn.tongdun.android.shell.FMAgent;
import cn.tongdun.android.shell.exception.FMException;

import com.melneza.api.ApiClient;
import com.melneza.api.CookieStore;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.ChannelUtils;
import com.melneza.baseutils.GlobalConfig;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.common.LiteMallConfigManager;
import com.melneza.litemall.tracking.StatTracker;
import com.melneza.litemall.user.AccountManager;
import com.liquid.stat.boxtracker.core.BoxTracker;
import com.liquid.stat.boxtracker.core.ReportCallback;
import com.liquid.stat.boxtracker.util.NetworkUtil;
import com.liquid.stat.boxtracker.util.ReportUtils;
import com.liquid.stat.boxtracker.util.TrackerLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxMallApplication extends Application {

    /**
     * These guide flags default to true and change only in getGuideStatus's success callback, and
     * only when the response code is 1.
     */
    public static boolean mGuide_finish = true;
    public static boolean mGuide_first = true;
    public static boolean mHas_UserLogin = true;

    /**
     * Flipped by the lifecycle callbacks below and sent in each "background_alert" broadcast; it
     * starts true.
     */
    public static boolean isRunningForeground = true;
    /**
     * Number of activities that are started and not yet stopped. Zero means no activity is
     * visible.
     */
    public int count = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        // AppContext is initialized first, since the TCAgent setup below reads
        // AppContext.getContext().
        AppContext.init(this);
        GlobalConfig.getInstance();
        GlobalConfig.getInstance().refreshUserAgent(this);
        CookieStore.refreshCookie();
        ApiClient.getInstance();

        // Runs after GlobalConfig is set up because buildReportParams reads device values from it,
        // and reports go through ApiClient.
        initBoxTracker();
        // If FMAgent fails to start, the exception is only printed and startup goes on.
        try {
            FMAgent.init(this, FMAgent.ENV_PRODUCTION);
        } catch (FMException e) {
            e.printStackTrace();
        }
        setTheme(getApplicationInfo().theme);

        // Asynchronous: onCreate goes on before the guide flags are updated.
        getGuideStatus();
        LiteMallConfigManager.getInstance().fetchConfig();
        // Auto-login is tried only when AccountManager already reports a logged-in state.
        if (AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().tryAutoLogin();
        }

        TCAgent.LOG_ON = false;
        TCAgent.init(this, "YOUR_TALKINGDATA_APP_ID", ChannelUtils.getChannel(AppContext.getContext()));
        TCAgent.setReportUncaughtExceptions(true);

        //设置 x5 webview 初始化监听
        QbSdk.initX5Environment(getApplicationContext(), x5InitCallback);

        // Crash reporting is set up with its third argument set to false.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // Registered inside Application.onCreate, which runs before any activity starts, so count
        // begins at zero with no started activity missed.
        registerActivityCallbacks();

    }

    private void registerActivityCallbacks() {
        //监听Activity声明周期回调
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
                Logger.d("lifecycle", activity + "onActivityStopped");
                // Example: A starts (0 to 1), B starts (1 to 2, no broadcast), A stops (2 to 1), B
                // stops (1 to 0), and only that last stop sends the background broadcast.
                count--;
                if (count == 0) {
                    Logger.d("lifecycle", ">>>>>>>>>>>>>>>>>>>切到后台  lifecycle");
                    isRunningForeground = false;
                    Intent intent = new Intent();
                    intent.setAction("background_alert");
                    intent.putExtra("isRunningForeground", isRunningForeground);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.d("lifecycle", activity + "onActivityStarted");
                // The check comes before the increment, so only the start that lifts the count
                // from 0 to 1 announces the foreground.
                if (count == 0) {
                    Logger.d("lifecycle", ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");
                    isRunningForeground = true;
                    Intent intent = new Intent();
                    intent.setAction("background_alert");
                    intent.putExtra("isRunningForeground", isRunningForeground);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                }
                count++;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Logger.d("lifecycle", activity + "onActivitySaveInstanceState");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.d("lifecycle", activity + "onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.d("lifecycle", activity + "onActivityPaused");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.d("lifecycle", activity + "onActivityDestroyed");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.d("lifecycle", activity + "onActivityCreated");
            }
        });
    }

    // 如果需要即时获得内核加载状态，或有自己的X5 init回调，可设置x5 预加载的回调方法
    QbSdk.PreInitCallback x5InitCallback = new QbSdk.PreInitCallback() {
        @Override
        public void onViewInitFinished(boolean isX5Core) {
            // x5內核初始化完成的回调

            Logger.d("X5_WebKit ui process", "X5 WebKit onViewInitFinished" + isX5Core);
        }

        @Override
        public void onCoreInitFinished() {
            Logger.d("X5_WebKit", "X5 WebKit onCoreInitFinished");
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Builds the device and app fields given to BoxTracker as common params. Values are read each
     * time this runs, which happens only from initBoxTracker, so network_type reflects the network
     * at startup.
     */
    private Map<String, String> buildReportParams() {
        Map<String, String> params = new HashMap<>();
        params.put("report_id", ReportUtils.getReportId());
        params.put("mac_addr", GlobalConfig.getInstance().getWifiMac());
        params.put("android_imei", GlobalConfig.getInstance().getImei());
        params.put("android_id", GlobalConfig.getInstance().getAndroidId());
        params.put("device_id", GlobalConfig.getInstance().getDeviceId());
        params.put("version_name", GlobalConfig.getInstance().getVersionName());
        params.put("channel_name", GlobalConfig.getInstance().getChannel());
        params.put("phone_model", GlobalConfig.getInstance().getModel());
        params.put("phone_brand", GlobalConfig.getInstance().getBrand());
        params.put("phone_manufacturer", GlobalConfig.getInstance().getManufacturer());
        params.put("system_version", GlobalConfig.getInstance().getOsVersion());
        params.put("cpu_info", GlobalConfig.getInstance().getCpuName());
        params.put("cpu_core_num", GlobalConfig.getInstance().getCpuCores());
        params.put("total_ram", GlobalConfig.getInstance().getMemory());
        params.put("display_metrics", GlobalConfig.getInstance().getResolution());
        params.put("wifi_mac_addr", GlobalConfig.getInstance().getMac());
        params.put("device_serial", GlobalConfig.getInstance().getSerial());
        params.put("network_operator", GlobalConfig.getInstance().getOperator());
        params.put("network_type", NetworkUtil.getNetworkType(this));
        params.put("system_name", "android");
        params.put("remain_capacity", GlobalConfig.getAvailableStorage(this));
        params.put("total_capacity", GlobalConfig.getTotalStorage(this));
        return params;
    }

    private void initBoxTracker() {

        // Each report string is sent as the JSON body of reportEvent. The success callback only
        // logs, and onError does nothing.
        BoxTracker.init(this, new ReportCallback() {
            @Override
            public void onReport(String report) {
                TrackerLog.d("report data:" + report);

                RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), report);
                ApiClient.getInstance().apiService.reportEvent(body).enqueue(new HttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        TrackerLog.d("BoxTracker >> report is end");
                    }

                    @Override
                    public void onError(int errno, String message) {

                    }
                });

            }
        }, false);

        // 设置上报策略 定时上报
        BoxTracker.setUploadPolicy(BoxTracker.UploadPolicy.UPLOAD_POLICY_INTERVAL);

        // Common params are set before the launch event is tracked and before start, so they are
        // in place for that first event.
        BoxTracker.setCommonParams(buildReportParams());

        // Tracks the app-launch event, targeting the splash page, before BoxTracker.start is
        // called.
        HashMap<String, String> map = new HashMap<>();
        map.put("to_page", "p_splash");
        StatTracker.trackEvent("b_launch_app", map);

        BoxTracker.start();

    }

    /**
     * Sends device identifiers to getDeviceInfo and stores the returned guide and login flags.
     * user_id is added only when logged in; wechat_open_id and phone_number are added only when
     * logged in and non-empty.
     */
    public static void getGuideStatus() {
        JSONObject jsonObject = new JSONObject();
        // If building the JSON throws, fields after the failing put are skipped, but the request
        // is still sent with what was added.
        try {
            jsonObject.put("device_id", GlobalConfig.getInstance().getDeviceId());
            if (AccountManager.getInstance().isLoggedIn()) {
                jsonObject.put("user_id", AccountManager.getInstance().getUserId());
            }
            jsonObject.put("device_imei", GlobalConfig.getInstance().getImei());
            jsonObject.put("android_id", GlobalConfig.getInstance().getAndroidId());
            Logger.d("wxxxxxid=" + AccountManager.getInstance().getWechatOpenId());
            if (AccountManager.getInstance().isLoggedIn() && StringUtils.isNotEmpty(AccountManager.getInstance().getWechatOpenId())) {
                jsonObject.put("wechat_open_id", AccountManager.getInstance().getWechatOpenId());
            }
            if (AccountManager.getInstance().isLoggedIn() && StringUtils.isNotEmpty(AccountManager.getInstance().getPhoneNumber())) {
                jsonObject.put("phone_number", AccountManager.getInstance().getPhoneNumber());
            }
        } catch (Exception e) {

        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
        ApiClient.getInstance().apiService.getDeviceInfo(body)
                .enqueue(new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Logger.d("getGuideStates result = ", result);
                        try {
                            JSONObject jObject = new JSONObject(result);
                            // A missing "code" throws JSONException, which is caught and printed.
                            // Any code other than 1 leaves all three flags unchanged.
                            if (jObject.getInt("code") == 1) {
                                JSONObject jObjectdata = jObject.getJSONObject("data");
                                // optBoolean returns false for a missing key, so a data object
                                // without guide_finish sets mGuide_finish to false instead of
                                // keeping its default of true.
                                boolean guide_finish = jObjectdata.optBoolean("guide_finish");
                                boolean guide_first = jObjectdata.optBoolean("guide_first");
                                boolean has_user_login = jObjectdata.optBoolean("has_user_login");
                                mHas_UserLogin = has_user_login;
                                mGuide_finish = guide_finish;
                                mGuide_first = guide_first;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(int errno, String message) {
                        // On a network or server error the flags keep their earlier values, which
                        // are the defaults of true if no success has arrived.
                        Logger.d("getGuideStates error = ", message);
                    }
                });
    }


}
