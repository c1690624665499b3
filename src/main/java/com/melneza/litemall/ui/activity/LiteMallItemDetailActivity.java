/*
 * Shows one goods item fetched from the server, lets a signed-in user rate it as liked or not
 * liked, and then opens a purchase page in X5WebViewActivity. loadItemDetail runs on every
 * onResume and fills the banner, HTML detail, prices, rating state, spec groups and SKU list;
 * changeViewType and its helpers redraw the rating buttons and the two-faced bottom price card.
 * Rating waits on a reading timer, either a ReadTimeController window view (getGoodsCircleOpen()
 * 1) or the shared floating window (0). Touch, idle-timer, screen and background events pause and
 * resume it; onPause and onDestroy tear timers and receivers down.
 */
package com.melneza.litemall.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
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
import com.melneza.baseutils.ImageLoader2;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.DialogHelper;
import com.melneza.litemall.common.LiteMallConfigManager;
import com.melneza.litemall.common.PriceMath;
import com.melneza.litemall.common.ReadTimeTracker;
import com.melneza.litemall.common.RewardToast;
import com.melneza.litemall.common.ToastUtil;
import com.melneza.litemall.common.BannerImageLoader;
import com.melneza.litemall.floatreadview.FloatWindowManager;
import com.melneza.litemall.model.CartGoods;
import com.melneza.litemall.model.CoinAward;
import com.melneza.litemall.model.GoodsSpec;
import com.melneza.litemall.model.PriceInfo;
import com.melneza.litemall.model.SpecGroup;
import com.melneza.litemall.tracking.StatTracker;
import com.melneza.litemall.ui.custom.LiteMallTabFLowGruop;
import com.melneza.litemall.ui.custom.SpecTagAdapter;
import com.melneza.litemall.ui.custom.x5webkit.X5WebViewActivity;
import com.melneza.litemall.ui.readtask.ReadTimeController;
import com.melneza.litemall.ui.readtask.ReadTimeView;
import com.melneza.litemall.ui.readtask.ReadTimeViewFactory;
import com.melneza.litemall.user.AccountManager;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiteMallItemDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Pay-type codes for showDialogForCash: CASH_PAY shows one combined total, and any other value
     * such as BALANCE_PAY shows the coin and ¥ amounts separately.
     */
    public static final int BALANCE_PAY = 1002;
    public static final int CASH_PAY = 1001;
    private Banner banner;
    private FrameLayout mainFlContainer;
    private ImageView backBtn;
    //详情的html
    private WebView webView;
    //滑到底布局的现价
    private TextView retailPriceTv;
    //详情顶部原价
    private TextView originalPriceTv;
    //顶部标题
    private TextView titleTv;
    //多多优惠券的钱数
    private TextView pddCouponDiscountTv;
    //多多优惠券推广语
    private TextView midBriefTv;
    //立减
    private TextView likeBriefLijianTv;
    //商品详情规格布局
    private RelativeLayout specRl;
    //底部规格布局
    private LinearLayout bottomTypeTwoLl;
    //喜欢
    private LinearLayout likeLl;
    private TextView likeBriefTv;
    private ImageView likeIv;
    private TextView likeTv;
    //不喜欢
    private LinearLayout unlikeLl;
    private TextView unlikeBriefTv;
    private ImageView unlikeIv;
    private LinearLayout likeContainer;

    private TextView middleTopTv;
    private TextView middleTopTvBack;

    private TextView middleBottomTv;
    private TextView middleBottomDescTv;

    /**
     * Rebuilt from scratch on every successful load; galleryUrls feeds the banner, specList holds
     * one SpecGroup per spec dimension, and productList holds the SKUs that findMatchingSku
     * searches.
     */
    private ArrayList<String> galleryUrls = new ArrayList<>();
    private ArrayList<SpecGroup> specList = new ArrayList<>();
    private ArrayList<CartGoods> productList = new ArrayList<>();

    /**
     * Discount passed in by the caller as a string; when non-empty it must parse as a number,
     * because updateRebatePrice and showRebateFinished convert it with Double.valueOf.
     */
    private String pddCouponDiscount;
    private String goodsSn;
    /**
     * onClick, changeViewType and updateBottomPrices all branch on this value; 2 is the only state
     * in which like_ll and unlike_ll wait on the reading gate.
     */
    private int favoriteState;            //喜欢不喜欢是否被选中状态 1:点击喜欢&购买  0:点击不喜欢
    private double minGroupPrice;
    private LinearLayout container;
    /**
     * One chosen item index per spec group, parallel to specList; loadItemDetail resets it to
     * zeros and the spec dialog writes into it by group index.
     */
    private int[] selectedIndexes;
    private View bottomViewBack;
    private View bottomViewFront;
    private AnimatorSet flipOutAnim;
    private AnimatorSet flipInAnim;
    /**
     * Which face of the bottom card flipCard last brought forward; false means the front face is
     * showing.
     */
    private boolean flipped = false;
    private LinearLayout couponLl;
    private String brief;
    private String rebateCount;
    /**
     * Coin and ¥ prices of the SKU last matched by findMatchingSku, shown when the spec dialog
     * opens.
     */
    private double coinPrice;
    private double rmbPrice;
    private String goodsName;
    private String skuImageUrl;
    /**
     * Written by findMatchingSku, and selectedSkuId and selectedSkuCode again by the dialog's tag
     * clicks, so together they describe the most recently matched SKU.
     */
    private String[] selectedSpecValues;
    private String selectedSkuCode;
    private String selectedSkuId;
    private double productRebate;
    private String recTraceId;
    private String goodsTitle;
    private LinearLayout likeButtonLl;
    private LinearLayout contentView;
    private LinearLayout emptyView;
    private View loadingView;
    private TextView reloadBtn;
    private ImageView loadingIv;
    /**
     * wxUrl and pddUrl start as the URLs from the Intent; fetchAndOpenPdd replaces both from the
     * server when either is empty, and openPddInWebView picks one of them.
     */
    private String wxUrl;
    private String pddUrl;

    private String wxOpenUrl;
    private String pddOpenUrl;
    /**
     * Set by the scroll listener on the first vertical movement and read once in onDestroy to send
     * the scroll event.
     */
    private boolean scrolledDetail;
    private NestedScrollView scrollView;
    /**
     * Gate for rating while getGoodsCircleOpen() is 1; when getGoodsFavorDelayOption() is 1,
     * onCreate clears it and a timer sets it back to true after 5 to 10 seconds.
     */
    private boolean canRate = true;
    private View netErrorView;

    /**
     * Single-use timer for the canRate delay, cancelled in onDestroy.
     */
    private Timer delayTimer;
    private TimerTask delayTask;
    private FloatButtonReceiver floatReceiver;

    /**
     * Reading-time controller used only when getGoodsCircleOpen() is 1; it is null while logged
     * out or in the other mode, so each use is null-checked.
     */
    private ReadTimeController readUtils;
    private ReadTimeView readView;
    /**
     * Set once initReadUtils has started the check; onResume only calls startCheck while this is
     * false.
     */
    private boolean readUtilsStarted;

    private String productName;

    private ScreenStateReceiver screenReceiver;
    private BackgroundAlertReceiver backgroundReceiver;

    /**
     * Idle detection state: lastTouchTime is the time of the last ACTION_UP in milliseconds, or 0
     * after onPause; recentlyTouched is recomputed by every idle tick.
     */
    private long lastTouchTime;
    private boolean recentlyTouched;
    private boolean backgroundPaused;
    private Timer idleTimer;
    private TimerTask idleTask;
    /**
     * screenOff and backgroundPaused record a pause caused by a screen-off or background
     * broadcast; onResume reads them to skip restarting the check and then clears them.
     */
    private boolean screenOff;
    private String favoriteRewardCoin;
    private String notFavoriteRewardCoin;
    /**
     * Set when the reading view is added and needed by removeReadView; it stays null if no view
     * was added, and removeReadView then does nothing.
     */
    private WindowManager windowManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.litemall_item_detail_activity2);
        // id is the goods serial sent in every request; the URL extras may be absent, in which
        // case fetchAndOpenPdd asks the server for them.
        goodsSn = getIntent().getStringExtra("id");
        wxOpenUrl = getIntent().getStringExtra("wx_open_url");
        pddOpenUrl = getIntent().getStringExtra("pdd_oepn_url");
        recTraceId = getIntent().getStringExtra("rec_trace_id");
        goodsTitle = getIntent().getStringExtra("name");

        wxUrl = wxOpenUrl;
        pddUrl = pddOpenUrl;

        // A null or empty discount hides the rebate rows and keeps the bottom card on its front
        // face.
        pddCouponDiscount = getIntent().getStringExtra("pdd_coupon_discount_s");

        productName = getIntent().getStringExtra("product_name");

        // Delay option 1 blocks rating for a random 5 to 10 seconds; getRandomInt returns seconds,
        // so a result of 7 schedules the task after 7000 ms.
        if (LiteMallConfigManager.getInstance().getGoodsFavorDelayOption() == 1) {
            canRate = false;
            delayTimer = new Timer();
            delayTask = new TimerTask() {
                @Override
                public void run() {
                    canRate = true;
                }
            };
            delayTimer.schedule(delayTask, getRandomInt() * 1000);
        }
        // initViews must run before setClickListeners, which attaches listeners to the views it
        // finds.
        registerReceivers();
        initViews();
        setClickListeners();
        initReadUtils();
    }

    private void registerReceivers() {
        // FloatButtonReceiver turns a float_btn_result broadcast into a like or unlike report,
        // depending on its trigger extra.
        IntentFilter filter = new IntentFilter();
        filter.addAction("float_btn_result");
        floatReceiver = new FloatButtonReceiver();
        // 仅接收应用内的广播，其他应用发来的同名广播不会替用户评价
        LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(floatReceiver, filter);

        screenReceiver = new ScreenStateReceiver();
        registerScreenReceiver();

        backgroundReceiver = new BackgroundAlertReceiver();
        registerBackgroundReceiver();

    }


    private void registerScreenReceiver() {
        // Screen broadcasts come from the system, so this receiver uses the activity's own
        // registerReceiver rather than LocalBroadcastManager; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }


    private void registerBackgroundReceiver() {
        // 注册监听前后台切换的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("background_alert");
        // The isRunningForeground extra decides whether BackgroundAlertReceiver pauses or resumes
        // the reading timer.
        LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(backgroundReceiver, filter);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the getGoodsCircleOpen() == 0 mode the shared floating reading window is shown while
        // this activity is attached and dismissed on detach; the other mode uses the view that
        // initReadUtils adds instead.
        if (AccountManager.getInstance().isLoggedIn() && LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 0)
            FloatWindowManager.getInstance().showReadTimeView(AppContext.getContext(), this, "litemal_item_detail");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (AccountManager.getInstance().isLoggedIn() && LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 0)
            FloatWindowManager.getInstance().dismiss();
    }

    private void setClickListeners() {
        // reloadBtn and scrollView get separate anonymous listeners inside initViews.
        backBtn.setOnClickListener(this);
        couponLl.setOnClickListener(this);
        bottomTypeTwoLl.setOnClickListener(this);
        specRl.setOnClickListener(this);
        likeLl.setOnClickListener(this);
        unlikeLl.setOnClickListener(this);
        likeContainer.setOnClickListener(this);

    }

    private void initViews() {
        likeBriefLijianTv = findViewById(R.id.like_brief_tv_lijian);
        banner = findViewById(R.id.banner);
        backBtn = findViewById(R.id.back_btn);
        webView = findViewById(R.id.webview);
        couponLl = findViewById(R.id.coupon_ll);
        //详情上的现价
        retailPriceTv = findViewById(R.id.retial_price_tv);
        //详情上的原价
        originalPriceTv = findViewById(R.id.original_price);
        //详情上的标题
        titleTv = findViewById(R.id.title);
        //详情上的返利信息
        pddCouponDiscountTv = findViewById(R.id.pdd_coupon_discount);

        specRl = findViewById(R.id.spce_rl);

        unlikeBriefTv = findViewById(R.id.unlike_brief_tv);
        likeBriefTv = findViewById(R.id.like_brief_tv);

        likeLl = findViewById(R.id.like_ll);
        unlikeLl = findViewById(R.id.unlike_ll);

        unlikeIv = findViewById(R.id.unlike_iv);
        likeIv = findViewById(R.id.like_iv);

        likeContainer = findViewById(R.id.like_container);
        mainFlContainer = findViewById(R.id.main_fl_container);

        bottomViewBack = findViewById(R.id.litemall_bottom_view_back);
        bottomViewFront = findViewById(R.id.litemall_bottom_view_front);

        container = findViewById(R.id.container);

        findMiddleTextViews();

        initFlipAnimators();
        // Needs bottomViewFront and bottomViewBack, which are found above, or it throws
        // NullPointerException.
        setCameraDistances();

        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the HTML detail that loadItemDetail loads; the wide viewport
        // settings scale that HTML to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        bottomTypeTwoLl = findViewById(R.id.litemall_itemdetail_bottom_type_two_ll);

        likeTv = findViewById(R.id.like_tv);

        likeButtonLl = findViewById(R.id.ll_like);

        midBriefTv = findViewById(R.id.mid_brief_tv);

        contentView = findViewById(R.id.content_view);
        reloadBtn = findViewById(R.id.reload_btn);
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the same request; its callbacks switch the page either to content or
                // back to the network-error view.
                loadItemDetail();
            }
        });
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);
        netErrorView = findViewById(R.id.net_error);
        loadingIv = findViewById(R.id.litemall_loading_layout_iv);

        middleBottomDescTv = findViewById(R.id.middle_bottom_desc_tv);

        scrollView = findViewById(R.id.scroll_view);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Any vertical change counts, so even a one-pixel scroll marks the detail as
                // scrolled, and the flag stays set for the rest of the activity's life.
                if (Math.abs(scrollY - oldScrollY) > 0) {
                    scrolledDetail = true;
                    Logger.log("wang:::::ifScrollDetailActivity = " + scrolledDetail);
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // Every finger lift counts as activity: its time feeds onIdleTick, and a reading
                // timer paused for idleness resumes at once. The event always goes on to super, so
                // the views still receive it.
                lastTouchTime = System.currentTimeMillis();
                if (readUtils != null && readUtils.isPaused()) {
                    readUtils.resume();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Floating-window mode restarts its timer here and stops it in onPause.
        if (AccountManager.getInstance().isLoggedIn() && LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 0) {
            FloatWindowManager.getInstance().startTimer();
        }
        // Reload on every resume: show only the loading view, then loadItemDetail swaps to content
        // or to the error view.
        setLoadingState(false, true, false, false);
        loadItemDetail();
        // If the user logged out meanwhile, the controller and its window view are dropped;
        // otherwise the check restarts unless the pause came from the screen or background
        // broadcasts, or readView reports isJumpToX5, which is cleared instead.
        if (readUtils != null) {
            if (AccountManager.getInstance().isLoggedIn()) {
                if (!screenOff && !backgroundPaused) {
                    if (readView != null) {
                        if (readView.isJumpToX5()) {
                            readView.setJumpToX5(false);
                        } else if (!readUtilsStarted) {
                            readUtils.startCheck();
                            readUtilsStarted = false;
                        }
                    }
                }
                // Cleared on every logged-in resume so the next pause source is tracked afresh.
                screenOff = false;
                backgroundPaused = false;
            } else {
                removeReadView(readUtils.getView());
                readUtils = null;
            }
        }
        startIdleTimer();
    }

    /**
     * onPause cancels and nulls both idleTimer and idleTask, so each resume builds a new pair
     * here.
     */
    private void startIdleTimer() {
        if (idleTimer == null) {
            idleTimer = new Timer();
        }
        if (idleTask == null) {
            idleTask = new TimerTask() {
                @Override
                public void run() {
                    onIdleTick();
                }
            };
        }
        if (idleTimer != null) {
            // First tick 5 s after resume, then every 5 s, on the Timer's own thread; a TimerTask
            // that was already scheduled or cancelled cannot be scheduled again, which is why a
            // prior cancelIdleTimer must have nulled it.
            idleTimer.schedule(idleTask, 5000, 5000);
        }
    }

    /**
     * Pauses reading when no touch-up happened in the last 5 s. After onPause sets lastTouchTime
     * to 0, the first tick pauses; a lift 2 s before a tick gives 2000 < 5000 and nothing pauses;
     * a lift 8 s before gives 8000 > 5000, which pauses and moves lastTouchTime to now, so the
     * next tick without touches pauses again.
     */
    private void onIdleTick() {
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastTouchTime;
        if (timeInterval > 5000 && lastTouchTime != 0) {
            recentlyTouched = false;
            lastTouchTime = System.currentTimeMillis();
        } else if (timeInterval < 5000 && lastTouchTime != 0) {
            recentlyTouched = true;
        } else if (lastTouchTime == 0) {
            recentlyTouched = false;
        }
        // recentlyTouched is reset to false after each tick, so the next tick decides from
        // lastTouchTime alone.
        if (!recentlyTouched) {
            if (readUtils != null) {
                Logger.log("onSensorChanged", "暂停");
                readUtils.pause();
            }
            recentlyTouched = false;
        } else {

            recentlyTouched = false;
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the check is then stopped with true, as the back button and
        // openPddInWebView also do.
        super.onBackPressed();
        if (readUtils != null) {
            readUtils.stopCheck(true);
        }
    }

    private void initReadUtils() {
        // Runs from onCreate and again after login returns with request 10001; the readUtils ==
        // null test keeps it from building a second controller and window view.
        if (AccountManager.getInstance().isLoggedIn() && LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 1 && readUtils == null) {
            initReadView();
            // If the factory fails before producing a view, readView stays null and no controller
            // is created.
            if (readView == null) {
                return;
            }
            readUtils = new ReadTimeController(readView, this);
            readUtils.setPageName("hhp_goods");
            readUtils.startCheck();
            readUtilsStarted = true;
            Logger.log("dwdazx", "initReadUtils");
        }
    }

    private void initReadView() {
        try {
            // The factory is needed only to create the view and is cleared right after createView;
            // any exception is caught and printed.
            ReadTimeViewFactory readTimeViewFactory = new ReadTimeViewFactory(this, "#f94e48", "detail");
            readView = readTimeViewFactory.createView();
            readTimeViewFactory.clear();
            addReadViewToWindow(readView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void removeReadView(View readView) {
        // Does nothing until addReadViewToWindow has set windowManager.
        if (windowManager != null && readView != null)
            windowManager.removeViewImmediate(readView);
    }


    private void addReadViewToWindow(View view) {
        // Adds the view as its own 74dp square window, not focusable so key input stays with the
        // activity, 6dp from the left and three fifths down the screen; with integer math a
        // 1920-pixel-tall display gives 1920 / 5 * 3 = 1152 pixels.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;//调整悬浮窗口至左上角，便于调整坐标

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        params.x = ClickUtils.dp2px(AppContext.getContext(), 6f);
        params.y = screenHeight / 5 * 3;

        params.width = ClickUtils.dp2px(AppContext.getContext(), 74f);
        params.height = ClickUtils.dp2px(AppContext.getContext(), 74f);

        windowManager.addView(view, params);
    }

    private void findMiddleTextViews() {
        middleTopTv = findViewById(R.id.middle_top_tv);
        middleBottomTv = findViewById(R.id.middle_bottom_tv);
        middleTopTvBack = findViewById(R.id.middle_top_tv_back);
    }

    private void initFlipAnimators() {
        // flipCard starts both animators together; the out animation's start disables clicks on
        // mainFlContainer and the in animation's end enables them again, so taps cannot land
        // mid-flip.
        flipOutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_out_for_card);
        flipInAnim = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.amin_in_for_card);


        flipOutAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mainFlContainer.setClickable(false);
            }
        });

        flipInAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mainFlContainer.setClickable(true);
            }
        });
    }

    private void setCameraDistances() {
        // A large camera distance keeps the rotated card from distorting; scaling by density keeps
        // it the same across screens, for example 48000 at density 3.
        float distance = 16000 * getResources().getDisplayMetrics().density;
        bottomViewFront.setCameraDistance(distance);
        bottomViewBack.setCameraDistance(distance);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // finish() runs first and the reading check is stopped after, the same order as
            // onBackPressed.
            case R.id.back_btn:
                finish();
                if (readUtils != null) {
                    readUtils.stopCheck(true);
                }
                break;
            case R.id.coupon_ll:
                // Shows the rating rules and logs a click event; product_name falls back to
                // haohaoping when the Intent gave none, as in the other tracking calls.
                DialogHelper.showCommentRuleDialog(this);
                HashMap<String, String> map = new HashMap<>();
                map.put("goods_id", goodsSn);
                map.put("goods_name", goodsTitle);
                map.put("rec_trace_id", recTraceId);
                if (StringUtils.isEmpty(productName)) {
                    map.put("product_name", "haohaoping");
                } else {
                    map.put("product_name", productName);
                }
                StatTracker.trackEvent("u_evaluate_rule_click", map);
                break;
            case R.id.like_ll:
                // Not rated yet (2): a like goes through only when logged in and the mode's gate
                // is open, canRate in mode 1 and ReadTimeTracker.isFinished() in mode 0; otherwise
                // a wait toast or login shows. Already liked (1) goes to purchase, already
                // disliked (0) is refused, and the default -1 does nothing.
                if (favoriteState == 2) {

                    if (LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 1) {
                        if (canRate && AccountManager.getInstance().isLoggedIn()) {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                if (favoriteState == 2) {
                                    reportFavorite(1, "like", 1 );
                                } else if (favoriteState == 1) {
                                    tryOpenPdd(null);
                                } else if (favoriteState == 0) {
                                    tryOpenPdd(null);
                                }
                            } else {
                                goToLogin();
                            }
                        } else {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                ToastUtil.showToast(LiteMallItemDetailActivity.this, "认真浏览商品之后才能评价哦", Toast.LENGTH_SHORT);
                            } else {
                                goToLogin();
                            }
                        }
                    } else if (LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 0) {
                        if (ReadTimeTracker.isFinished() && AccountManager.getInstance().isLoggedIn()) {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                if (favoriteState == 2) {
                                    reportFavorite(1, "like", 1 );
                                } else if (favoriteState == 1) {
                                    tryOpenPdd(null);
                                } else if (favoriteState == 0) {
                                    tryOpenPdd(null);
                                }
                            } else {
                                goToLogin();
                            }
                        } else {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                ToastUtil.showToast(LiteMallItemDetailActivity.this, "计时器转满一圈后可评价", Toast.LENGTH_SHORT);
                            } else {
                                goToLogin();
                            }
                        }
                    }
                } else if (favoriteState == 1) {
                    if (AccountManager.getInstance().isLoggedIn())
                        tryOpenPdd(null);
                    else goToLogin();
                } else if (favoriteState == 0) {
                    Toast.makeText(this, "请勿重复评价", Toast.LENGTH_SHORT).show();
                }
                break;
            // This case skips the reading gate: a not-rated or disliked item is reported as liked,
            // and a disliked one also opens purchase at once.
            case R.id.ll_like:
                if (AccountManager.getInstance().isLoggedIn()) {
                    if (favoriteState == 2) {
                        reportFavorite(1, "like", 1);
                    } else if (favoriteState == 0) {
                        reportFavorite(1, "like", 1);
                        tryOpenPdd(null);
                    } else if (favoriteState == 1) {
                        tryOpenPdd(null);
                    }
                } else {
                    goToLogin();
                }
                break;
            case R.id.spce_rl:
                // Opens the spec picker in balance mode, starting from the SKU matched so far.
                showDialogForCash(R.layout.litemall_cashtype_dialog_for_homeactivity, BALANCE_PAY);
                break;
            case R.id.unlike_ll:
                // Not rated yet: in mode 1 canRate alone decides and the report is sent without a
                // login check, otherwise ReadTimeTracker.isFinished() decides. Any other state,
                // including an earlier like, is reported as unlike when logged in.
                if (favoriteState == 2) {

                    if (LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 1) {
                        if (canRate) {
                            reportFavorite(0, "unlike", 1);
                        } else {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                if (LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 1) {
                                    ToastUtil.showToast(LiteMallItemDetailActivity.this, "认真浏览商品之后才能评价哦", Toast.LENGTH_SHORT);
                                } else {
                                    ToastUtil.showToast(LiteMallItemDetailActivity.this, "计时器转满一圈后可评价", Toast.LENGTH_SHORT);
                                }
                            } else {
                                goToLogin();
                            }
                        }
                    } else {
                        if (ReadTimeTracker.isFinished()) {
                            reportFavorite(0, "unlike", 1);
                        } else {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                Toast.makeText(this, "计时器转满一圈后可评价", Toast.LENGTH_SHORT).show();
                            } else {
                                goToLogin();
                            }
                        }

                    }


                } else {
                    if (AccountManager.getInstance().isLoggedIn()) {
                        reportFavorite(0, "unlike", 1);
                    } else {
                        goToLogin();
                    }
                }
                break;
        }
    }

    private void goToLogin() {
        // Request code 10001 is matched in onActivityResult to set up the reading timer once the
        // user may be logged in.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, 10001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10001:
                // Runs whatever the result code is; initReadUtils checks the login state itself.
                initReadUtils();
                break;
        }
    }

    private boolean isPackageInstalled(Context context, String packageName) {
        // Linear, case-insensitive scan of the installed package list.
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);

        for (int i = 0; i < packageInfos.size(); i++) {
            if (packageInfos.get(i).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 汇报收藏/不收藏
     *
     * @param is_favorite 是否是收藏
     */
    private void reportFavorite(int is_favorite, final String action, final int source) {

        // is_favorite is 1 for like and 0 for unlike; a JSONException while filling the body is
        // caught and ignored.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("goods_sn", goodsSn);
            jsonObject.put("user_id", AccountManager.getInstance().getUserId());
            jsonObject.put("yid", AccountManager.getInstance().getYid());
            jsonObject.put("is_favorite", is_favorite);
            jsonObject.put("rec_trace_id", recTraceId);
        } catch (Exception e) {

        }
        // Throttles repeated ratings; nothing is sent when ClickUtils reports a fast click.
        if (ClickUtils.isFastClick()) {
            Toast.makeText(this, "请勿频繁点击", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
        // Only a reply with code 1 changes state; any other code shows the server's msg, and
        // onError only logs.
        ApiClient.getInstance().setProductName(productName).apiService.addFavorite(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("reportIfLikeGoods result = " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        int amount = data.optInt("amount", 0);
                        int success = data.getInt("success");
                        int favoriteCount = data.optInt("favorite_count");
                        int remainCount = data.optInt("remain_count");
                        int totalCount = data.optInt("total_count");
                        String desc = data.optString("desc");

                        // Progress is stored only for a consistent pair, for example 3 of 10; a
                        // total of 0 or a count above the total is skipped.
                        if (totalCount != 0 && favoriteCount <= totalCount) {
                            ReadTimeTracker.setReadCount(favoriteCount, totalCount);
                            if (AccountManager.getInstance().isLoggedIn() && LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 0)
                                FloatWindowManager.getInstance().refreshCount();
                        }

                        // Only success 1 changes favoriteState; a like moves the card to its back
                        // face and flips it when there is a discount to show.
                        if (success == 1) {
                            if (amount != 0) {
                                RewardToast.show(LiteMallItemDetailActivity.this, R.drawable.flash_cion_img_toast, "获得" + amount + "金币", StringUtils.isEmpty(desc) ? "继续评价获得更多金币" : desc);
                            }
                            if (StringUtils.equals(action, "like")) {
                                favoriteState = 1;
                                changeViewType(favoriteState);
                                if (StringUtils.isNotEmpty(pddCouponDiscount)) {
                                    bottomViewFront.setVisibility(View.GONE);
                                    // The faces are set explicitly before flipCard so the
                                    // animation starts from a known layout.
                                    bottomViewBack.setVisibility(View.VISIBLE);
                                    flipCard();
                                } else {
                                    bottomViewFront.setVisibility(View.VISIBLE);
                                    bottomViewBack.setVisibility(View.GONE);
                                }
                            } else if (StringUtils.equals(action, "unlike")) {
                                favoriteState = 0;
                                changeViewType(favoriteState);
                            }
                        }
                        // Entries that CoinAward.fromJson returns as null are dropped; the dialogs
                        // are shown even when the array is empty.
                        JSONArray jsonArray = data.optJSONArray("task_award_info_list");
                        if (jsonArray != null) {
                            ArrayList<CoinAward> coinAwards = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                CoinAward coinAward = CoinAward.fromJson(jsonArray.getJSONObject(i));
                                if (coinAward != null)
                                    coinAwards.add(coinAward);
                            }
                            DialogHelper.showTaskDialogs(LiteMallItemDetailActivity.this, coinAwards);
                        }
                    } else {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(LiteMallItemDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try, so reward info is refreshed even when the reply failed to
                // parse; onError does not refresh it.
                ReadTimeTracker.requestRewardInfo("onResume");
            }

            @Override
            public void onError(int code, String result) {
                Logger.log("reportIfLikeGoods error-- result = " + result);
            }
        });
    }

    public void flipCard() {
        // Each call swaps roles: the visible face rotates out while the hidden one rotates in,
        // then flipped toggles, so two calls return the card to its front.
        if (!flipped) {
            flipOutAnim.setTarget(bottomViewFront);
            flipInAnim.setTarget(bottomViewBack);
            flipOutAnim.start();
            flipInAnim.start();
            flipped = true;
        } else {
            flipOutAnim.setTarget(bottomViewBack);
            flipInAnim.setTarget(bottomViewFront);
            flipOutAnim.start();
            flipInAnim.start();
            flipped = false;
        }
    }

    private void tryOpenPdd(String traceId) {
        // Skips the whole purchase step once the activity is destroyed.
        if (isDestroyed())
            return;
        fetchAndOpenPdd();
    }

    private void openPddInWebView() {
        // Stops the reading check before leaving, logs the buy click, then opens the purchase URL
        // in the X5 web view.
        if (readUtils != null) {
            readUtils.stopCheck(true);
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("goods_id", goodsSn);
        map.put("goods_name", goodsTitle);
        map.put("rec_trace_id", recTraceId);
        if (StringUtils.isEmpty(productName)) {
            map.put("product_name", "haohaoping");
        } else {
            map.put("product_name", productName);
        }
        StatTracker.trackEvent("u_click_coinmall_buy", map);
        Logger.log("跳pdd");
        Intent intent = new Intent(this, X5WebViewActivity.class);
        // pddUrl is used when one specific app package is installed, otherwise wxUrl;
        // schemeSupport true is passed along.
        if (isPackageInstalled(this, "com.xunmeng.pinduoduo"))
            intent.putExtra("url", pddUrl);
        else
            intent.putExtra("url", wxUrl);
        intent.putExtra("schemeSupport", true);
        startActivity(intent);
    }

    public void showDialogForCash(int layoutResID, final int payType) {
        // Builds a bottom sheet with one row of single-choice tags per spec group, prefilled from
        // the SKU fields findMatchingSku last set. Tag clicks index into selectedIndexes, so
        // loadItemDetail must already have sized it to specList.
        final Dialog dialog = new Dialog(this, R.style.BaseDialog);
        dialog.setContentView(layoutResID);
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout chosenContainer = (LinearLayout) dialog.findViewById(R.id.chosen_container);
        final ImageView imageViewImage = (ImageView) dialog.findViewById(R.id.dialog_image_iv);
        ImageLoader2.load(imageViewImage, skuImageUrl, R.drawable.feed_default_bg);
        LinearLayout litemallItemDetailCashPart = (LinearLayout) dialog.findViewById(R.id.litemall_item_detail_cash_part);
        LinearLayout litemallItemDetailBalancePart = (LinearLayout) dialog.findViewById(R.id.litemall_item_detail_balance_part);
        TextView totalCost = (TextView) dialog.findViewById(R.id.litemall_cash_dialog_total_cost);
        TextView coinPriceTv = (TextView) dialog.findViewById(R.id.litemall_cash_dialog_coin);
        TextView rmbPriceTv = (TextView) dialog.findViewById(R.id.rmb_price);
        // CASH_PAY shows coin plus ¥ price as one total via PriceMath.add2; any other pay type
        // shows the coin amount and a ¥ amount side by side.
        if (payType == CASH_PAY) {
            litemallItemDetailCashPart.setVisibility(View.VISIBLE);
            litemallItemDetailBalancePart.setVisibility(View.GONE);
            double total = PriceMath.add2(coinPrice, rmbPrice);
            String totalText = String.valueOf(total);
            SpannableString spannableString = changTVsize(totalText);
            totalCost.setText(spannableString);
        } else {
            litemallItemDetailCashPart.setVisibility(View.GONE);
            litemallItemDetailBalancePart.setVisibility(View.VISIBLE);
            String coinText = String.valueOf(coinPrice);
            String rmbText = String.valueOf(rmbPrice);
            SpannableString spannableString = changTVsize(coinText);
            coinPriceTv.setText(spannableString);
            rmbPriceTv.setText("¥" + rmbText);
        }
        TextView chosenInfo = (TextView) dialog.findViewById(R.id.current_chosen_tv);
        TextView confirmTv = (TextView) dialog.findViewById(R.id.litemall_detail_cash_dialog_confirm_tv);
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Joins the current SKU's spec values with no separator after 已选:, so red and L give
        // 已选:redL.
        StringBuilder stringBuilder = new StringBuilder("已选:");
        if (selectedSpecValues != null) {
            for (int i = 0; i < selectedSpecValues.length; i++) {
                stringBuilder.append(selectedSpecValues[i]);
            }
        }
        chosenInfo.setText(stringBuilder.toString());
        for (int i = 0; i < specList.size(); i++) {
            SpecGroup specGroup = specList.get(i);
            if (specGroup != null) {

                final ArrayList<GoodsSpec> items = specGroup.getItems();
                View viewChosen = LayoutInflater.from(LiteMallItemDetailActivity.this).inflate(R.layout.litemall_cash_dialog_chosen_part, chosenContainer, false);
                TextView typeName = (TextView) viewChosen.findViewById(R.id.chosen_type_name);
                final LiteMallTabFLowGruop tagFlowLayout = (LiteMallTabFLowGruop) viewChosen.findViewById(R.id.flowgruop);
                // One selection per group; the group index sits in the view's tag so the listener
                // knows which entry of selectedIndexes to update.
                tagFlowLayout.setMaxSelectCount(1);
                tagFlowLayout.setTag(i);
                SpecTagAdapter<GoodsSpec> tagAdapter = new SpecTagAdapter<GoodsSpec>(items) {

                    @Override
                    public void onSelected(int position, View view) {
                        super.onSelected(position, view);
                        view.setBackgroundResource(R.drawable.litemall_detaiil_dialog_shape2_selectd);
                        ((TextView) view).setTextColor(Color.parseColor("#ffffff"));
                    }

                    @Override
                    public void onUnselected(int position, View view) {
                        super.onUnselected(position, view);
                        view.setBackgroundResource(R.drawable.litemall_detaiil_dialog_shape1);
                        ((TextView) view).setTextColor(Color.parseColor("#38414E"));
                    }

                    @Override
                    public View getView(FlowLayout parent, int position, GoodsSpec goodsSpec) {
                        TextView view = (TextView) LayoutInflater.from(LiteMallItemDetailActivity.this).inflate(R.layout.flow_tv, tagFlowLayout, false);
                        view.setText(goodsSpec.getSpecValue());
                        return view;
                    }
                };
                tagFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                    @Override
                    public boolean onTagClick(View view, int position, FlowLayout parent) {
                        // Tapping the third tag of group 1 sets selectedIndexes[1] = 2, rebuilds
                        // the selection and looks for a SKU with all those values; a miss disables
                        // confirm and shows a toast, leaving the shown prices unchanged.
                        int index = (int) tagFlowLayout.getTag();
                        selectedIndexes[index] = position;
                        List<GoodsSpec> sepcs = getSelectedSpecs(selectedIndexes);
                        PriceInfo priceInfo = findMatchingSku(sepcs);
                        if (priceInfo != null) {
                            confirmTv.setEnabled(true);
                            // PriceInfo comes from findMatchingSku, where price holds the coin
                            // price, coinPrice the ¥ price, title the image URL, images the spec
                            // values, subtitle the SKU id and label the SKU code.
                            if (payType == CASH_PAY) {
                                double total = PriceMath.add2(priceInfo.getPrice(), priceInfo.getCoinPrice());
                                String totalText = String.valueOf(total);
                                SpannableString spannableString = changTVsize(totalText);
                                totalCost.setText(spannableString);
                            } else {
                                String coinText = String.valueOf(priceInfo.getPrice());
                                String rmbText = String.valueOf(priceInfo.getCoinPrice());
                                SpannableString spannableString = changTVsize(coinText);
                                coinPriceTv.setText(spannableString);
                                rmbPriceTv.setText("¥" + rmbText);
                            }
                            ImageLoader2.load(imageViewImage, priceInfo.getTitle(), R.drawable.feed_default_bg);
                            String[] images = priceInfo.getImages();
                            StringBuilder stringBuilder = new StringBuilder("已选:");
                            for (int i = 0; i < images.length; i++) {
                                stringBuilder.append(images[i]);
                            }
                            chosenInfo.setText(stringBuilder.toString());
                            selectedSkuId = priceInfo.getSubtitle();
                            selectedSkuCode = priceInfo.getLabel();
                        } else {
                            confirmTv.setEnabled(false);
                            Toast.makeText(LiteMallItemDetailActivity.this, "当前型号物品不可选", Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                });
                tagFlowLayout.setAdapter(tagAdapter);
                // Marks the first tag of each group as chosen, matching the zeros loadItemDetail
                // puts in selectedIndexes.
                tagAdapter.setSelectedList(new int[]{0});
                typeName.setText(specGroup.getName());
                chosenContainer.addView(viewChosen);
            }

        }
        Window dialogWindow = dialog.getWindow();
        // Full width and content height, pinned to the bottom with the AnimBottom window
        // animation.
        dialogWindow.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * True when every selected spec appears among the product's entries with equal key and value;
     * order does not matter, and an empty selection matches any product. For example {color: red,
     * size: L} against [color: red, size: M] fails on size.
     */
    private boolean matchesSelection(List<GoodsSpec> selectedSpecs, List<CartGoods.SpecEntry> productSpecs) {
        for (int i = 0; i < selectedSpecs.size(); i++) {
            GoodsSpec goodsSpec = selectedSpecs.get(i);
            boolean isMatched = false;
            for (int j = 0; j < productSpecs.size(); j++) {
                CartGoods.SpecEntry product_spec = productSpecs.get(j);
                if (goodsSpec.getSpecKey().equals(product_spec.specKey) && goodsSpec.getSpecValue().equals(product_spec.specValue)) {
                    isMatched = true;
                }
            }
            if (!isMatched) {
                return false;
            }
        }
        return true;
    }

    private PriceInfo findMatchingSku(List<GoodsSpec> selectedSpecs) {
        // Returns the first SKU in list order that matches and makes it current by updating
        // coinPrice, rmbPrice, skuImageUrl, selectedSpecValues, selectedSkuId, selectedSkuCode and
        // productRebate; with no match it returns null and changes none of these.
        for (int i = 0; i < productList.size(); i++) {
            CartGoods product = productList.get(i);
            List<CartGoods.SpecEntry> productSpecs = product.getSpecifications();
            if (matchesSelection(selectedSpecs, productSpecs)) {
                PriceInfo priceInfo = new PriceInfo();

                coinPrice = product.getRetailCoin();
                rmbPrice = product.getRetailPrice();
                skuImageUrl = product.getPicUrl();
                // Spec values in the product's own order, later shown after 已选: in the dialog.
                String[] skuSpecs = new String[productSpecs.size()];
                for (int j = 0; j < productSpecs.size(); j++) {
                    CartGoods.SpecEntry product_spec = productSpecs.get(j);
                    skuSpecs[j] = product_spec.specValue;
                }
                selectedSpecValues = skuSpecs;
                selectedSkuId = product.getId();
                selectedSkuCode = product.getGoodsId();
                productRebate = product.getOriginPrice();

                double postage = product.getPostage();
                String skuId = product.getId();
                String skuCode = product.getGoodsId();

                priceInfo.setPrice(coinPrice);
                priceInfo.setCoinPrice(rmbPrice);
                priceInfo.setTitle(skuImageUrl);
                priceInfo.setImages(selectedSpecValues);
                priceInfo.setSubtitle(skuId);
                priceInfo.setLabel(skuCode);
                priceInfo.setOriginPrice(postage);
                priceInfo.setPostage(productRebate);

                return priceInfo;
            }
        }
        return null;
    }

    /**
     * Shrinks the decimal part to three quarters size: for 12.5 the span covers .5 from index 2 to
     * 4, and text without a dot is returned unstyled.
     */
    public static SpannableString changTVsize(String valueString) {
        SpannableString spannableString = new SpannableString(valueString);
        if (valueString.contains(".")) {
            RelativeSizeSpan scale075 = new RelativeSizeSpan(0.75f);
            spannableString.setSpan(scale075, valueString.indexOf("."), valueString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: stops the floating timer, cancels the idle ticks and pauses reading.
        if (AccountManager.getInstance().isLoggedIn() && LiteMallConfigManager.getInstance().getGoodsCircleOpen() == 0) {
            FloatWindowManager.getInstance().stopTimer();
        }
        cancelIdleTimer();
        if (readUtils != null) {
            readUtils.pause();
        }
        // lastTouchTime 0 makes the first idle tick after the next resume pause reading unless the
        // user touches first.
        recentlyTouched = true;
        lastTouchTime = 0;
    }

    private void cancelIdleTimer() {
        // Cancels both the timer and its task and nulls them, which startIdleTimer relies on to
        // schedule a fresh task.
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer.purge();
            idleTimer = null;
        }
        if (idleTask != null) {
            idleTask.cancel();
            idleTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters all three receivers from registerReceivers, removes the window-attached
        // reading view, reports scrolling, destroys the web view and cancels the rating delay.
        LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(floatReceiver);
        if (readUtils != null) {
            removeReadView(readUtils.getView());
        }
        reportScrollEvent();
        webView.destroy();
        LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(backgroundReceiver);
        unregisterReceiver(screenReceiver);
        if (delayTimer != null) {
            delayTimer.purge();
            delayTimer.cancel();
            delayTimer = null;
        }
        if (delayTask != null) {
            delayTask.cancel();
            delayTask = null;
        }


    }

    private void reportScrollEvent() {
        // Sends u_gooddetail_scroll at most once per activity, and only if the user scrolled.
        if (scrolledDetail) {
            HashMap<String, String> map = new HashMap<>();
            map.put("goods_id", goodsSn);
            map.put("goods_name", goodsTitle);
            map.put("rec_trace_id", recTraceId);
            if (StringUtils.isEmpty(productName)) {
                map.put("product_name", "haohaoping");
            } else {
                map.put("product_name", productName);
            }
            StatTracker.trackEvent("u_gooddetail_scroll", map);
        }
    }

    @Override
    protected String getPageId() {
        // Page identifier returned to BaseActivity for this screen.
        return "p_coinmall_goods_detail";
    }

    class FloatButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Trigger like reports a like and unlike an unlike, with source 0 instead of the 1
            // that taps use; no favoriteState or reading-gate check is made here, and other
            // triggers are ignored.
            if (StringUtils.equals("float_btn_result", intent.getAction())) {
                String trigger = intent.getStringExtra("trigger");
                if (StringUtils.equals("like", trigger)) {
                    Logger.log("TriggerRececiver", "like");
                    reportFavorite(1, "like", 0 );
                } else if (StringUtils.equals("unlike", trigger)) {
                    Logger.log("TriggerRececiver", "unlike");
                    reportFavorite(0, "unlike", 0);
                }
            }
        }
    }

    private void loadItemDetail() {

        JSONObject jsonItem = new JSONObject();
        try {
            // The body carries goods_sn, the viewer's user_id and yid, and the recommendation
            // trace id.
            jsonItem.put("goods_sn", goodsSn);
            jsonItem.put("user_id", AccountManager.getInstance().getUserId());
            jsonItem.put("yid", AccountManager.getInstance().getYid());
            jsonItem.put("rec_trace_id", recTraceId);
        } catch (Exception e) {

        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonItem.toString());
        ApiClient.getInstance().setProductName(productName).apiService.getGoodsInfo(body).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("---getLitemallItemDetail --->" + result);
                try {
                    // The reply may arrive after the user has left, in which case views are not
                    // touched.
                    if (isDestroyed())
                        return;

                    JSONObject jsonObject = new JSONObject(result);
                    // data, info, goods_gallery_urls, detail, the three prices, name, brief,
                    // specificationList and productList are required: a missing one throws
                    // JSONException and the page shows the network-error view, while rebate_count
                    // and favorite are optional.
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONObject info = data.getJSONObject("info");
                    JSONArray galleryUrlsArray = info.getJSONArray("goods_gallery_urls");
                    // 每次 onResume 都会重新加载，先清掉上一次的数据
                    galleryUrls.clear();
                    for (int i = 0; i < galleryUrlsArray.length(); i++) {
                        String url = galleryUrlsArray.getString(i);
                        galleryUrls.add(url);
                    }
                    initBanner(galleryUrls);
                    String detail = info.getString("detail");
                    // The detail field is HTML rendered in the web view set up in initViews.
                    webView.loadData(detail, "text/html; charset=UTF-8", null);
                    double counterPrice = info.getDouble("counter_price");
                    double minNormalPrice = info.getDouble("min_normal_price");
                    // minGroupPrice must be set before the favorite block, since updateRebatePrice
                    // and changeViewType read it.
                    minGroupPrice = info.getDouble("min_group_price");
                    goodsName = info.getString("name");
                    brief = info.getString("brief");
                    rebateCount = info.optString("rebate_count");
                    // optString gives an empty string for a missing rebate_count, which leaves the
                    // rebate texts as they were.
                    if (StringUtils.isNotEmpty(rebateCount)) {
                        pddCouponDiscountTv.setText(rebateCount);
                        setRebateSpan(midBriefTv, "买后评再赚 ¥", rebateCount);
                    }
                    JSONObject favorite = info.optJSONObject("favorite");
                    if (favorite != null) {
                        // has_favorite：-1 默认值，0 不喜欢，1 喜欢，2 尚未评价
                        favoriteState = favorite.optInt("has_favorite", -1);

                        // Redraws all rating and price views from the server's state;
                        // favoriteRewardCoin and notFavoriteRewardCoin keep their earlier values
                        // when their objects are missing.
                        updateRebatePrice();
                        JSONObject favoriteJson = favorite.optJSONObject("favorite");
                        JSONObject notFavoriteJson = favorite.optJSONObject("not_favorite");


                        if (favoriteJson != null)
                            favoriteRewardCoin = favoriteJson.optString("reward_coin");
                        if (notFavoriteJson != null)
                            notFavoriteRewardCoin = notFavoriteJson.optString("reward_coin");

                        likeBriefTv.setText(favoriteRewardCoin);
                        unlikeBriefTv.setText(notFavoriteRewardCoin);

                        changeViewType(favoriteState);
                        // The rules and coupon row is shown only when there is a rebate count.
                        if (StringUtils.isNotEmpty(rebateCount)) {
                            couponLl.setVisibility(View.VISIBLE);
                            pddCouponDiscountTv.setText(rebateCount);
                        } else {
                            couponLl.setVisibility(View.GONE);
                        }
                    }
                    originalPriceTv.setText("¥" + counterPrice);
                    titleTv.setText(goodsName);
                    JSONArray specArray = data.getJSONArray("specificationList");
                    // Cleared before refill since every resume reloads; a missing name or
                    // valueList throws and ends the load with the error view.
                    specList.clear();
                    for (int i = 0; i < specArray.length(); i++) {
                        JSONObject specJson = specArray.getJSONObject(i);
                        SpecGroup specGroup = new SpecGroup();
                        String name = specJson.getString("name");
                        JSONArray valueList = specJson.getJSONArray("valueList");
                        ArrayList<GoodsSpec> itemList = new ArrayList<>();
                        for (int m = 0; m < valueList.length(); m++) {
                            JSONObject valueJson = valueList.getJSONObject(m);
                            GoodsSpec goodsSpec = GoodsSpec.fromJson(valueJson);
                            itemList.add(goodsSpec);
                        }
                        specGroup.setName(name);
                        specGroup.setItems(itemList);
                        specList.add(specGroup);
                    }
                    JSONArray productArray = data.getJSONArray("productList");
                    productList.clear();
                    for (int j = 0; j < productArray.length(); j++) {
                        JSONObject productJson = productArray.getJSONObject(j);
                        CartGoods product = CartGoods.fromJson(productJson);
                        productList.add(product);
                    }
                    // The default selection is the first value of every group, which needs each
                    // group to have at least one value; findMatchingSku then sets the current SKU
                    // fields the spec dialog opens with.
                    selectedIndexes = new int[specList.size()];
                    for (int i = 0; i < selectedIndexes.length; i++) {
                        selectedIndexes[i] = 0;
                    }
                    List<GoodsSpec> sepcs = getSelectedSpecs(selectedIndexes);
                    findMatchingSku(sepcs);
                    CharSequence price = changTVsize(String.valueOf(minGroupPrice));
                    retailPriceTv.setText(price);
                    // Success shows only the content view.
                    setLoadingState(true, false, false, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setLoadingState(false, false, false, true);
                }
            }

            @Override
            public void onError(int code, String result) {
                Logger.log("---getLitemallItemDetail---error>" + result);
                setLoadingState(false, false, false, true);
            }
        });
    }

    private void fetchAndOpenPdd() {
        // Known URLs open straight away; otherwise one request fetches both short URLs and stores
        // them so later taps skip the network, then opens the page. Fast repeated taps are refused
        // before any request is sent.
        if (StringUtils.isNotEmpty(wxUrl) && StringUtils.isNotEmpty(pddUrl)) {
            openPddInWebView();
        } else {
            if (ClickUtils.isFastClick()) {
                Toast.makeText(this, "请勿频繁点击", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject jsonItem = new JSONObject();
            try {
                jsonItem.put("goods_sn", goodsSn);
                jsonItem.put("user_id", AccountManager.getInstance().getUserId());
                jsonItem.put("rec_trace_id", recTraceId);
            } catch (Exception e) {

            }
            RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonItem.toString());
            ApiClient.getInstance().setProductName(productName).apiService.getPddUrlInfo(body).enqueue(new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    Logger.log("fetchPddUrl result", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject data = jsonObject.getJSONObject("data");
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            LiteMallItemDetailActivity.this.wxUrl = data.getString("we_app_web_view_short_url");
                            LiteMallItemDetailActivity.this.pddUrl = data.getString("mobile_short_url");
                            Logger.log("跳pdd1");
                            openPddInWebView();
                        } else {
                            Toast.makeText(LiteMallItemDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onError(int code, String result) {
                    Toast.makeText(LiteMallItemDetailActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void initBanner(ArrayList<String> galleryUrls) {
        // Rebuilt on each load with the fresh list; autoplay is off and banner clicks are ignored.
        banner.setImageLoader(new BannerImageLoader());
        banner.setImages(galleryUrls);
        banner.isAutoPlay(false);
        banner.setDelayTime(3000);
        banner.setBannerStyle(2);
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {

            }
        });
        banner.start();
    }

    /**
     * 更新pdd价钱
     */
    private void updateRebatePrice() {
        // Shows minGroupPrice minus the discount, computed by PriceMath.subtract2, on the back
        // face, or minGroupPrice alone with no discount; a non-numeric discount makes
        // Double.valueOf throw NumberFormatException.
        if (StringUtils.isNotEmpty(pddCouponDiscount)) {
            double discountD = Double.valueOf(pddCouponDiscount).doubleValue();
            double yjDoublePrice = PriceMath.subtract2(Double.valueOf(minGroupPrice), Double.valueOf(discountD));
            middleTopTvBack.setText(changTVsize(String.valueOf(yjDoublePrice)));
        } else {
            middleTopTvBack.setText(changTVsize(String.valueOf(minGroupPrice)));

        }
    }

    private List<GoodsSpec> getSelectedSpecs(int[] selectedIndexes) {
        // Takes item selectedIndexes[i] from group i, so the array must be at least as long as
        // specList and each index must fall within its group.
        List<GoodsSpec> selectedSpecs = new ArrayList<>();
        for (int i = 0; i < specList.size(); i++) {
            ArrayList<GoodsSpec> items = specList.get(i).getItems();
            selectedSpecs.add(items.get(selectedIndexes[i]));
        }
        return selectedSpecs;
    }

    /**
     * @param type 状态 1 :点击喜欢&购买  0:点击不喜欢
     */
    private void changeViewType(int type) {
        // Sets the like and unlike icons for states 2, 1 and 0, leaves them alone for -1, and in
        // every case refreshes the rebate row and the bottom prices.
        Logger.log("---changeViewType2Statue--->" + type);
        if (type == 2) {
            setLikeEnabledIcon();
            setUnlikeEnabledIcon();
        } else if (type == 1) {
            //喜欢-被选中
            setLikeSelectedState();
            setUnlikeEnabledIcon();
        } else if (type == 0) {
            //不喜欢 被选中
            setUnlikeSelectedIcon();
            setLikeEnabledIcon();
        }

        updateRebateText();

        updateBottomPrices(type);
    }

    private void setUnlikeSelectedIcon() {
        unlikeIv.setImageResource(R.drawable.unlike_disable);
        Logger.log("boad", "不喜欢-被选中状态");
    }

    private void setUnlikeEnabledIcon() {
        unlikeIv.setImageResource(R.drawable.unlike_enable);
        Logger.log("boad", "不喜欢-不被选中状态");
    }

    private void setLikeSelectedState() {
        // The liked state turns the like button into a white 立即购买 purchase button on its own
        // background and hides its icon.
        likeIv.setImageResource(R.drawable.like_disable);
        likeIv.setVisibility(View.GONE);
        likeTv.setText("立即购买");
        likeTv.setTextColor(Color.parseColor("#ffffff"));
        likeButtonLl.setBackgroundResource(R.drawable.itemdetail_like_bg);
        Logger.log("boad", "喜欢-被选中状态");
    }

    private void setLikeEnabledIcon() {
        likeIv.setImageResource(R.drawable.like_enable);
        Logger.log("boad", "喜欢-不被选中状态");
    }

    private void setRebateSpan(TextView tv, String label, String amount) {
        // The label gets the small grey style and the amount the big grey style: for 立减¥ and 5 the
        // first span covers 0 to 3 and the second 3 to 4.
        String text = label + amount;
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new TextAppearanceSpan(this, R.style.fontsize_small_grey), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start = label.length();
        spannableString.setSpan(new TextAppearanceSpan(this, R.style.fontsize_big_grey), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString);
    }

    private void updateRebateText() {
        // Hides both lower texts when there is no discount; otherwise shows the discount and
        // writes 立减¥ plus the amount into likeBriefLijianTv.
        if (StringUtils.isEmpty(pddCouponDiscount)) {
            middleBottomTv.setVisibility(View.GONE);
            middleBottomDescTv.setVisibility(View.GONE);
        } else {
            middleBottomTv.setVisibility(View.VISIBLE);
            middleBottomDescTv.setVisibility(View.VISIBLE);
            middleBottomTv.setText(pddCouponDiscount);
            setRebateSpan(likeBriefLijianTv, "立减¥", pddCouponDiscount);
        }
    }

    private void updateBottomPrices(int favoriteState) {
        // Front-face price is minGroupPrice for not rated and disliked; for liked with a discount,
        // showRebateFinished shows the reduced price instead. The back-face price and the visible
        // face are refreshed afterwards.
        if (favoriteState == 2) {
            CharSequence capriceMiddleTop = changTVsize(String.valueOf(minGroupPrice));
            middleTopTv.setText(capriceMiddleTop);
        } else if (favoriteState == 1) {
            if (StringUtils.isNotEmpty(pddCouponDiscount)) {
                showRebateFinished();
            } else {
                CharSequence capriceMiddleTop = changTVsize(String.valueOf(minGroupPrice));
                middleTopTv.setText(capriceMiddleTop);
                middleBottomTv.setText(pddCouponDiscount);
            }
        } else if (favoriteState == 0) {
            CharSequence capriceMiddleTop = changTVsize(String.valueOf(minGroupPrice));
            middleTopTv.setText(capriceMiddleTop);
            middleBottomTv.setText(pddCouponDiscount);
        }
        updateRebatePrice();
        updateBottomViewsVisibility(favoriteState);
    }

    private void showRebateFinished() {
        // Same subtraction as updateRebatePrice but on the front face, with the finished text and
        // an empty amount; it is only called with a non-empty discount.
        double discountD = Double.valueOf(pddCouponDiscount).doubleValue();
        double yjDoublePrice = PriceMath.subtract2(Double.valueOf(minGroupPrice), Double.valueOf(discountD));
        CharSequence discountFinishSC = changTVsize(String.valueOf(yjDoublePrice));
        middleTopTv.setText(discountFinishSC);
        middleBottomDescTv.setText("已完成立减…");
        middleBottomTv.setText("");
    }

    private void updateBottomViewsVisibility(int status) {
        // The back face is shown only for liked with a discount; not rated and disliked show the
        // front, and any other state leaves both faces as they are.
        if (status == 2) {
            bottomViewFront.setVisibility(View.VISIBLE);
            bottomViewBack.setVisibility(View.GONE);
        } else if (status == 1) {
            if (StringUtils.isEmpty(pddCouponDiscount)) {
                bottomViewFront.setVisibility(View.VISIBLE);
                bottomViewBack.setVisibility(View.GONE);
            } else {
                bottomViewFront.setVisibility(View.GONE);
                bottomViewBack.setVisibility(View.VISIBLE);
            }
        } else if (status == 0) {
            bottomViewFront.setVisibility(View.VISIBLE);
            bottomViewBack.setVisibility(View.GONE);
        }
    }

    /**
     * Each flag shows or hides its own view independently, and callers pass exactly one true. The
     * loading icon's drawable must be an AnimationDrawable, since it is cast to start or stop the
     * frames.
     */
    private void setLoadingState(boolean contentFlag, boolean loadFlag, boolean emptyFlag, boolean netFlag) {
        if (contentFlag) {
            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
        }
        if (loadFlag) {
            AnimationDrawable iconAnimationDrawable = (AnimationDrawable) loadingIv.getDrawable();
            iconAnimationDrawable.start();
            loadingView.setVisibility(View.VISIBLE);
        } else {
            AnimationDrawable iconAnimationDrawable = (AnimationDrawable) loadingIv.getDrawable();
            iconAnimationDrawable.stop();
            loadingView.setVisibility(View.GONE);
        }
        if (emptyFlag) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (netFlag) {
            netErrorView.setVisibility(View.VISIBLE);
        } else {
            netErrorView.setVisibility(View.GONE);
        }
    }

    public int getRandomInt() {
        Random rand = new Random();
        // nextInt(10) gives 0 to 9, % 6 folds that to 0 to 5, and + 5 shifts it to 5 to 10, with 5
        // through 8 twice as likely as 9 and 10; for example 7 % 6 = 1, giving 6.
        return rand.nextInt(10) % 6 + 5;
    }

    private class ScreenStateReceiver extends BroadcastReceiver {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {

            action = intent.getAction();

            // Screen on only logs; resuming waits for ACTION_USER_PRESENT on unlock, so the timer
            // stays paused on the lock screen.
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                Logger.log("item_ScreenBroadcastReceiver", "开屏");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                if (readUtils != null) {
                    readUtils.pause();
                    Logger.log("item_ScreenBroadcastReceiver", "锁屏");
                }
                // Set even without a controller, so the next onResume skips restarting the check
                // once.
                screenOff = true;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
                Logger.log("item_ScreenBroadcastReceiver", "解锁");
                if (readUtils != null) {
                    readUtils.resume();
                }
            }

        }
    }

    private class BackgroundAlertReceiver extends BroadcastReceiver {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (StringUtils.equals(action, "background_alert")) {
                // A missing extra counts as foreground; backgroundPaused is set only when there is
                // a controller to pause.
                boolean isRunningForeground = intent.getBooleanExtra("isRunningForeground", true);
                if (isRunningForeground) {
                    if (readUtils != null) {
                        readUtils.resume();
                        Logger.log("item_BackGroundBroadcastReceiver", "前台 继续转圈");
                    }
                } else {
                    if (readUtils != null) {
                        readUtils.pause();
                        Logger.log("item_BackGroundBroadcastReceiver", "后台 暂停转圈");
                        backgroundPaused = true;
                    }
                }
            }
        }
    }
}
