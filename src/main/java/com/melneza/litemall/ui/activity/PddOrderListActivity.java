/*
 * Shows the user's orders as a paged list with pull-to-refresh and load-more, plus an empty-state
 * layout that links to MainActivity. Page 1 is requested in onCreate and again in every onResume;
 * each request posts the user ids, 20 per page and the page number. A page-1 response replaces the
 * accumulated orders and later pages append to them. When a later page fails, retryPageLater moves
 * page back so the next load-more asks for it again.
 */
package com.melneza.litemall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.Logger;
import com.melneza.litemall.MainActivity;
import com.melneza.litemall.R;
import com.melneza.litemall.user.AccountManager;
import com.melneza.litemall.adapter.OrderListAdapter;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.model.OrderGoods;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  PddOrderListActivity extends BaseActivity implements OnLoadMoreListener, OnRefreshListener {
    private RecyclerView recyclerView;
    private OrderListAdapter orderAdapter;
    private SwipeToLoadLayout swipeLayout;
    /**
     * Page most recently requested. Refresh and onResume reset it to 1, load-more increments it,
     * and retryPageLater may step it back by one.
     */
    private int page = 1;
    private ArrayList<OrderGoods> orderList = new ArrayList<>();
    private LinearLayout emptyLayout;
    private TextView gotoHomeTv;

    /**
     * Adds act_from from the launching intent to the base class's extra parameters; the value is
     * null when the extra is absent, and a null intent defers to super.
     */
    @Override
    protected HashMap<String, String> getExtraParams() {
        Intent intent = getIntent();
        if (intent != null) {
            String fromData = intent.getStringExtra("act_from");
            HashMap<String, String> map = new HashMap<>();
            map.put("act_from", fromData);
            return map;
        }
        return super.getExtraParams();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.litemall_order_list_activity);

        findViewById(R.id.mail_home_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initViews();

        loadOrders(page);

    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        orderAdapter = new OrderListAdapter(PddOrderListActivity.this);
        recyclerView.setAdapter(orderAdapter);

        // Scrolling to the bottom triggers load-more without a drag gesture.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Direction 1 is downward; setLoadingMore(true) makes the layout call
                    // onLoadMore.
                    if (!ViewCompat.canScrollVertically(recyclerView, 1)) {
                        swipeLayout.setLoadingMore(true);
                    }
                }
            }
        });

        // Assigned after the scroll listener is added, which is fine because the listener reads it
        // only once scrolling happens.
        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);

        emptyLayout = (LinearLayout) findViewById(R.id.order_no_exist_ll);
        gotoHomeTv = (TextView) findViewById(R.id.gotohome_frgment);
        gotoHomeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity with from=order_list; this activity stays on the back stack.
                Intent intent = new Intent(PddOrderListActivity.this, MainActivity.class);
                intent.putExtra("from", "order_list");
                startActivity(intent);
            }
        });
    }

    /**
     * The parameter shadows the field, so the callbacks see the page actually requested even if
     * the field changes before the response arrives.
     */
    private void loadOrders(final int page) {

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", AccountManager.getInstance().getUserId());
            jsonObject.put("yid", AccountManager.getInstance().getYid());
            jsonObject.put("count", 20);
            jsonObject.put("page", page);

            Logger.log(" getHomeLiteMallorderList  page = " + page);

        } catch (Exception e) {
        }
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                jsonObject.toString());

        ApiClient.getInstance().apiService.getOrderList(requestBody).enqueue(new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                Logger.log("getHomeLiteMallorderList result = " + result);
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    if (resultJSON.getInt("code") == 1) {
                        JSONArray array = resultJSON.getJSONObject("data").getJSONArray("order_list");
                        // This page is collected on its own so its size can be checked apart from
                        // the running total.
                        ArrayList<OrderGoods> orderarry = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            OrderGoods order = OrderGoods.fromJson(array.getJSONObject(i));
                            if (order != null) {
                                orderarry.add(order);
                            }
                        }

                        // For example, 20 orders on page 1 and 5 on page 2 give 25 in orderList; a
                        // later page-1 response drops back to its own count.
                        if (page == 1) {
                            orderList.clear();
                            orderList.addAll(orderarry);
                        } else {
                            orderList.addAll(orderarry);
                        }
                        // The same list instance is passed every time.
                        orderAdapter.setOrders(orderList);
                        orderAdapter.notifyDataSetChanged();

                        // An empty page also shows "no more orders" on page 1; in both branches
                        // the empty layout depends only on the accumulated total.
                        if (orderarry.size() == 0) {
                            Toast.makeText(PddOrderListActivity.this, "没有更多订单", Toast.LENGTH_SHORT).show();
                            if (orderList.size() > 0) {
                                emptyLayout.setVisibility(View.GONE);
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }else {
                            if (orderList.size() > 0) {
                                emptyLayout.setVisibility(View.GONE);
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Any code other than 1 is treated like a network failure.
                        retryPageLater(page);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    retryPageLater(page);
                }
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoadingMore(false);
            }

            @Override
            public void onError(int code, String result) {
                retryPageLater(page);
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoadingMore(false);
                Logger.log("getHomeLiteMallorderList error - result = " + result);
            }
        });
    }

    /**
     * A failed page is asked for again by the next load-more, unless the list has started over
     * from page 1 since.
     */
    private void retryPageLater(int failedPage) {
        // For example, if load-more raised page to 3 and request 3 failed, page drops to 2 and the
        // next load-more asks for 3 again. Page 1 is never stepped back.
        if (failedPage > 1 && page == failedPage) {
            page--;
        }
    }

    @Override
    public void onLoadMore() {
        // The increment and request are posted to run after the layout's callback returns, not
        // inside it.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                page += 1;
                loadOrders(page);
            }
        });

    }

    @Override
    public void onRefresh() {
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                page = 1;
                loadOrders(page);
            }
        });

    }

    /**
     * Reloads page 1 on each return so the list reflects order changes; the request is
     * asynchronous, so the indicators left from before the pause are cleared right away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        page = 1;
        loadOrders(page);
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        if (swipeLayout.isLoadingMore()) {
            swipeLayout.setLoadingMore(false);
        }
    }

    @Override
    protected String getPageId() {
        return "p_litemall_order_list_activity";
    }
}
