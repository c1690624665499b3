/*
 * Shows the signed-in user's liked goods as a paged list with pull-to-refresh and load-more,
 * switching between the list, a loading animation, an empty view and an error view. onCreate
 * builds the views, fires the first request and only then wires the exposure tracker to the same
 * adapter, list and RecyclerView. Each load posts the user ids, a page size of 20 and the current
 * page as JSON; page 1 replaces the items and later pages append to them. While the screen is
 * resumed, one shared one-second countdown ticks every view held in counterViews, a list that is
 * handed to the adapter.
 */
package com.melneza.litemall.ui.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.NetworkUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.user.AccountManager;
import com.melneza.litemall.adapter.FavoriteAdapter;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.RecyclerExposureTracker;
import com.melneza.litemall.model.GroupGoods;
import com.melneza.litemall.ui.custom.CounterInPinkBg;
import com.melneza.litemall.ui.custom.CounterTimer;
import com.melneza.litemall.ui.custom.CounterListener;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的喜欢
 */
public class MineFavouriteActivity extends BaseActivity implements CounterListener, OnLoadMoreListener, OnRefreshListener {

    public static final String tag = "mine_favorite_list";
    private View netErrorView;
    private SwipeToLoadLayout swipeLayout;
    private RecyclerView recyclerView;
    private View loadingView, emptyView;
    private ImageView loadingImageView;
    /**
     * One-based page number sent with the next request; onRefresh resets it to 1 and onLoadMore
     * increments it before loading.
     */
    private int page = 1;
    private FavoriteAdapter favouriteAdapter;
    /**
     * Created once in initViews and shared by reference with the adapter and the exposure tracker,
     * so it is filled in place; assigning a new list would leave them reading the old one.
     */
    private ArrayList<GroupGoods> goodsList;
    /**
     * Bound to the main looper so the error callback can post its Toast onto the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Countdown views handed to the adapter at construction; getCountDownTime ticks each of them,
     * and the list is emptied before every rebind.
     */
    private ArrayList<CounterInPinkBg> counterViews = new ArrayList(0);
    private RecyclerExposureTracker exposureReporter;
    private String productName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_mine_favorite);
        this.productName = getIntent().getStringExtra("product_name");
        initViews();
        loadFavorites();
        // Must run after initViews, because the tracker is only wired when favouriteAdapter
        // already exists.
        initExposureTracker();
    }

    private void initExposureTracker() {
        exposureReporter = new RecyclerExposureTracker();
        // The adapter exists only once initViews has run; without it the tracker is left unwired.
        if (favouriteAdapter != null && exposureReporter != null) {
            exposureReporter.setAdapter(favouriteAdapter);
            exposureReporter.setProductName(productName);
            exposureReporter.setDataList(goodsList);
            exposureReporter.setRecyclerView(recyclerView);
        }
    }

    /**
     * countDown倒计时
     */
    CounterTimer countDownTimer;



    /**
     * 开始倒计时
     *
     */
    private void startCountDown(int countDownTime) {
        // Only one timer should call this listener, so any earlier one is cancelled before it is
        // replaced.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Seconds become milliseconds in int arithmetic with a 1000 ms tick; for example 2147483 *
        // 1000 = 2147483000, just under Integer.MAX_VALUE = 2147483647.
        countDownTimer = new CounterTimer(countDownTime * 1000, 1000);
        countDownTimer.setCounterListener(this);
        countDownTimer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // longest countdown whose milliseconds still fit in an int
        startCountDown(Integer.MAX_VALUE / 1000);
        // Tracking is active only between onResume and onPause.
        if (exposureReporter != null) {
            exposureReporter.register();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the counters from ticking while paused; onResume starts a fresh timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (exposureReporter != null) {
            // Runs before unregister, while the tracker is still attached to the RecyclerView.
            exposureReporter.trackVisibleItems();
            exposureReporter.unregister();
        }
    }

    private void loadFavorites() {
        // Every load, including a pull-to-refresh or load-more, hides the swipe layout and shows
        // only the loading view until the response arrives.
        updateViewState(false, true, false, false);
        JSONObject jsonObject = new JSONObject();
        // If any put fails, the exception is swallowed and the body carries only the fields set
        // before it.
        try {
            jsonObject.put("yid", AccountManager.getInstance().getYid());
            jsonObject.put("user_id", AccountManager.getInstance().getUserId());
            jsonObject.put("count", 20);
            jsonObject.put("page", page);
        } catch (Exception e) {

        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
        ApiClient.getInstance().setProductName(productName).apiService.getFavoriteGoods(requestBody).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("---getUserFavoritelist--->" + result);
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // Code 1 means success; any other code shows the error view and leaves
                    // goodsList untouched.
                    if (resultJson.getInt("code") == 1) {
                        // The list is cleared only after a successful page-1 response, so a failed
                        // refresh keeps the old items in memory.
                        if (page == 1 && goodsList != null) {
                            goodsList.clear();
                        }
                        JSONObject jsDataObj = resultJson.getJSONObject("data");
                        // One trace id per response, stamped onto every item parsed from this
                        // page.
                        String traceId = jsDataObj.optString("trace_id");
                        JSONArray dataArray = jsDataObj.getJSONArray("goods_list");
                        for (int i = 0; i < dataArray.length(); i++) {
                            // Entries that fromJson returns as null are skipped, so a page can add
                            // fewer items than the array holds.
                            GroupGoods entity = GroupGoods.fromJson(dataArray.getJSONObject(i));
                            if (entity != null) {
                                entity.setTraceId(traceId);
                                Logger.log("---getUserFavori---list--->" + entity);
                                goodsList.add(entity);
                            }
                        }
                        // The check uses the whole accumulated list, so an empty later page still
                        // shows the list; the empty view appears only when nothing has been loaded
                        // at all.
                        if (goodsList.size() > 0) {
                            updateViewState(true, false, false, false);
                        } else {
                            updateViewState(false, false, true, false);
                        }
                    } else {
                        updateViewState(false, false, false, true);
                    }
                    // Runs after every parsed response, so getCountDownTime only ticks views added
                    // after this rebind.
                    counterViews.clear();
                    favouriteAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateViewState(false, false, false, true);
                }
                // Both indicators are stopped, because the same request serves refresh and
                // load-more.
                swipeLayout.setLoadingMore(false);
                swipeLayout.setRefreshing(false);
            }

            @Override
            public void onError(int code, String result) {
                Logger.log("---getUserFavoritelist---error---->" + result);
                // The offline Toast appears only when items are already loaded; with an empty
                // list, the error view alone reports the failure.
                if (!NetworkUtils.isNetworkAvailable(AppContext.getContext()) && goodsList != null && goodsList.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppContext.getContext(), getString(R.string.no_errow_network), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The error view replaces the list even when earlier pages are held in goodsList.
                updateViewState(false, false, false, true);
                swipeLayout.setLoadingMore(false);
                swipeLayout.setRefreshing(false);
            }
        });
    }

    private void initViews() {
        ((TextView) findViewById(R.id.title)).setText("我的喜欢");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        goodsList = new ArrayList<>();
        favouriteAdapter = new FavoriteAdapter(this, goodsList, counterViews);
        favouriteAdapter.setProductName(productName);
        recyclerView.setAdapter(favouriteAdapter);
        // Scrolling to the bottom triggers load-more without a drag gesture.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Direction 1 is downward, so this is true when the list has settled at its
                    // last item; setLoadingMore(true) makes the layout call onLoadMore.
                    if (!ViewCompat.canScrollVertically(recyclerView, 1)) {
                        swipeLayout.setLoadingMore(true);
                    }
                }
            }
        });
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);
        netErrorView = findViewById(R.id.net_error);
        loadingImageView = (ImageView) findViewById(R.id.litemall_loading_layout_iv);
    }

    @Override
    public void onLoadMore() {
        page += 1;
        loadFavorites();
    }

    @Override
    public void onRefresh() {
        page = 1;
        loadFavorites();
    }

    /**
     * On each tick, every registered view decrements its own time and shows it as hours, minutes
     * and seconds; the time passed in is only logged.
     */
    @Override
    public void getCountDownTime(int time) {
        Logger.log("---getCountDownTime = " + time);
        for (int i = 0; i < counterViews.size(); i++) {
            CounterInPinkBg instance = counterViews.get(i);
            instance.countDown();
            int selfTime = instance.getTime();
            Logger.log("---selfTime = " + time);
            instance.setCountText(secToHour(selfTime), secToMunite(selfTime), secToScond(selfTime));
        }
    }

    @Override
    public void timeOver() {

    }

    /**
     * Whole hours. For example, 3725 s gives 3725 / 60 = 62, then 62 / 60 = 1, which is shown as
     * "01".
     */
    public static String secToHour(int time) {
        return unitFormat(time / 60 / 60);
    }

    /**
     * Minutes within the hour. For example, 3725 s gives 62 % 60 = 2, which is shown as "02".
     */
    public static String secToMunite(int time) {
        return unitFormat(time / 60 % 60);
    }

    /**
     * Seconds left after whole hours and minutes. For example, 3725 s gives 3725 - 3600 - 120 = 5,
     * which is shown as "05".
     */
    public static String secToScond(int time) {
        int allMinutes = time / 60;
        int allHour = allMinutes / 60;
        int minutes = (allMinutes % 60);
        return unitFormat(time - allHour * 60 * 60 - minutes * 60);
    }

    /**
     * Pads only 0 to 9 to two digits. For example, 7 becomes "07", while 123 becomes "123" and -3
     * becomes "-3".
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * Each flag drives one view independently; every call shown passes exactly one true.
     */
    private void updateViewState(boolean list, boolean loading, boolean empty, boolean netError) {
        if (list) {
            swipeLayout.setVisibility(View.VISIBLE);
        } else {
            swipeLayout.setVisibility(View.GONE);
        }

        // The loading image's drawable must be an AnimationDrawable, or these casts throw
        // ClassCastException.
        if (loading) {
            ((AnimationDrawable) loadingImageView.getDrawable()).start();
            loadingView.setVisibility(View.VISIBLE);
        } else {
            ((AnimationDrawable) loadingImageView.getDrawable()).stop();
            loadingView.setVisibility(View.GONE);
        }

        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        if (netError) {
            netErrorView.setVisibility(View.VISIBLE);
        } else {
            netErrorView.setVisibility(View.GONE);
        }

    }

    @Override
    protected String getPageId() {
        return "p_mine_favourite_activity";
    }
}
