/*
 * Shows a paged list of the account's already-commented orders, 20 rows per request with
 * has_commented set to 1. onCreateView builds the views and sends the first request at once.
 * Pull-to-refresh resets page to 1 and load-more advances it, and both go through loadComments,
 * which posts a JSON body and replaces or extends the list the adapter was built on. showState
 * swaps among the list, a loading animation, an empty view and an error view. The exposure tracker
 * is bound to the current adapter, list and RecyclerView in onResume and released in onPause.
 */
package com.melneza.litemall.ui.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.AppContext;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.NetworkUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.adapter.CommentListAdapter;
import com.melneza.litemall.base.BaseFragment;
import com.melneza.litemall.common.RecyclerExposureTracker;
import com.melneza.litemall.model.OrderComment;
import com.melneza.litemall.user.AccountManager;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已评价的订单列表
 */
public class PddOrderCommentListFragment extends BaseFragment
        implements com.aspsine.swipetoloadlayout.OnLoadMoreListener, com.aspsine.swipetoloadlayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private SwipeToLoadLayout swipeToLoadLayout;
    private CommentListAdapter adapter;
    /**
     * Row list shared by the adapter and the exposure tracker; initViews replaces it with a new
     * empty list whenever the view is built, which is why onResume hands it to the tracker again.
     */
    private ArrayList<OrderComment> comments;
    /**
     * Read from the "product_name" argument in onCreate and null when there are no arguments; it
     * is set on ApiClient before each request and given to the tracker.
     */
    private String productName;
    private View emptyView, loadingView, netErrorView;
    private ImageView loadingImage;
    /**
     * One-based page number sent with each request; while it is 1, the next code-1 response clears
     * the rows before adding new ones.
     */
    private int page = 1;
    private RecyclerExposureTracker<CommentListAdapter, OrderComment> exposureTracker;

    protected final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            productName = bundle.getString("product_name");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so container only supplies layout parameters and the inflated
        // view is returned for the framework to attach.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.income_detail_empty_item, container, false);
        initViews(view);
        // Must follow initViews, because loadComments starts with showState, which uses the views
        // found there; every rebuilt view sends its own request here.
        loadComments();
        Logger.log("---PddOrderCommentListFragment--->onCreateView");
        return view;
    }

    @Override
    protected String getPageId() {
        return "p_pdd_order_comment_list";
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (exposureTracker == null) {
            // The tracker is created once per fragment instance, but the setters below run on
            // every resume because a rebuilt view brings a new adapter, list and RecyclerView.
            exposureTracker = new RecyclerExposureTracker<>(adapter, comments);
        }
        exposureTracker.setAdapter(adapter);
        exposureTracker.setDataList(comments);
        exposureTracker.setProductName(productName);
        exposureTracker.setRecyclerView(recyclerView);
        exposureTracker.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (exposureTracker != null) {
            exposureTracker.trackVisibleItems();
            exposureTracker.unregister();
        }
    }

    private void loadComments() {
        // Every request, including refresh and load-more, first hides the list behind the loading
        // animation; the list comes back only through showState in the callbacks.
        showState(false, true, false, false);
        JSONObject requestMap = new JSONObject();
        try {
            requestMap.put("yid", AccountManager.getInstance().getYid());
            requestMap.put("user_id", AccountManager.getInstance().getUserId());
            // Twenty rows per page; with has_commented 1 the endpoint returns commented orders,
            // while the uncommented list sends 0 to the same call.
            requestMap.put("count", 20);
            requestMap.put("page", page);
            requestMap.put("has_commented", 1);//已评价列表
        } catch (Exception e) {
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), requestMap.toString());
        ApiClient.getInstance().setProductName(productName).apiService.getUserCommentList(body)
                .enqueue(new HttpCallback() {
                    @Override
                    public void onSuccess(final String result) {
                        Logger.log("---getUserCommentlist--->" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only code 1 touches the rows. Any other code shows the error view,
                            // and both reach the indicator resets below.
                            if (jsonObject.getInt("code") == 1) {
                                if (page == 1) {
                                    // So a refresh that fails keeps the earlier rows in the list,
                                    // though showState hides them behind the error view.
                                    comments.clear();
                                }
                                JSONObject data = jsonObject.getJSONObject("data");
                                JSONArray jsComs = data.getJSONArray("comment_list");
                                ArrayList<OrderComment> coms = new ArrayList<OrderComment>();
                                for (int i = 0; i < jsComs.length(); i++) {
                                    // Entries for which fromJson returns null are dropped, so a
                                    // page can add fewer than 20 rows.
                                    OrderComment comment = OrderComment.fromJson(jsComs.getJSONObject(i));
                                    if (comment != null) {
                                        coms.add(comment);
                                    }
                                }
                                // An empty page leaves the rows alone and shows a toast; e.g.
                                // load-more asking for page 3 and getting nothing keeps the rows
                                // from pages 1 and 2.
                                if (coms.size() == 0) {
                                    Toast.makeText(AppContext.getContext(), "没有更多订单", Toast.LENGTH_SHORT).show();
                                } else {
                                    comments.addAll(coms);
                                }

                                // The choice depends on the whole list, not on this page: a
                                // refresh that returns nothing shows the empty view, while an
                                // empty later page keeps the list.
                                if (comments.size() > 0) {
                                    showState(true, false, false, false);
                                } else {
                                    showState(false, false, true, false);
                                }
                                adapter.notifyDataSetChanged();
                                Logger.log("---getUserCommentlist--->return");
                            } else {
                                showState(false, false, false, true);
                            }
                        } catch (final JSONException e) {
                            // A missing code, data or comment_list key, or a non-object entry,
                            // ends here with the error view; rows already parsed from this
                            // response are not added.
                            e.printStackTrace();
                            showState(false, false, false, true);
                        }
                        swipeToLoadLayout.setLoadingMore(false);
                        swipeToLoadLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(final int errorNo, final String strMsg) {
                        Logger.log("---getUserCommentlist--->error = " + strMsg);
                        // The toast appears only when the device is offline and rows are already
                        // loaded, and it is posted through the main-looper handler; with no rows
                        // the error view alone reports the failure.
                        if (!NetworkUtils.isNetworkAvailable(AppContext.getContext()) && comments != null
                                && comments.size() != 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AppContext.getContext(), R.string.no_errow_network, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        swipeToLoadLayout.setLoadingMore(false);
                        swipeToLoadLayout.setRefreshing(false);
                        // The error view replaces the list even when rows are loaded, so they stay
                        // hidden until a later successful load.
                        showState(false, false, false, true);
                    }
                });
    }


    /**
     * Looks up every view that loadComments and showState touch, installs a vertical linear layout
     * over a fresh adapter and list, and routes both swipe gestures to this fragment.
     */
    private void initViews(View view) {
        swipeToLoadLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);
        swipeToLoadLayout.setOnRefreshListener(this);
        swipeToLoadLayout.setOnLoadMoreListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // 使用线性布局
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // 创建adapter
        // A new view starts from an empty list, so its first load is page 1.
        page = 1;
        comments = new ArrayList<OrderComment>();
        adapter = new CommentListAdapter(getContext(), comments);
        recyclerView.setAdapter(adapter);

        // When scrolling settles and the list cannot move further down, the layout is switched
        // into its loading-more state.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //判断是否滚动到底部
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!ViewCompat.canScrollVertically(recyclerView, 1)) {
                        //加载更多功能的代码
                        swipeToLoadLayout.setLoadingMore(true);
                    }
                }
            }
        });

        loadingView = view.findViewById(R.id.loading_view);
        emptyView = view.findViewById(R.id.empty_view);
        netErrorView = view.findViewById(R.id.net_error);
        loadingImage = (ImageView) view.findViewById(R.id.litemall_loading_layout_iv);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request. Only onRefresh and a new view set it back to 1,
        // which makes the next success clear the rows.
        page++;
        loadComments();
    }

    @Override
    public void onRefresh() {
        page = 1;
        loadComments();
    }

    //state
    private void showState(boolean showRecyclerView, boolean showLoading, boolean showEmpty, boolean showError) {
        // Each flag sets one view to VISIBLE or GONE on its own; every caller in this class passes
        // exactly one true flag.
        if (showRecyclerView) {
            swipeToLoadLayout.setVisibility(View.VISIBLE);
        } else {
            swipeToLoadLayout.setVisibility(View.GONE);
        }

        // The loading image's drawable is cast to AnimationDrawable, so the layout must give it
        // one; the animation is stopped whenever the loading view is hidden.
        if (showLoading) {
            ((AnimationDrawable) loadingImage.getDrawable()).start();
            loadingView.setVisibility(View.VISIBLE);
        } else {
            ((AnimationDrawable) loadingImage.getDrawable()).stop();
            loadingView.setVisibility(View.GONE);
        }

        if (showEmpty) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        if (showError) {
            netErrorView.setVisibility(View.VISIBLE);
        } else {
            netErrorView.setVisibility(View.GONE);
        }
    }
}
