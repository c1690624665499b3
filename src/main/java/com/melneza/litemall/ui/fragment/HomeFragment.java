/*
 * Shows a paged home feed of goods fetched from the API in a pull-to-refresh list, with a banner
 * header, a reward counter and a floating read-time spinner window. onViewCreated shows the
 * loading state, requests page one, registers broadcast receivers and creates the spinner.
 * onRefresh and onLoadMore change pageIndex and go through loadHomeIndex, which parses the
 * response into the shared items list; page one also requests the banner, which is inserted at
 * index 0. The spinner controller is paused or resumed by scrolling, a 5-second idle timer, screen
 * lock, background broadcasts and visibility changes, and is created or removed as login state and
 * config change. Receivers registered in onViewCreated are unregistered in onDestroyView, and the
 * timer started in onResume is stopped in onPause.
 */
package com.melneza.litemall.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.ClickUtils;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.adapter.HomeAdapter;
import com.melneza.litemall.base.BaseFragment;
import com.melneza.litemall.common.LiteMallConfigManager;
import com.melneza.litemall.common.LiteMallExposureTracker;
import com.melneza.litemall.common.ReadTimeTracker;
import com.melneza.litemall.common.ToastUtil;
import com.melneza.litemall.model.GoodsDetail;
import com.melneza.litemall.model.HomeEntry;
import com.melneza.litemall.model.HomeSection;
import com.melneza.litemall.model.ProductCard;
import com.melneza.litemall.user.AccountManager;
import com.melneza.litemall.ui.custom.PopupMenuWindow;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.melneza.litemall.ui.readtask.ReadTimeController;
import com.melneza.litemall.ui.readtask.ReadTimeView;
import com.melneza.litemall.ui.readtask.ReadTimeViewFactory;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * initViews sets this fragment as both the refresh and the load-more listener, so
 * SmartRefreshLayout calls onRefresh on pull-down and onLoadMore on pull-up or auto load.
 */
