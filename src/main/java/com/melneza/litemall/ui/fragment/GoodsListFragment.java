/*
 * Shows a paged, pull-to-refresh list of goods fetched from the server, filtered by params and a
 * product name taken from the fragment arguments. onCreate reads the arguments, onCreateView
 * builds the list and swipe layout through initViews, and onViewCreated shows the loading view and
 * makes the first loadGoods call. page and goodsList are shared by onRefresh, onLoadMore, the
 * reload button and the request callback: page 1 replaces the list and later pages append to it.
 * setViewsVisibility switches among the swipe list, loading, empty and error views. An exposure
 * tracker is registered while the fragment is resumed or visible.
 */
package com.melneza.litemall.ui.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.adapter.HomeAdapter;
import com.melneza.litemall.base.BaseFragment;
import com.melneza.litemall.common.LiteMallExposureTracker;
import com.melneza.litemall.common.ReadTimeTracker;
import com.melneza.litemall.model.GoodsDetail;
import com.melneza.litemall.model.HomeSection;
import com.melneza.litemall.user.AccountManager;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsListFragment extends BaseFragment implements com.aspsine.swipetoloadlayout.OnLoadMoreListener,
        com.aspsine.swipetoloadlayout.OnRefreshListener {
    private SwipeToLoadLayout swipeLayout;
    private HomeAdapter adapter;
    private RecyclerView recyclerView;
    private LiteMallExposureTracker exposureTracker;

    /**
     * Page number sent as "page". It starts at 1, onRefresh resets it to 1 and onLoadMore advances
     * it. A value of 1 makes a successful response clear goodsList first.
     */
    private int page = 1;
    private String productName;
    /**
     * These three are shared by every instance and overwritten from each successful response's
     * data object; when a key is absent, the response handler writes its own default.
     */
    public static String rechargeImgUrl = "";
    public static String adText1 = "全网最高性价比.";
    public static String adText2 = "同一商品每单限一件.";
    /**
     * Extra request fields from the "params" argument. loadGoods puts them after the fixed fields,
     * and JSONObject.put replaces an existing key, so a "count" or "page" entry here overrides the
     * fixed value.
     */
    private HashMap<String, String> params;
    /**
     * Rows gathered across pages and handed to the adapter after each successful response.
     * showEmptyItems gives the adapter a separate one-item list, so this list stays empty in that
     * case.
     */
    private ArrayList<HomeSection> goodsList = new ArrayList<>();
    /**
     * Rows asked for per request, sent as "count".
     */
    private int pageSize = 20;
    private View loadingView;
    private LinearLayout emptyView;
    private View netErrorView;
    private ImageView loadingIcon;
    private TextView reloadButton;

    @Override
    protected HashMap<String, String> getExtraParams() {
        // Uses extraParams when it is set, otherwise the base class value.
        if (extraParams != null) return extraParams;
        return super.getExtraParams();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. If "params" cannot be cast to a HashMap, the
        // exception is swallowed and params stays null, so loadGoods sends only the fixed fields.
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                params = (HashMap<String, String>) bundle.getSerializable("params");
            } catch (Exception e) {
            }
            productName = bundle.getString("product_name");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_recyclerview_fragment_layout, container, false);
        initViews(view);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the loading view shows until the first response arrives.
        setViewsVisibility(false, true, false, false);
        loadGoods();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        ReadTimeTracker.ReadRewardInfo rewardInfo = ReadTimeTracker.rewardInfo;
        // The stored reward counts are pushed back to ReadTimeTracker on each resume, but only
        // when isRewardAvailable() allows it.
        if (ReadTimeTracker.isRewardAvailable()) {
            ReadTimeTracker.setReadCount(rewardInfo.favoriteCount, rewardInfo.totalCount);
        }

        // The tracker is built once, on the first resume, from the recyclerView and adapter
        // created in initViews. Later resumes reuse it, update its product name and register it
        // again.
        if (exposureTracker == null) {
            exposureTracker = new LiteMallExposureTracker(recyclerView, adapter);
        }
        exposureTracker.setProductName(productName);
        exposureTracker.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (exposureTracker != null) {
            // Visible items are reported before unregistering, so rows on screen when the fragment
            // pauses are still counted.
            exposureTracker.trackVisibleItems();
            exposureTracker.unregister();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The tracker exists only after onResume() has run once, so a visibility change before that does
        // nothing.
        if (isVisibleToUser) {
            if (exposureTracker != null) {
                exposureTracker.register();
            }
        } else {
            if (exposureTracker != null) {
                exposureTracker.unregister();
            }
        }
    }

    private void loadGoods() {
        // Request body: yid and user_id both carry the account's user id, then count and page,
        // then every params entry. Example: after one load-more, it sends count 20 and page 2.
        JSONObject o = new JSONObject();
        Iterator<String> keys;
        String key;
        try {
            o.put("yid", AccountManager.getInstance().getUserId());
            o.put("user_id", AccountManager.getInstance().getUserId());
            o.put("count", pageSize);
            o.put("page", page);
            if (params != null) {
                keys = params.keySet().iterator();
                while (keys.hasNext()) {
                    key = keys.next();
                    // content_type is sent as a number, everything else as a string
                    if (StringUtils.isEqual(key, "content_type")) {
                        o.put(key, Double.valueOf(params.get(key)).doubleValue());
                    } else {
                        o.put(key, params.get(key));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), o.toString());
        // productName is set on the shared ApiClient instance before this call is made.
        ApiClient.getInstance().setProductName(productName).apiService.getPrefectureGoodsList(requestBody).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("getAppLiteMallHomeIndex=", result);
                try {
                    JSONObject object = new JSONObject(result);
                    // Only code 1 counts as success. Other codes leave the list unchanged and show
                    // the error view, and the spinners below are still stopped.
                    if (object.getInt("code") == 1) {
                        // Clearing happens only here, on success, so a failed refresh keeps the
                        // rows already shown.
                        if (page == 1) {
                            goodsList.clear();
                        }
                        // Rows from this page are collected separately, and null
                        // GoodsDetail.fromJson results are dropped. Example: 20 items with 2
                        // unparsable ones add 18 rows.
                        List<HomeSection> dataList = new ArrayList<>();
                        JSONObject dataObj = object.getJSONObject("data");
                        rechargeImgUrl = dataObj.optString("recharge_activity_img_url", "");
                        adText1 = dataObj.optString("ad_text1", "全网最高性价比。");
                        adText2 = dataObj.optString("ad_text2", "同一商品每单限一件。");
                        // One trace_id per response is copied onto each of its rows.
                        String trace_id = dataObj.optString("trace_id");
                        JSONArray homeItemList = dataObj.getJSONArray("goods_list");
                        for (int i = 0; i < homeItemList.length(); i++) {
                            GoodsDetail goodsDetail = GoodsDetail.fromJson(homeItemList.getJSONObject(i));
                            if (goodsDetail != null) {
                                HomeSection homeSection = new HomeSection();
                                // Every goods row gets id 1005, distinct from the 1006 placeholder
                                // row in showEmptyItems.
                                homeSection.setId(1005);
                                homeSection.setGoodsDetail(goodsDetail);
                                homeSection.traceId = trace_id;
                                dataList.add(homeSection);
                            }
                        }

                        goodsList.addAll(dataList);
                        adapter.setItems(goodsList);
                        // If the list is still empty after merging, the placeholder row replaces
                        // the adapter items. The spinners are stopped here because the return
                        // skips the shared stop at the end.
                        if (goodsList.size() == 0) {
                            showEmptyItems();
                            swipeLayout.setRefreshing(false);
                            swipeLayout.setLoadingMore(false);
                            setViewsVisibility(true, false, false, false);
                            return;
                        } else {
                            setViewsVisibility(true, false, false, false);
                        }
                    } else {
                        setViewsVisibility(false, false, false, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setViewsVisibility(false, false, false, true);
                }
                // Reached after the success path with rows, a non-1 code, or a parse error.
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoadingMore(false);
            }

            @Override
            public void onError(int code, String msg) {
                Logger.log("getAppLiteMallHomeIndex==error-==", msg);
                Toast.makeText(AppContext.getContext(), "请求数据异常", Toast.LENGTH_SHORT).show();
                // The placeholder row appears only if no goods are loaded yet; rows already loaded
                // stay in the adapter while the error view replaces the swipe layout.
                showEmptyItems();
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoadingMore(false);
                setViewsVisibility(false, false, false, true);
            }
        });
    }

    /**
     * Gives the adapter a fresh list holding one HomeSection with id 1006 and leaves goodsList
     * untouched. Does nothing when goodsList already has rows.
     */
    private void showEmptyItems() {
        if (goodsList.size() == 0) {
            ArrayList<HomeSection> homeList = new ArrayList<>();
            HomeSection section = new HomeSection();
            section.setId(1006);
            homeList.add(section);
            adapter.setItems(homeList);
        }
    }

    /**
     * Runs from onCreateView, so every view field used by loadGoods, setViewsVisibility and the
     * tracker is set before onViewCreated starts the first request.
     */
    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new HomeAdapter(getContext());
        // productName is already read here because onCreate runs before onCreateView.
        adapter.setProductName(productName);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once scrolling settles and canScrollVertically(recyclerView, 1) is false, the
                // load-more state is set.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!ViewCompat.canScrollVertically(recyclerView, 1)) {
                        // Enters the layout's load-more state, whose listener, set below, is this
                        // fragment's onLoadMore.
                        swipeLayout.setLoadingMore(true);
                    }
                }
            }
        });
        swipeLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);


        reloadButton = (TextView) view.findViewById(R.id.reload_btn);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with the current page value. Example: if the page 3 request failed, the
                // retry asks for page 3 again.
                loadGoods();
            }
        });
        loadingView = view.findViewById(R.id.loading_view);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        netErrorView = view.findViewById(R.id.net_error);
        loadingIcon = (ImageView) view.findViewById(R.id.litemall_loading_layout_iv);

    }

    @Override
    public void onLoadMore() {
        // page is advanced before the request, so loadGoods sends the next page number.
        page++;
        loadGoods();
    }

    @Override
    public void onRefresh() {
        // Resetting to 1 makes a successful response replace goodsList instead of appending to it.
        page = 1;
        loadGoods();
    }


    @Override
    protected String getPageId() {
        return "p_busness_area";
    }

    /**
     * Each flag shows (VISIBLE) or hides (GONE) one view. The loading flag also starts or stops
     * the animation in loadingIcon, which must hold an AnimationDrawable or the cast throws.
     * Example: (true, false, false, false) leaves only the list visible.
     */
    private void setViewsVisibility(boolean swipe, boolean loading, boolean empty, boolean error) {
        if (swipe) {
            swipeLayout.setVisibility(View.VISIBLE);
        } else {
            swipeLayout.setVisibility(View.GONE);
        }
        if (loading) {
            AnimationDrawable ad = (AnimationDrawable) loadingIcon.getDrawable();
            ad.start();
            loadingView.setVisibility(View.VISIBLE);
        } else {
            AnimationDrawable ad = (AnimationDrawable) loadingIcon.getDrawable();
            ad.stop();
            loadingView.setVisibility(View.GONE);
        }
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (error) {
            netErrorView.setVisibility(View.VISIBLE);
        } else {
            netErrorView.setVisibility(View.GONE);
        }
    }

}