public class HomeFragment extends BaseFragment implements com.scwang.smart.refresh.layout.listener.OnLoadMoreListener,
        com.scwang.smart.refresh.layout.listener.OnRefreshListener {
    RelativeLayout totalContainer;
    private SmartRefreshLayout refreshLayout;
    /**
     * 1-based page number sent to getGoodsList. onRefresh resets it to 1 and onLoadMore increments
     * it before requesting. When it is 1, loadHomeIndex clears items and then requests the banner.
     */
    private int pageIndex = 1;
    //RecyclerView相关
    private RecyclerView recyclerView;
    /**
     * Sections handed to the adapter through setItems: an optional banner section (id 1001) at
     * index 0, an optional navigation-card section (1004), then one section per goods item (1005).
     * The empty placeholder (1006) goes to the adapter in a separate list, so this list stays
     * empty.
     */
    private ArrayList<HomeSection> items = new ArrayList<>();
    private HomeAdapter homeAdapter;
    /**
     * Static, so every instance writes the same flag; setUserVisibleHint sets it.
     */
    public static boolean isVisible = false;
    public NotifyListener listener;

    private LinearLayout emptyView;
    private View netErrorView;//网络错误界面
    private View loadingView;//loading view page
    private ImageView loadingIcon;//加载动画

    /**
     * Static so other classes can read the latest values; each successful loadHomeIndex overwrites
     * these three, with its own fallbacks when the keys are absent.
     */
    public static String rechargeImgUrl = "";
    public static String adText1 = "全网最高性价比.";
    public static String adText2 = "同一商品每单限一件.";
    private TextView reloadButton;

    //转圈相关
    private ReadTimeController spinnerController;
    private ReadTimeView spinnerView;
    private WindowManager windowManager = null;
    /**
     * Set by ScreenReceiver on screen off; onResume reads it to keep the spinner paused, then
     * clears it.
     */
    private boolean pausedByScreenOff = false;
    /**
     * Set by BackgroundReceiver when the app goes to the background; read and cleared by onResume
     * like pausedByScreenOff.
     */
    private boolean pausedByBackground = false;
    /**
     * True between onResume and onPause; BackgroundReceiver only acts while it is true.
     */
    private boolean resumed = true;
    private LiteMallExposureTracker exposureTracker;
    private ConfigUpdateReceiver configReceiver;
    private ScreenReceiver screenReceiver;
    private BackgroundReceiver backgroundReceiver;
    private RewardReceiver rewardReceiver;//奖励次数监听
    private TextView rewardText;//奖励提示

    /**
     * Millisecond timestamp of the last scroll state change. onPause sets it to 0, meaning no
     * scroll since the fragment was paused; checkIdleState compares it with the current time.
     */
    private long lastTouchTime = 0;//上次操作时间
    private WindowManager.LayoutParams windowParams;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * The first qualifying onResume skips startCheck, because startSpinner has already called
     * startCheck when it created the controller in onViewCreated, which runs before onResume.
     */
    private boolean skipFirstResume = true;
    /**
     * Written by checkIdleState and onPause; checkIdleState sets it back to false at the end of
     * every run.
     */
    private boolean userActive = false;

    /**
     * 活动接口，直接add
     */
    public void setParams(HashMap<String, String> params) {
        // The stored map takes precedence over the base class's parameters in getExtraParams.
        this.extraParams = params;
    }

    /**
     * 获取自定义参数
     */
    @Override
    protected HashMap<String, String> getExtraParams() {
        // Falls back to the superclass's parameters when setParams was never called.
        if (null != extraParams) {
            return extraParams;
        }
        return super.getExtraParams();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_home_fragment, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are list, loading, empty and network error; only the loading view shows until
        // the request below answers.
        showStates(false, true, false, false);
        // The request is asynchronous, so receivers and spinner are set up before its callback
        // runs. startSpinner needs homeAdapter and recordScrollTime needs recyclerView, both
        // created in initViews during onCreateView.
        loadHomeIndex();
        registerReceivers();
        startSpinner();
        recordScrollTime();
    }

    /**
     * Adds a second scroll listener beside the one in initViews. Every state change (dragging,
     * settling, idle) stamps lastTouchTime and resumes a paused spinner, so checkIdleState counts
     * scrolling as activity.
     */
    private void recordScrollTime() {//记录最近一次滑动的时间
        if (null != recyclerView) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    lastTouchTime = System.currentTimeMillis();
                    if (null != spinnerController && spinnerController.isPaused()) {
                        spinnerController.resume();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

    }

    /**
     * cancel stops future runs and purge drops cancelled tasks from the queue. Nulling both makes
     * startTimer build a fresh Timer and TimerTask on the next resume.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Posts a JSON body carrying yid and user_id only when logged in, otherwise an empty object.
     * On code 1 it builds one header section from carousel_list and inserts it above the page
     * already in items.
     */
    private void loadBanner() {//首页轮番图片
        JSONObject jo = new JSONObject();
        if (AccountManager.getInstance().isLoggedIn()) {
            try {
                // An exception from put is swallowed, so the body may simply lack these keys.
                jo.put("yid", AccountManager.getInstance().getYid());
                jo.put("user_id", AccountManager.getInstance().getUserId());
            } catch (Exception e) {
            }
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jo.toString());
        ApiClient.getInstance().apiService.getCarouselList(requestBody).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                Logger.d("getHomeFragmentBanner=", s);
                try {
                    JSONObject jo = new JSONObject(s);
                    if (jo.getInt("code") == 1) {
                        JSONObject jd = jo.getJSONObject("data");
                        // optString yields an empty string when trace_id is absent; every banner
                        // entry gets the value through setDesc.
                        String traceId = jd.optString("trace_id");
                        ArrayList<HomeEntry> bannerList = new ArrayList<>();
                        JSONArray navList = jd.getJSONArray("carousel_list");
                        for (int i = 0; i < navList.length(); i++) {
                            HomeEntry entry = HomeEntry.fromJson(navList.getJSONObject(i));
                            if (entry != null) {
                                entry.setDesc(traceId);
                                bannerList.add(entry);
                            }
                        }
                        HomeSection headerSection = new HomeSection();
                        headerSection.setItems(bannerList);
                        headerSection.setId(1001);
                        // Index 0 puts the banner above the navigation and goods sections that
                        // loadHomeIndex has already added.
                        items.add(0, headerSection);
                        // Asks the adapter to rebind after the insertion; for page one this is the
                        // only explicit notify call.
                        homeAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int code, String msg) {
                // Failures are only logged; the feed stays visible without a banner.
                Logger.d("getHomeFragmentBanner---> error---> ", msg);
            }
        });
    }

    /**
     * Registers four receivers with three registries: the activity (reward, two actions), the
     * application context (screen broadcasts) and LocalBroadcastManager (background and config).
     * onDestroyView must unregister each from the same registry.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_refresh_litemall_readutil");
        intentFilter.addAction("action_refresh_account_state");
        rewardReceiver = new RewardReceiver();
        // The reward receiver is only registered when getActivity() is non-null; the matching unregister is
        // guarded the same way.
        if (getActivity() != null) {
            getActivity().registerReceiver(rewardReceiver, intentFilter);
        }

        screenReceiver = new ScreenReceiver();
        registerScreenReceiver();

        backgroundReceiver = new BackgroundReceiver();
        registerBackgroundReceiver();

        configReceiver = new ConfigUpdateReceiver();
        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction("config_file_updata_complete");
        // A local registration, so only broadcasts sent through LocalBroadcastManager in this
        // process reach configReceiver.
        LocalBroadcastManager.getInstance(AppContext.get()).registerReceiver(configReceiver, configFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered there, so each receiver is removed from the registry it was added to.
            getActivity().unregisterReceiver(rewardReceiver);
        }
        LocalBroadcastManager.getInstance(AppContext.get()).unregisterReceiver(backgroundReceiver);
        AppContext.get().unregisterReceiver(screenReceiver);
        LocalBroadcastManager.getInstance(AppContext.get()).unregisterReceiver(configReceiver);
        // The spinner's window belongs to the activity; onViewCreated makes a new one.
        if (null != spinnerController) {
            removeWindowView(spinnerController.getView());
            spinnerController = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the config's goods circle switch is 0, ReadTimeTracker.stop(true) runs on every
        // resume.
        if (LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 0) {
            ReadTimeTracker.stop(true);
        }
        //设置奖励提示
        ReadTimeTracker.ReadRewardInfo rewardInfo = ReadTimeTracker.rewardInfo;
        if (ReadTimeTracker.isRewardAvailable()) {
            if (null != rewardText) {
                rewardText.setVisibility(View.VISIBLE);
                Logger.d("fdqww", "显示处 rewardInfo.remain_count = " + rewardInfo.remainCount);
                rewardText.setText("奖励:x" + rewardInfo.remainCount);
            }
        } else {
            if (null != rewardText) {
                rewardText.setVisibility(View.GONE);
                // Hidden text is reset to a zero count so a later show does not flash a stale
                // number.
                rewardText.setText("x0");
            }
        }
        // Created lazily on the first resume, when recyclerView and homeAdapter exist. register
        // here and unregister in onPause limit exposure tracking to the resumed state.
        if (null == exposureTracker) {
            exposureTracker = new LiteMallExposureTracker(recyclerView, homeAdapter);
        }
        exposureTracker.register();
        if (null != homeAdapter) {
            homeAdapter.notifyDataSetChanged();
        }

        // Logged in with a controller: after a screen-off or background pause nothing restarts.
        // For example, after a lock the spinner stays paused on return until a scroll resumes it
        // through recordScrollTime's listener. Otherwise startCheck runs, except on the first
        // resume or when returning from the reward web page.
        if (null != spinnerController && AccountManager.getInstance().isLoggedIn()) {
            if (pausedByScreenOff || pausedByBackground) {
                //锁屏或切到后台后回来时不恢复转圈
            } else {
                if (null != spinnerView) {
                    // The reward popup's button sets this flag before opening the web activity;
                    // coming back from it clears the flag without calling startCheck.
                    if (spinnerView.isJumpToX5ForList()) {
                        spinnerView.setJumpToX5ForList(false);
                    } else {
                        if (skipFirstResume) {
                            skipFirstResume = false;
                        } else {
                            spinnerController.startCheck();
                        }
                    }
                }
            }
            // Both flags are cleared whenever this branch runs, so only the resume right after the
            // pause skips the restart.
            pausedByScreenOff = false;
            pausedByBackground = false;
        } else {
            // Logged in without a controller tries to create one; logged out removes any spinner
            // window and drops the controller.
            if (AccountManager.getInstance().isLoggedIn()) {
                if (null == spinnerController) {
                    startSpinner();
                }
            } else {
                if (null != spinnerController) {
                    removeWindowView(spinnerController.getView());
                    spinnerController = null;
                }
            }
        }
        // Called on every resume and paired with stopTimer in onPause.
        startTimer();
        // Lets BackgroundReceiver act again.
        resumed = true;
    }

    /**
     * A java.util.Timer or TimerTask that has been cancelled, or a task already scheduled, throws
     * IllegalStateException when scheduled again. That is why stopTimer nulls both, and startTimer
     * must not run twice without stopTimer in between.
     */
    private void startTimer() {
        if (null == timer) {
            timer = new Timer();
        }
        if (null == timerTask) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    checkIdleState();
                }
            };
        }
        if (null != timer) {
            // First run after 5000 ms, then every 5000 ms. java.util.Timer runs its tasks on its
            // own background thread, so checkIdleState runs off the main thread.
            timer.schedule(timerTask, 5000, 5000);
        }

    }

    /**
     * Pauses the spinner when no scroll happened within the last 5 seconds. Example: lastTouchTime
     * 1000 and now 7000 gives 6000, so the spinner is paused and the stamp moves to 7000; now 3000
     * gives 2000, so it counts as active and there is no pause; a stamp of 0 means no scroll since
     * onPause, so it pauses. Exactly 5000 matches no branch and keeps the earlier userActive
     * value.
     */
    private void checkIdleState() {
        long duration = System.currentTimeMillis() - lastTouchTime;
        if ((duration > 5000) && lastTouchTime != 0) {
            userActive = false;
            Logger.d("addOnScroll", "有操作，且 间隔时间》5秒");
            // Moves the window forward, so the next tick measures from this pause rather than from
            // the old scroll.
            lastTouchTime = System.currentTimeMillis();
        } else if (duration < 5000 && lastTouchTime != 0) {
            Logger.d("addOnScroll", "有操作，但duration 《 5秒");
            userActive = true;
        } else if (lastTouchTime == 0) {
            Logger.d("addOnScroll", "一直没动");
            userActive = false;
        }

        // Both branches leave userActive false, so each tick needs a fresh scroll within 5 seconds
        // to avoid a pause.
        if (!userActive) {
            if (null != spinnerController) {
                Logger.d("onSensorChanged", "暂停");
                spinnerController.pause();
            }
            userActive = false;
        } else {
            userActive = false;
        }
    }


    /**
     * Screen on and off broadcasts must be registered at runtime, so this receiver is registered
     * on the application context and not declared in the manifest.
     */
    private void registerScreenReceiver() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        AppContext.get().registerReceiver(screenReceiver, screenFilter);
    }

    /**
     * Listens for the local "background_alert" broadcast, whose isRunningForeground extra tells
     * BackgroundReceiver which way the app moved.
     */
    private void registerBackgroundReceiver() {
        IntentFilter backgroungFilter = new IntentFilter();
        backgroungFilter.addAction("background_alert");
        LocalBroadcastManager.getInstance(AppContext.get()).registerReceiver(backgroundReceiver, backgroungFilter);
    }

    /**
     * Requires login and a goods list circle switch of 1, and does nothing while a controller
     * exists. Repeated calls from onResume and ConfigUpdateReceiver therefore add no second
     * window.
     */
    private void startSpinner() {
        if (AccountManager.getInstance().isLoggedIn() && 1 == LiteMallConfigManager.getInstance().getGoodsListCircleOpen()) {
            if (null == spinnerController) {
                createSpinnerView();//创建转圈view
                // createSpinnerView swallows its exceptions, so a failed creation leaves
                // spinnerView null and no controller is made.
                if (null == spinnerView) {
                    return;
                }
                spinnerController = new ReadTimeController(spinnerView, getActivity());
                spinnerController.setPageName("hhp_goods_list");
                // homeAdapter must already exist, because the adapter receives the controller as
                // its callback here.
                homeAdapter.setCallback(spinnerController);
                spinnerController.startCheck();
            }
        }
    }

    private void createSpinnerView() {
        try {
            // The same colour string is used for the reward amounts in the popup; clear runs right
            // after createView.
            ReadTimeViewFactory factory = new ReadTimeViewFactory(getActivity(), "#f94e48", "list");
            spinnerView = factory.createView();
            factory.clear();
            showSpinnerWindow(spinnerView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when windowManager was never set because showSpinnerWindow ran while detached,
     * or when the view is null. removeViewImmediate detaches the view synchronously.
     */
    protected void removeWindowView(View view) {
        if (null != windowManager && null != view) {
            windowManager.removeViewImmediate(view);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Visible items are tracked before unregister so rows still on screen are counted.
        if (exposureTracker != null) {
            exposureTracker.trackVisibleItems();
            exposureTracker.unregister();
        }
        if (null != spinnerController) {
            spinnerController.pause();
        }
        stopTimer();
        // With lastTouchTime 0, the first idle check after the next resume takes the no-scroll
        // branch unless the user scrolls first.
        userActive = true;
        lastTouchTime = 0;
        resumed = false;
    }

    /**
     * The host may call this before onCreateView or onResume, when exposureTracker and
     * spinnerController are still null, hence the checks. spinnerView is touched only with a
     * controller, because startSpinner builds a controller only after spinnerView is non-null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            if (null != exposureTracker) {
                exposureTracker.register();
            }
        } else {
            if (null != exposureTracker) {
                exposureTracker.unregister();
            }
        }
        if (isVisible) {
            if (null != spinnerController) {
                // A finished controller stays paused, but its view is still shown.
                if (!spinnerController.isFinished()) {
                    spinnerController.resume();
                }
                spinnerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != spinnerController) {
                spinnerController.pause();
                spinnerView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Requests page pageIndex and, on code 1, builds an optional navigation section followed by
     * one section per goods item. Example: page 1 with 4 navigation entries and 10 goods leaves
     * items as [1004, ten 1005], then loadBanner puts 1001 at index 0. Page 2 with 10 goods and no
     * navigation appends ten 1005 sections and notifies.
     */
    private void loadHomeIndex() {
        ApiClient.getInstance().apiService.getGoodsList(pageIndex).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                Logger.d("getAppLiteMallHomeIndex=", s);
                try {
                    JSONObject jo = new JSONObject(s);
                    // A code other than 1 shows the error view and its reload button; the refresh
                    // calls below still run.
                    if (jo.getInt("code") == 1) {
                        List<HomeSection> list = new ArrayList<>();
                        JSONObject jd = jo.getJSONObject("data");
                        rechargeImgUrl = jd.optString("recharge_activity_img_url", "");
                        adText1 = jd.optString("ad_text1", "全网最高性价比。");
                        adText2 = jd.optString("ad_text2", "同一商品每单限一件。");
                        String traceId = jd.optString("trace_id");
                        ArrayList<ProductCard> cards = new ArrayList<>();
                        // optJSONArray returns null when the key is absent, and then no navigation
                        // section is added. goodsList below uses getJSONArray, so a missing key
                        // throws and the error view is shown.
                        JSONArray nagvitions = jd.optJSONArray("nagvitions");
                        if (null != nagvitions) {
                            for (int i = 0; i < nagvitions.length(); i++) {
                                ProductCard entry = ProductCard.fromJson(nagvitions.getJSONObject(i));
                                if (entry != null) {
                                    cards.add(entry);
                                }
                            }
                            HomeSection headerSection = new HomeSection();
                            headerSection.setCards(cards);
                            headerSection.setId(1004);
                            list.add(headerSection);
                        }
                        JSONArray goodsList = jd.getJSONArray("goodsList");
                        for (int i = 0; i < goodsList.length(); i++) {
                            GoodsDetail entry = GoodsDetail.fromJson(goodsList.getJSONObject(i));
                            if (entry != null) {
                                HomeSection homeSection = new HomeSection();
                                homeSection.setId(1005);
                                homeSection.setGoodsDetail(entry);
                                // Every goods section carries the response's trace id.
                                homeSection.traceId = traceId;
                                list.add(homeSection);
                            }
                        }
                        // The list is cleared only after parsing succeeds, so a malformed page-one
                        // response keeps the old rows.
                        if (pageIndex == 1) {
                            items.clear();
                        }
                        items.addAll(list);
                        homeAdapter.setItems(items);
                        // Notified after every successful parse, even when the result is empty.
                        if (null != listener) {
                            listener.onHomeLoaded();
                        }
                        // Happens only when page one holds no sections. The placeholder row is
                        // shown inside the list, and the return skips the shared finish calls, so
                        // they are called here too.
                        if (items.size() == 0) {//数据为空
                            showEmptyItems();
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                            showStates(true, false, false, false);
                            return;
                        }
                        // Page one waits for loadBanner's success path to notify the adapter;
                        // later pages notify here.
                        if (pageIndex == 1) {  //首页请求banner
                            loadBanner();
                        } else {
                            homeAdapter.notifyDataSetChanged();
                        }
                        showStates(true, false, false, false);
                    } else {
                        // A code other than 1 hides the list and shows the error view with its
                        // reload button.
                        showStates(false, false, false, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showStates(false, false, false, true);
                }
                // Ends the header or footer animation that started this request, after success, a
                // non-1 code or a parse failure alike.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onError(int code, String msg) {
                Logger.d("getAppLiteMallHomeIndex==error-==", msg);
                // A transport failure shows a toast and, if no rows exist, the placeholder; the
                // error view then replaces the list.
                ToastUtil.showToast(AppContext.get(), "请求数据异常", Toast.LENGTH_SHORT);
                showEmptyItems();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
                showStates(false, false, false, true);
            }
        });
    }

    /**
     * Acts only when items is empty and passes a separate one-element list, so items stays empty
     * and the next page-one load replaces the placeholder.
     */
    private void showEmptyItems() {
        if (items.size() == 0) {
            ArrayList<HomeSection> list = new ArrayList<>();
            HomeSection hm = new HomeSection();
            hm.setId(1006);
            list.add(hm);
            homeAdapter.setItems(list);
        }
    }

    /**
     * Called from onCreateView. refreshLayout, homeAdapter, loadingIcon and the state views must
     * exist before showStates or loadHomeIndex run.
     */
    private void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.swipe_target);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.getItemAnimator().setChangeDuration(0L);
        homeAdapter = new HomeAdapter(getContext());
        recyclerView.setAdapter(homeAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //newState==0 表示滑动已停止
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !ViewCompat.canScrollVertically(recyclerView, 1)) {
                    refreshLayout.finishLoadMore();
                }
            }
        });
        totalContainer = (RelativeLayout) rootView.findViewById(R.id.total_container);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
        // Header and footer are set only while attached to an activity.
        if (getActivity() != null) {
            refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
            refreshLayout.setRefreshFooter(new ClassicsFooter(getActivity()).setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale));
        }
        refreshLayout.setEnableLoadMore(true);
        // Auto load more calls onLoadMore as the list reaches its end, without a manual pull.
        refreshLayout.setEnableAutoLoadMore(true);
        rewardText = (TextView) rootView.findViewById(R.id.reward_text);
        rewardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup is rebuilt from ReadTimeTracker.rewardInfo on each click; nothing
                // happens while it is null.
                final ReadTimeTracker.ReadRewardInfo rewardInfo = ReadTimeTracker.rewardInfo;
                if (null != rewardInfo) {
                    View contentView = View.inflate(v.getContext(), R.layout.litemall_reward_popwindow, null);
                    ((TextView) contentView.findViewById(R.id.top_view_for_litemall_tv)).setText(Html.fromHtml(rewardInfo.appraiseDesc));
                    ((TextView) contentView.findViewById(R.id.desc)).setText(Html.fromHtml(rewardInfo.desc));
                    final int[] pos = new int[2];
                    // pos[1] is the view's y position in its window and picks the popup direction.
                    // With a screen height of 1920, y 300 is below 960 and gives 1, while y 1500
                    // gives 0.
                    v.getLocationInWindow(pos);
                    int height = v.getContext().getResources().getDisplayMetrics().heightPixels;
                    LinearLayout container = (LinearLayout) contentView.findViewById(R.id.container);
                    List<ReadTimeTracker.ReadRewardInfo.RewardItem> rewardItems = rewardInfo.rewards;
                    if (null != rewardItems) {
                        int len = rewardItems.size();
                        // One row per reward item, each with its count on the left and coin amount
                        // on the right, added to the popup's container.
                        for (int i = 0; i < len; i++) {
                            View subContent = View.inflate(v.getContext(), R.layout.feed_reward_popwindow_sub, null);
                            ReadTimeTracker.ReadRewardInfo.RewardItem item = rewardItems.get(i);
                            TextView left_text = (TextView) subContent.findViewById(R.id.left_text);
                            TextView right_text = (TextView) subContent.findViewById(R.id.right_text);
                            left_text.setText(item.count);
                            right_text.setText(item.coinAmount);
                            right_text.setTextColor(Color.parseColor("#f94e48"));
                            container.addView(subContent);
                        }
                    }
                    contentView.findViewById(R.id.read_reward_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(view.getContext(), X5WebViewActivity.class);
                            intent.putExtra("url", rewardInfo.actionUrl);
                            // getActivity is read at click time, when the popup is open.
                            getActivity().startActivity(intent);
                            if (null != spinnerView) {
                                // Marks the trip so the next onResume clears the flag instead of
                                // calling startCheck.
                                spinnerView.setJumpToX5ForList(true);
                            }
                        }
                    });
                    PopupMenuWindow menuWindow = new PopupMenuWindow(v.getContext(), (pos[1] < height / 2) ? 1 : 0);
                    menuWindow.setContentView(contentView).setBackgroundColor(v.getContext().getResources().getColor(R.color.white)).setAnchorView(v).setDirection((pos[1] < height / 2) ? 1 : 0).setOutsideTouchable(true).setFocusable(false).show();
                }
            }
        });
        reloadButton = (TextView) rootView.findViewById(R.id.reload_btn);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends the current pageIndex and does not switch to the loading view.
                loadHomeIndex();//重新请求
            }
        });

        loadingView = rootView.findViewById(R.id.loading_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        netErrorView = rootView.findViewById(R.id.net_error);
        loadingIcon = (ImageView) rootView.findViewById(R.id.litemall_loading_layout_iv);
    }


    @Override
    public void onLoadMore(com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout) {//上拉加载
        // Incremented before the request, so loadHomeIndex appends instead of clearing.
        pageIndex += 1;
        loadHomeIndex();
    }

    @Override
    public void onRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout) {
        // Page 1 makes loadHomeIndex clear items and request the banner again.
        pageIndex = 1;
        loadHomeIndex();
    }

    public void setListener(NotifyListener listener) {
        this.listener = listener;
    }

    /**
     * Called after every successful page parse, including an empty one.
     */
    public interface NotifyListener {
        void onHomeLoaded();
    }

    //新建一个window来放自定义view，固定在某个位置
    private void showSpinnerWindow(View spinView) {
        if (getActivity() != null) {//判断是否绑定了activity
            windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);//得到windowManager
            //设置window的一些参数
            windowParams = new WindowManager.LayoutParams();
            windowParams.format = PixelFormat.RGBA_8888;
            windowParams.flags = 196904;
            // 悬浮窗位于左上角
            windowParams.gravity = Gravity.TOP | Gravity.LEFT;
            int wid = getResources().getDisplayMetrics().widthPixels;// 屏幕宽度
            int hei = getResources().getDisplayMetrics().heightPixels;// 屏幕高度
            windowParams.x = ClickUtils.dp2px(AppContext.get(), 6.0F);
            windowParams.y = hei / 5 * 3;
            windowParams.width = ClickUtils.dp2px(AppContext.get(), 74.0F);
            windowParams.height = ClickUtils.dp2px(AppContext.get(), 74.0F);
            windowManager.addView(spinView, windowParams);
        }
    }

    //页面加载占位图
    private void showStates(boolean listStatus, boolean loadingStatus, boolean emptyStatus, boolean netErrorStatus) { //loading页面和网络错误
        // Each flag controls one view on its own. Every call in this class passes exactly one
        // true, so one state shows at a time.
        if (listStatus) {
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.GONE);
        }
        if (loadingStatus) {
            ((AnimationDrawable) loadingIcon.getDrawable()).start();
            loadingView.setVisibility(View.VISIBLE);
        } else {
            ((AnimationDrawable) loadingIcon.getDrawable()).stop();
            loadingView.setVisibility(View.GONE);
        }
        if (emptyStatus) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (netErrorStatus) {
            netErrorView.setVisibility(View.VISIBLE);
        } else {
            netErrorView.setVisibility(View.GONE);
        }
    }


    /**
     * Keeps the reward counter in step with login changes. login_success with a positive "remain"
     * shows it, for example 3 gives "奖励:x3", and stores it through setRemainCount; 0 or a missing
     * extra (-1) hides it. logout restores counts from rewardInfo when available. An account-state
     * logout removes the spinner window.
     */
    class RewardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtils.equals("action_refresh_litemall_readutil", action)) {
                String actionType = intent.getStringExtra("ifsuccess");
                if (StringUtils.equals("login_success", actionType)) {
                    // -1 is the default when the extra is absent, which lands in the hiding
                    // branch.
                    int remain = intent.getIntExtra("remain", -1);
                    //设置奖励提示
                    if (remain > 0) {
                        if (remain != -1) {
                            if (null != rewardText) {
                                rewardText.setVisibility(View.VISIBLE);
                                rewardText.setText("奖励:x" + remain);
                            }
                        } else {
                            if (null != rewardText) {
                                rewardText.setVisibility(View.GONE);
                                rewardText.setText("x0");
                            }
                        }
                        Logger.d("fdqww", "设置处 remain_count = " + remain);
                        ReadTimeTracker.setRemainCount(remain);
                    } else {
                        if (null != rewardText) {
                            rewardText.setVisibility(View.GONE);
                            rewardText.setText("x0");
                        }
                    }
                } else if (StringUtils.equals("logout", actionType)) {
                    ReadTimeTracker.ReadRewardInfo rewardInfo = ReadTimeTracker.rewardInfo;
                    if (ReadTimeTracker.isRewardAvailable()) {
                        // Counts from the last reward info are written back to the tracker before
                        // the counter is redrawn.
                        ReadTimeTracker.setReadCount(rewardInfo.favoriteCount, rewardInfo.totalCount);
                        if (null != rewardText) {
                            rewardText.setVisibility(View.VISIBLE);
                            rewardText.setText("奖励:x" + rewardInfo.remainCount);
                        }
                    } else {
                        if (null != rewardText) {
                            rewardText.setVisibility(View.GONE);
                            rewardText.setText("x0");
                        }
                    }
                }
            } else if (StringUtils.equals("action_refresh_account_state", action)) {
                String actionType = intent.getStringExtra("ifsuccess");
                // After this removal, onResume finds no controller; if logged in again it calls
                // startSpinner, otherwise it does nothing.
                if (StringUtils.equals("logout", actionType) && null != spinnerController) {
                    View spinnerPop = spinnerController.getView();
                    removeWindowView(spinnerPop);
                    spinnerController = null;
                }

            }
        }
    }

    /**
     * Acts only while resumed: a move to the foreground resumes the spinner, and a move to the
     * background pauses it and sets pausedByBackground so onResume does not restart it.
     */
    private class BackgroundReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (StringUtils.equals(action, "background_alert")) {
                // A missing extra counts as foreground.
                boolean isRunningForeground = intent.getBooleanExtra("isRunningForeground", true);
                // While not resumed, onPause has already paused the spinner, so these broadcasts
                // are ignored.
                if (resumed) {
                    if (isRunningForeground) {//由后台切换到前台
                        if (null != spinnerController) {
                            spinnerController.resume();
                            Logger.d("BackGroundBroadcastReceiver", "前台 继续转圈");
                        }
                    } else {
                        if (null != spinnerController) {
                            spinnerController.pause();
                            Logger.d("BackGroundBroadcastReceiver", "后台 暂停转圈");
                            pausedByBackground = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Screen on only logs; the spinner resumes on unlock (USER_PRESENT) and pauses on screen off.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {  //开屏
                Logger.d("ScreenBroadcastReceiver", "开屏");

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {  //锁屏

                if (null != spinnerController) {
                    spinnerController.pause();
                    Logger.d("ScreenBroadcastReceiver", "锁屏");
                }
                // Set even without a controller, so the next onResume with one still skips
                // startCheck once.
                pausedByScreenOff = true;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {  //解锁
                Logger.d("ScreenBroadcastReceiver", "解锁");
                if (null != spinnerController) {
                    spinnerController.resume();
                }

            }
        }
    }

    /**
     * After a config update, tries to create the spinner when none exists. startSpinner rechecks
     * login and the circle switch, so this may still create nothing.
     */
    private class ConfigUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.equals("config_file_updata_complete", intent.getAction())) {
                if (null == spinnerController) {
                    startSpinner();
                    Logger.d("ConfigUpdataBoardCast", "此情况下 config");
                }
            }
        }
    }

    @Override
    protected String getPageId() {
        // Page identifier returned to the base class.
        return "p_home";
    }
}
